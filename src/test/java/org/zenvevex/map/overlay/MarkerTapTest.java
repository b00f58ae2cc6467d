/*
 * Builds a real activity under Robolectric, gives it a full-size MapView and runs the main looper.
 * It adds a vector layer over a marker source holding two items, focuses near the first item and
 * sends taps as raw touch events. The test then checks what reached the source's filter and what
 * reached the map's tap listener. Screen points come from mapToScreen, so they follow the focus
 * and zoom that were set.
 */
package org.zenvevex.map.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.talsario.core.MapPos;
import org.talsario.core.ScreenPos;
import org.talsario.layers.VectorLayer;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Marker;
import org.talsario.vectorelements.VectorElement;
import org.zenvevex.map.android.view.MapView;

/**
 * A marker item put on a data source is found again by a tap on its position: the map view hands the hit
 * element to the source's ElementFilter; a tap beside it goes to the tap listener with the map position.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MarkerTapTest {

    /**
     * Every element passed to accept is rebuilt as a DbMarkerItem and kept, so the test can read
     * the data id, position, style and bitmap the hit marker carried.
     */
    static class TapSource extends MarkerDataSource implements ElementFilter {
        final List<DbMarkerItem> selected = new ArrayList<>();

        TapSource() {
            super(MapView.projection);
        }

        @Override
        public boolean accept(VectorElement element) {
            selected.add(new DbMarkerItem((Marker) element));
            return true;
        }
    }

    @Test
    public void tapOnMarkerFindsItsItemAndTapBesideGoesToTheMap() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MapView mapView = new MapView(activity, null);
        activity.setContentView(mapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs the work the view posted while being attached before any positions are converted or
        // taps are sent.
        shadowOf(Looper.getMainLooper()).idle();

        MarkerStyleBuilder builder = new MarkerStyleBuilder();
        builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
                android.graphics.Bitmap.createBitmap(20, 40, android.graphics.Bitmap.Config.ARGB_8888)));
        builder.setSize(30);
        builder.setHideIfOverlapped(false);
        MapPos pos = MapView.projection.fromWgs84(new MapPos(51.3890, 35.6892));
        TapSource source = new TapSource();
        source.addItem(new DbMarkerItem(42, pos, builder.buildStyle()));
        // A second item 5000 map units east of the first; only item 42 is expected to be hit.
        source.addItem(new DbMarkerItem(7, new MapPos(pos.getX() + 5000, pos.getY()), builder.buildStyle()));
        // Both styles are already built, so they keep hide-if-overlapped false, which the
        // assertion on the found marker checks.
        builder.setHideIfOverlapped(true);
        mapView.getLayers().add(new VectorLayer(source));
        mapView.setFocusPosAndZoom(new MapPos(pos.getX() + 300, pos.getY() - 200), 15, 0);
        List<MapPos> mapTaps = new ArrayList<>();
        mapView.setOnTapListener(new MapView.OnMapClickListener() {
            @Override
            public boolean onMapClick(MapPos mapPos, MapView view) {
                mapTaps.add(mapPos);
                return false;
            }
        });

        ScreenPos onMarker = mapView.mapToScreen(pos);
        // Ten pixels above the marker's mapped point still falls on the marker of size 30.
        tap(mapView, onMarker.getX(), onMarker.getY() - 10);

        assertEquals(1, source.selected.size());
        DbMarkerItem item = source.selected.get(0);
        assertEquals(42, item.getDataId());
        assertEquals(pos, item.getPos());
        assertFalse(item.getMarker().getStyle().isHideIfOverlapped());
        assertEquals(40, item.getBitmap().getHeight());
        // A tap the filter handled does not reach the tap listener.
        assertEquals(0, mapTaps.size());

        // 100 px right and 50 px down lies off the marker, so this tap must go to the listener
        // instead.
        tap(mapView, onMarker.getX() + 100, onMarker.getY() + 50);

        assertEquals(1, source.selected.size());
        assertEquals(1, mapTaps.size());
        // The reported map position, converted back, must land on the tapped pixel within 0.01.
        ScreenPos back = mapView.mapToScreen(mapTaps.get(0));
        assertEquals(onMarker.getX() + 100, back.getX(), 0.01);
        assertEquals(onMarker.getY() + 50, back.getY(), 0.01);
    }

    /**
     * A down and an up at the same point, 50 ms apart, dispatched straight into the view, make one
     * tap.
     */
    private static void tap(MapView mapView, float x, float y) {
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
