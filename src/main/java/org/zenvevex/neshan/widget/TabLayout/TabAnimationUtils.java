/*
 * Shared interpolator instances and integer interpolation used by the tab animators.
 */
package org.zenvevex.neshan.widget.TabLayout;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

class TabAnimationUtils {

    static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    static final Interpolator FAST_OUT_SLOW_IN_INTERPOLATOR = new android.support.v4.view.animation.FastOutSlowInInterpolator();
    static final Interpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    static int lerp(int startValue, int endValue, float fraction) {
        // Rounds the scaled difference. For example, lerp(10, 20, 0.25f) adds round(2.5) = 3 and
        // returns 13.
        return startValue + Math.round(fraction * (endValue - startValue));
    }
}
