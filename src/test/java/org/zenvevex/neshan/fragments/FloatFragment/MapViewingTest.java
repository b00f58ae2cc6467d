package org.zenvevex.neshan.fragments.FloatFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.NeshanConfig;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.karaj.R;

/**
 * The map opens on the base map of raw/layer (start zoom and zoom range) at the city centre, follows a finger
 * drag, zooms by the buttons, and the compass button enters compass mode (the map turns with the device azimuth)
 * and turns it back north.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewingTest {
    @Rule
    public AppHarness app = new AppHarness();

    private SensorManager sensors;
    private Sensor orientation;

    /** The device has an orientation sensor, which compass mode listens to. */
    @Before
    public void addOrientationSensor() {
        sensors = (SensorManager) app.app().getSystemService(Context.SENSOR_SERVICE);
        orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
    }

    @Test
    public void mapPansZoomsAndTurnsWithCompass() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        MapView map = main.getMapView();

        // raw/layer's base map: start zoom 13 within 10..18, at the configured centre
        assertEquals(13f, map.getZoom(), 0f);
        assertEquals(NeshanConfig.defaultCenter.getX(), map.getFocusPos().getX(), 1e-6);

        // a drag to the right moves the camera west
        long t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 160, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 220, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 220, 200, 0));
        assertTrue(map.getFocusPos().getX() < NeshanConfig.defaultCenter.getX());

        main.findViewById(R.id.ibZoomIn).performClick();
        assertEquals(14.5f, map.getZoom(), 0f);
        for (int i = 0; i < 3; i++)
            main.findViewById(R.id.ibZoomOut).performClick();
        assertEquals(10f, map.getZoom(), 0f); // held at the layer's minimum

        // compass: north-up with nothing stacked -> tilt, then compass mode after 600 ms
        main.findViewById(R.id.ibCompass).performClick();
        AppHarness.idleFor(700);
        for (int i = 0; i < 2; i++)
            readAzimuth(40f);
        AppHarness.idle();
        assertEquals(-40f, map.getMapRotation(), 0f);
        assertEquals(-40f, main.findViewById(R.id.ibCompass).getRotation(), 0f);

        // a second tap leaves compass mode and turns the map north
        main.findViewById(R.id.ibCompass).performClick();
        AppHarness.idle();
        assertEquals(0f, map.getMapRotation(), 0f);
    }

    /** Facing north, readings on both sides of 0/360 turn the map by their mean, not to the south. */
    @Test
    public void compassNearNorthKeepsTheMapNorth() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.findViewById(R.id.ibCompass).performClick();
        AppHarness.idleFor(700);
        for (float azimuth : new float[]{358f, 4f})
            readAzimuth(azimuth);
        AppHarness.idle();
        assertEquals(-1f, main.getMapView().getMapRotation(), 0f);
    }

    /** One reading of the orientation sensor with this azimuth. */
    private void readAzimuth(float azimuth) {
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(orientation).setValues(new float[]{azimuth, 0f, 0f}).build());
    }
}
