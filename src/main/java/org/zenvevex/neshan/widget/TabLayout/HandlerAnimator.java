/*
 * Fallback animator that advances a fraction on a main-thread timer. start records the uptime and
 * posts a frame runnable every 10 ms. Each tick turns elapsed time into an interpolated fraction,
 * notifies the update listener, and stops with onEnd once the duration has passed. getValue
 * derives the current integer from that fraction and the values set by setIntValues.
 */
package org.zenvevex.neshan.widget.TabLayout;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Animator driven by a main-thread handler, used where ValueAnimator is not available.
 */
class HandlerAnimator extends TabAnimator.AnimatorImpl {

    /**
     * Static and bound to the main looper, so every instance's ticks and listener callbacks run on
     * the UI thread, whichever thread called start.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final int[] intValues = new int[2];
    private final float[] floatValues = new float[2];

    private long startTime;
    private float fraction;
    private Interpolator interpolator;
    private int duration = 200;
    private boolean running;

    private AnimatorImplStateListener stateListener;
    private AnimatorImplUpdateListener updateListener;

    /**
     * Each instance owns its own runnable, so removeCallbacks in cancel drops only this animator's
     * pending frame from the shared handler.
     */
    private final Runnable frameRunnable = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    @Override
    public void start() {
        // A second start while running neither resets the clock nor fires onStart again.
        if (running) {
            // Already running.
            return;
        }
        if (interpolator == null) {
            interpolator = new AccelerateDecelerateInterpolator();
        }

        startTime = SystemClock.uptimeMillis();
        running = true;
        if (stateListener != null) {
            stateListener.onStart();
        }
        // onStart fires synchronously, before the first frame runs 10 ms later.
        HANDLER.postDelayed(frameRunnable, 10);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public void setStateListener(AnimatorImplStateListener listener) {
        this.stateListener = listener;
    }

    @Override
    public void setUpdateListener(AnimatorImplUpdateListener listener) {
        this.updateListener = listener;
    }

    @Override
    public void setIntValues(int from, int to) {
        intValues[0] = from;
        intValues[1] = to;
    }

    @Override
    public int getValue() {
        // With values 0 to 100 and a fraction of 0.5, this returns 50.
        return TabAnimationUtils.lerp(intValues[0], intValues[1], getFraction());
    }

    @Override
    public void setFloatValues(float from, float to) {
        floatValues[0] = from;
        floatValues[1] = to;
    }

    @Override
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void cancel() {
        // Cancel keeps the last fraction, so getValue goes on returning the value from the final
        // frame. onEnd is not called.
        running = false;
        HANDLER.removeCallbacks(frameRunnable);
        if (stateListener != null) {
            stateListener.onCancel();
        }
    }

    @Override
    float getFraction() {
        return fraction;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    private void tick() {
        if (running) {
            // Clamped to 1: 210 ms into a 200 ms run gives 1, so the last frame's fraction and
            // getValue stop at the end value.
            float linearFraction = Math.min(1f,
                    (float) (SystemClock.uptimeMillis() - startTime) / duration);
            // The fraction is computed before the update listener runs, so the listener reads the
            // new value through getValue or getFraction.
            fraction = interpolator != null
                    ? interpolator.getInterpolation(linearFraction) : linearFraction;
            if (updateListener != null) {
                updateListener.onUpdate();
            }
            // When the elapsed time reaches the duration, the animator stops and fires onEnd right
            // after that frame's update.
            if (SystemClock.uptimeMillis() >= startTime + duration) {
                running = false;
                if (stateListener != null) {
                    stateListener.onEnd();
                }
            }
        }
        // The next frame is scheduled only while still running, so ending or cancelling stops the
        // loop.
        if (running) {
            HANDLER.postDelayed(frameRunnable, 10);
        }
    }
}
