/*
 * Adapts one platform ValueAnimator to the AnimatorImpl contract, so timing, interpolation and
 * frame callbacks come from the framework.
 */
package org.zenvevex.neshan.widget.TabLayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

/**
 * This class represents a property animation that works on API level 12 and up.
 */
class ValueAnimatorImpl extends TabAnimator.AnimatorImpl {

    private final ValueAnimator animator = new ValueAnimator();

    @Override
    public void start() {
        animator.start();
    }

    @Override
    public boolean isRunning() {
        return animator.isRunning();
    }

    @Override
    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    @Override
    public void setUpdateListener(final AnimatorImplUpdateListener listener) {
        // addUpdateListener adds rather than replaces, so each call registers another listener and
        // earlier ones keep firing.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                listener.onUpdate();
            }
        });
    }

    @Override
    public void setStateListener(final AnimatorImplStateListener listener) {
        // Listeners also accumulate here. AnimatorListenerAdapter lets only start, end and cancel
        // be overridden.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                listener.onEnd();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                listener.onCancel();
            }
        });
    }

    @Override
    public void setIntValues(int from, int to) {
        animator.setIntValues(from, to);
    }

    @Override
    public int getValue() {
        // The animated value is an Integer only when int values were set. After setFloatValues the
        // value is a Float, and this cast would fail.
        return (Integer) animator.getAnimatedValue();
    }

    @Override
    public void setFloatValues(float from, float to) {
        animator.setFloatValues(from, to);
    }

    @Override
    public void setDuration(int duration) {
        // The int is widened to the long that ValueAnimator.setDuration takes.
        animator.setDuration(duration);
    }

    @Override
    public void cancel() {
        animator.cancel();
    }

    @Override
    public float getFraction() {
        return animator.getAnimatedFraction();
    }

    @Override
    public long getDuration() {
        return animator.getDuration();
    }
}
