/*
 * Shows a bottom sheet for a person's cached location. It reads the title and playerId arguments,
 * loads the avatar and looks up the player's JSON in WhereIsCache. A found entry is projected into
 * map coordinates and stored in position, which both a delayed map update and the routing header
 * action read later. A missing entry or bad JSON closes the sheet instead.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.os.Handler;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.MapBottomSheetFragment;
import org.zenvevex.neshan.handler.WhereIsCache;
import org.zenvevex.neshan.karaj.R;
import org.talsario.core.MapPos;
import org.zenvevex.neshan.util.AvatarUploader;

public class PersonWhereIsFragment extends MapBottomSheetFragment {

    /**
     * Set in initContent before either runnable can run, and read by both when they fire.
     */
    MapPos position;

    @Override
    protected void initContent() {
        super.initContent();
        hideLoading();

        String title = getArguments().getString("title");
        // Bundle.getInt returns 0 when the argument is absent, so the lookup then uses id 0.
        final int playerId = getArguments().getInt("playerId");
        setH1(title, R.color.theme_color, R.color.white);
        AvatarUploader.loadAvatar(getActivity(), getIconView(), playerId, R.drawable.ic_avatar);
        try {
            JSONObject obj = WhereIsCache.getInstance(getActivity()).get(playerId);

            if (obj != null) {

                // getDouble and getInt throw JSONException when a key is missing or not numeric,
                // which reaches the catch and closes the sheet.
                double lng = obj.getDouble("lng");
                double lat = obj.getDouble("lat");
                // MapPos is built with longitude first and latitude second, then converted from
                // WGS84 into the map view's projection.
                position = MapView.projection.fromWgs84(new MapPos(lng, lat));
                final int accuracy = obj.getInt("accuracy");

                // new Handler() binds to the calling thread's looper. One second later, and only
                // with a main-activity host, the map centres on the position at zoom 17.5, pins it
                // and draws the accuracy circle.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isMainActivityHost()) {
                            centerMapAboveSheet(position, 56, 17.5f, true);
                            getFloatMapFragment().replacePin(position);
                            getFloatMapFragment().showAccuracyCircle(position, accuracy);
                            unlockMap();
                        }

                    }
                }, 1000);
                addHeaderAction("مسیریابی", R.drawable.ic_directions_white_24dp, new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity2) getActivity()).openRouting(null, null, position, getH1Text(), false, true, true);
                    }
                });

            } else {
                closeSheet();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            closeSheet();
        }


    }

}
