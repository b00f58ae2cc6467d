package org.zenvevex.neshan.tools;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Turns sensor readings into counted shakes. Each reading's magnitude is converted to g and
 * compared with 3.2. A qualifying reading within 350 ms of the last accepted shake is dropped. A
 * gap of more than one second since that shake starts the count again at 1. Nothing is processed
 * until a listener is set.
 */
public class ShakeDetector implements SensorEventListener {

    private ShakeListener listener;
    private int               shakeCount;
    private long lastShakeTime;

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    public interface ShakeListener {
        // shakeCount counts how many shakes have been created since the last pause of shaking.
        void onShake(int shakeCount);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (listener != null) {
            // Read as accelerometer axes in m/s², so dividing by standard gravity gives g, and a
            // device at rest comes out near 1.
            float x        = event.values[0];
            float y        = event.values[1];
            float z        = event.values[2];
            float gx       = x / SensorManager.GRAVITY_EARTH;
            float gy       = y / SensorManager.GRAVITY_EARTH;
            float gz       = z / SensorManager.GRAVITY_EARTH;
            float gForce   = (float) Math.sqrt(gx * gx + gy * gy + gz * gz); // magnitude of the acceleration in g.
            if (gForce > 3.2f) {
                long milis = System.currentTimeMillis();
                // Prevents Multiple Shake Detections
                if (lastShakeTime + 350l > milis) {
                    return;
                }
                // Resets shakeCount
                if (lastShakeTime + 1000l < milis) {
                    // Because lastShakeTime starts at 0, the very first shake always resets here
                    // and reports 1.
                    shakeCount = 0;
                }
                lastShakeTime = milis;
                shakeCount++;
                listener.onShake(shakeCount);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
