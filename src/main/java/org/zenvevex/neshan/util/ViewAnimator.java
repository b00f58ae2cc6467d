/*
 * Runs view animations in two ways. An instance loads an XML view animation from a resource,
 * optionally overrides its duration and start offset, attaches callbacks if any are set, and
 * starts it on the view when start is called. The static animateByType instead runs property
 * animators chosen by a numeric code, each fading, scaling or sliding the view into place over the
 * given duration.
 */
package org.zenvevex.neshan.util;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class ViewAnimator {

    /**
     * -1 means keep the duration from the animation resource.
     */
    private long duration = -1;

    /**
     * -1 means keep the start offset from the animation resource.
     */
    private int startOffset = -1;

    private int animationRes;

    /**
     * Posted when the animation starts; the listener is attached only if this or endAction is
     * non-null.
     */
    private Runnable startAction;

    private Runnable endAction;

    private Context context;
    private View view;

    /**
     * Uses the resource's own duration and start offset.
     */
    public ViewAnimator(Context context, View view, int animationRes) {
        this.context = context;
        this.view = view;
        this.animationRes = animationRes;
    }

    public ViewAnimator(Context context, View view, int animationRes, long duration,
            int startOffset) {
        this.context = context;
        this.view = view;
        this.animationRes = animationRes;
        this.duration = duration;
        this.startOffset = startOffset;
        this.startAction = null;
        this.endAction = null;
    }

    /**
     * Does nothing when context is null; a bad resource id or any other exception while loading or
     * starting is printed instead of thrown.
     */
    public void start() {
        if (context != null) {
            try {
                Animation animation = AnimationUtils.loadAnimation(context,
                        animationRes);
                if (duration != -1) {
                    animation.setDuration(duration);
                }
                if (startOffset != -1) {
                    animation.setStartOffset(startOffset);
                }
                if (startAction != null || endAction != null) {
                    animation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            try {
                                // Posting through a new Handler runs the action later on the
                                // Looper of the thread that delivers the callback, after the
                                // callback has returned, rather than inside it.
                                if (startAction != null)
                                    new Handler().post(startAction);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            try {
                                if (endAction != null) {
                                    new Handler().post(endAction);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                }

                view.startAnimation(animation);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }


    /**
     * Codes 1 to 6 pick fade-in, scale-up, slide up from the bottom, slide in from the right,
     * slide in from the left and scale-down; any other code does nothing. duration is in
     * milliseconds and a null interpolator keeps the animator default.
     */
    public static void animateByType(View view, int animationType, int duration, Interpolator interpolator) {

        switch (animationType) {

            case 1:
                ViewAnimator.fadeIn(view,duration,interpolator);
                break;

            case 2:
                ViewAnimator.scaleUp(view,duration,interpolator);
                break;

            case 3:

                ViewAnimator.slideUpFromBottom(view,duration,interpolator);
                break;
            case 4:
                ViewAnimator.slideInFromRight(view,duration,interpolator);
                break;

            case 5:
                ViewAnimator.slideInFromLeft(view,duration,interpolator);
                break;

            case 6:
                ViewAnimator.scaleDown(view,duration,interpolator);
                break;

            default:
                break;

        }

    }


    static private void fadeIn(View view, int duration, Interpolator interpolator) {
        Animator[] alphas;

        // Alpha rises from 0.5, not 0, so the view starts half visible.
        alphas = new Animator[]{
                ObjectAnimator.ofFloat(view, "alpha", 0.5f, 1f)
        };

        for (Animator anim : alphas) {

            anim.setDuration(duration).start();

            if (interpolator != null) {

                anim.setInterpolator(interpolator);

            }

        }

    }

    /**
     * scaleX and scaleY are started one after another in the same loop, so they run together and
     * the view grows evenly from half size.
     */
    static private void scaleUp(View view, int duration, Interpolator interpolator) {

        Animator scaleX = ObjectAnimator.ofFloat(view, "scaleX", .5f, 1f);
        Animator scaleY = ObjectAnimator.ofFloat(view, "scaleY", .5f, 1f);

        Animator[] animators = new Animator[]{
                scaleX, scaleY
        };

        for (Animator anim : animators) {

            anim.setDuration(duration).start();

            if (interpolator != null) {

                anim.setInterpolator(interpolator);

            }

        }

    }


    /**
     * The view stays at half size when the animators finish, since they leave their end values in
     * place.
     */
    static private void scaleDown(View view, int duration, Interpolator interpolator) {

        Animator scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1f, .5f);
        Animator scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1f, .5f);

        Animator[] animators = new Animator[]{
                scaleX, scaleY
        };

        for (Animator anim : animators) {

            anim.setDuration(duration).start();

            if (interpolator != null) {

                anim.setInterpolator(interpolator);

            }

        }

    }


    static private void slideUpFromBottom(View view, int duration, Interpolator interpolator) {
        Animator slider;
        Animator[] sliders;

        // The start offset is the view's measured height; if the view has not been measured yet
        // that is 0 and the view does not visibly move.
        slider = ObjectAnimator.ofFloat(view, "translationY", view.getMeasuredHeight(), 0f);

        sliders = new Animator[]{
                slider
        };

        for (Animator anim : sliders) {

            anim.setDuration(duration).start();

            if (interpolator != null) {
                anim.setInterpolator(interpolator);
            }

        }

    }

    static private void slideInFromRight(View view, int duration, Interpolator interpolator) {
        Animator slider;
        Animator[] sliders;

        // Starts one root-view width to the right, which puts the view off screen at the start.
        slider = ObjectAnimator.ofFloat(view, "translationX", view.getRootView().getWidth(), 0f);

        sliders = new Animator[]{
                slider
        };

        for (Animator anim : sliders) {

            anim.setDuration(duration).start();

            if (interpolator != null) {

                anim.setInterpolator(interpolator);

            }

        }

    }

    static private void slideInFromLeft(View view, int duration, Interpolator interpolator) {
        Animator slider;
        Animator[] sliders;

        // The negated width starts the view off the left edge.
        slider = ObjectAnimator.ofFloat(view, "translationX", -view.getRootView().getWidth(), 0f);

        sliders = new Animator[]{
                slider
        };

        for (Animator anim : sliders) {
            anim.setDuration(duration).start();

            if (interpolator != null) {

                anim.setInterpolator(interpolator);

            }

        }

    }




}
