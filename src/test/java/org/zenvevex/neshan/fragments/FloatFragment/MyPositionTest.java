/*
 * Checks the map's response to GPS fixes on the main screen. The test grants location permission
 * and enables the GPS provider on the shadow LocationManager before starting from the launcher. It
 * then feeds fixes through fix(), which shares the locations field the test sets. After each fix
 * it compares the camera focus and the position marker, found by marker(), against the fix with
 * assertNear. The three fixes come in a set order: the first fix, then following switched on, then
 * a touch.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.talsario.core.MapPos;
import org.talsario.layers.Layer;
import org.talsario.layers.VectorLayer;
import org.talsario.vectorelements.Point;
import org.talsario.wrappedcommons.VectorElementVector;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.NeshanConfig;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.karaj.R;

/**
 * With the location permission granted, the first GPS fix centres the map on it at zoom 16 and shows the
 * position marker; the GPS button turns following on (the camera goes with each fix); a touch on the map ends it
 * (the marker moves, the camera stays).
 */
@RunWith(RobolectricTestRunner.class)
public class MyPositionTest {
    @Rule
    public AppHarness app = new AppHarness();

    private LocationManager locations;
    /**
     * The city centre in WGS84, with longitude as X and latitude as Y; each fix is offset from it.
     */
    private final MapPos centre = MapView.projection.toWgs84(NeshanConfig.defaultCenter);

    @Test
    public void firstFixCentresMapAndFollowModeTracksPosition() throws Exception {
        // Permission, manager and provider are all set before startFromLauncher, and fix() reads
        // the locations field set here.
        shadowOf(app.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = (LocationManager) app.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MainActivity2 main = app.startFromLauncher();
        MapView map = main.getMapView();

        MapPos first = fix(0.002);
        assertNear(first, map.getFocusPos());
        assertEquals(16f, map.getZoom(), 0f);
        assertNear(first, marker(map));

        // From here the camera should follow each fix, so the second fix moves both the focus and
        // the marker.
        main.findViewById(R.id.ibGPS).performClick();
        MapPos second = fix(0.004);
        assertNear(second, map.getFocusPos());
        assertNear(second, marker(map));

        // A down and up at the same spot ends following, so the third fix moves only the marker.
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        MapPos third = fix(0.006);
        assertNear(second, map.getFocusPos());
        assertNear(third, marker(map));
    }

    /** Feeds a GPS fix north-east of the city centre; returns it in map coordinates. */
    private MapPos fix(double offset) {
        // The offset is in degrees and is added to both axes: 0.002 gives a fix 0.002° north and
        // 0.002° east of the centre.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(centre.getY() + offset);
        location.setLongitude(centre.getX() + offset);
        location.setAccuracy(8);
        location.setTime(System.currentTimeMillis());
        // The elapsed time is read after the idle, so each fix is stamped at least 1000 ms after
        // the last one.
        AppHarness.idleFor(1000); // updates were asked at most every 10 ms
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        AppHarness.idle();
        // Converted back with longitude as X, matching map.getFocusPos().
        return MapView.projection.fromWgs84(new MapPos(location.getLongitude(), location.getLatitude()));
    }

    /**
     * Scans layers in list order and returns the first visible Point in any vector layer; it fails
     * if there is none.
     */
    private static MapPos marker(MapView map) {
        for (Layer layer : map.getLayers().getAll())
            if (layer instanceof VectorLayer) {
                VectorElementVector elements = ((VectorLayer) layer).getDataSource().getAll();
                for (int i = 0; i < elements.size(); i++)
                    if (elements.get(i) instanceof Point && elements.get(i).isVisible())
                        return elements.get(i).getGeometry().getCenterPos();
            }
        throw new AssertionError("no position marker");
    }

    private static void assertNear(MapPos expected, MapPos actual) {
        // Each axis must lie within 0.01 map units; the message prints both positions.
        assertTrue(expected + " != " + actual, Math.abs(expected.getX() - actual.getX()) < 0.01
                && Math.abs(expected.getY() - actual.getY()) < 0.01);
    }
}
