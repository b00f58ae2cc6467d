/*
 * Gives bottom-sheet fragments guarded access to the map when the host is MainActivity2. The map
 * getters return null and the map moves do nothing under any other host, while lockMap and
 * unlockMap cast the host without checking it. Map control goes through the host's handleIntent
 * with action strings, and the camera moves through the host's MapView.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment.core;

import android.content.Intent;
import android.content.res.Configuration;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.FloatMapFragment;
import org.zenvevex.neshan.widget.BottomSheetLayout.BottomSheetFragment;
import org.talsario.core.MapPos;
import org.talsario.core.ScreenPos;

public abstract class BaseBottomSheetFragment extends BottomSheetFragment {

    /**
     * True only when attached to a MainActivity2 and isAdded() holds; the map helpers below return null
     * or do nothing otherwise.
     */
    protected boolean isMainActivityHost() {
        // Checks getActivity for null before the instanceof test, so a detached fragment yields
        // false rather than failing the cast later.
        return getActivity() != null && isAdded() && getActivity() instanceof MainActivity2;
    }

    protected boolean isNotMainActivityHost() {
        return !isMainActivityHost();
    }

    protected void lockMap() {
        ((MainActivity2) getActivity()).handleIntent(new Intent("LOCK"));
    }

    protected void unlockMap() {
        ((MainActivity2) getActivity()).handleIntent(new Intent("UNLOCK"));
    }

    protected FloatMapFragment getFloatMapFragment() {
        if (isMainActivityHost()) {
            return ((MainActivity2) getActivity()).getMapFragment();
        }
        return null;
    }

    protected MapView getMapView() {
        if (isMainActivityHost()) {
            return ((MainActivity2) getActivity()).getMapView();
        }
        return null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a rotation or other configuration change, the host is told to make peek index 0
        // active again.
        if (isMainActivityHost()) {
            Intent intent = new Intent("SET_PEEK_ACTIVE_INDEX");
            intent.putExtra("index", 0);
            ((MainActivity2) getActivity()).handleIntent(intent);
        }
    }

    // Moves the map so that pos ends up half of dy above the screen center.
    protected void centerMapAboveSheet(MapPos pos, int dy, float maxZoom, boolean saveZoom) {
        if (isNotMainActivityHost()) return;

        // Zoom is set to the target level with no animation, so that the dy/2 screen offset is
        // turned into map units at the scale the camera will end at. Zoom is then restored before
        // the animated move. Example: pos at screen y 800 with dy 400 gives y 1000, and that point
        // becomes the new center.
        MapView map = getMapView();
        float zoom = map.getZoom();
        map.setZoom(saveZoom ? Math.max(maxZoom, zoom) : zoom, 0.0f);
        dy = (int) map.mapToScreen(pos).getY() + dy / 2;
        int dx = (int) map.mapToScreen(pos).getX();
        pos = map.screenToMap(new ScreenPos(dx, dy));
        map.setZoom(zoom, 0.0f);
        map.moveCamera(pos, saveZoom ? Math.max(maxZoom, map.getZoom()) : map.getZoom(), 0.5f);

    }

    protected void centerMapAboveSheet(MapPos pos, int dy, boolean saveZoom) {
        // Uses 16 as the minimum zoom applied when saveZoom is true.
        centerMapAboveSheet(pos, dy, 16, saveZoom);
    }
}
