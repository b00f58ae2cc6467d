/*
 * Facade that tab code animates through. Every call is forwarded to one AnimatorImpl, which is
 * chosen elsewhere by API level. The impl-level listener interfaces take no arguments, so the
 * setters wrap the caller's listeners and pass this facade back on each event. That lets the same
 * callbacks work over either a ValueAnimator or a handler loop.
 */
package org.zenvevex.neshan.widget.TabLayout;

import android.view.animation.Interpolator;

class TabAnimator {

    interface AnimatorStateListener {
        void onAnimationEnd(TabAnimator animator);

        void onAnimationCancel(TabAnimator animator);

        void onAnimationStart(TabAnimator animator);
    }

    interface AnimatorUpdateCallback {
        void onUpdate(TabAnimator animator);
    }

    interface AnimatorFactory {
        TabAnimator create();
    }

    /**
     * The single backend that every public method delegates to.
     */
    private final AnimatorImpl animator;

    TabAnimator(AnimatorImpl animator) {
        this.animator = animator;
    }

    public void start() {
        animator.start();
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    public void setInterpolator(Interpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    /**
     * The callback is wrapped so it receives this facade rather than the backend. Passing null
     * hands null to the backend.
     */
    public void setUpdateCallback(final AnimatorUpdateCallback callback) {
        if (callback != null) {
            animator.setUpdateListener(new AnimatorImpl.AnimatorImplUpdateListener() {
                @Override
                public void onUpdate() {
                    callback.onUpdate(TabAnimator.this);
                }
            });
        } else {
            animator.setUpdateListener(null);
        }
    }

    /**
     * The start, end and cancel events are adapted the same way. A null listener is passed through
     * as null.
     */
    public void setStateListener(final AnimatorStateListener listener) {
        if (listener != null) {
            animator.setStateListener(new AnimatorImpl.AnimatorImplStateListener() {
                @Override
                public void onStart() {
                    listener.onAnimationStart(TabAnimator.this);
                }

                @Override
                public void onEnd() {
                    listener.onAnimationEnd(TabAnimator.this);
                }

                @Override
                public void onCancel() {
                    listener.onAnimationCancel(TabAnimator.this);
                }
            });
        } else {
            animator.setStateListener(null);
        }
    }

    public void setIntValues(int from, int to) {
        animator.setIntValues(from, to);
    }

    public int getValue() {
        return animator.getValue();
    }

    public void setFloatValues(float from, float to) {
        animator.setFloatValues(from, to);
    }

    public void setDuration(int duration) {
        animator.setDuration(duration);
    }

    public void cancel() {
        animator.cancel();
    }

    public float getFraction() {
        return animator.getFraction();
    }

    public long getDuration() {
        return animator.getDuration();
    }

    /**
     * No-op implementation, so callers can extend it and override only the events they need.
     */
    static class EmptyAnimatorStateListener implements AnimatorStateListener {

        @Override
        public void onAnimationEnd(TabAnimator animator) {
        }

        @Override
        public void onAnimationCancel(TabAnimator animator) {
        }

        @Override
        public void onAnimationStart(TabAnimator animator) {
        }
    }

    /**
     * Backend contract implemented by HandlerAnimator and ValueAnimatorImpl. The facade relies on
     * these methods to start, drive, read and stop the animation.
     */
    abstract static class AnimatorImpl {

        interface AnimatorImplUpdateListener {

            void onUpdate();
        }

        interface AnimatorImplStateListener {

            void onStart();

            void onEnd();

            void onCancel();
        }

        abstract void start();

        abstract boolean isRunning();

        abstract void setInterpolator(Interpolator interpolator);

        abstract void setUpdateListener(AnimatorImplUpdateListener listener);

        abstract void setStateListener(AnimatorImplStateListener listener);

        abstract void setIntValues(int from, int to);

        /**
         * Returns the current integer between the endpoints passed to setIntValues.
         */
        abstract int getValue();

        abstract void setFloatValues(float from, float to);

        abstract void setDuration(int duration);

        abstract void cancel();

        /**
         * Fraction of progress after interpolation. This is what HandlerAnimator's getValue is
         * computed from.
         */
        abstract float getFraction();

        abstract long getDuration();
    }
}
