package org.zenvevex.neshan.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Unit conversion, value and colour blending (t runs from 0 to 100), and the height animations
 * that open and close views.
 */
public final class DimenUtils {

    private DimenUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int toPx(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int toPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int pxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    public static int interpolate(int from, int to, int t) {
        return from + (to - from) * t / 100;
    }

    /**
     * The colour between two colour resources, channel by channel, t percent of the way to the
     * second.
     */
    public static int blendColors(Context context, int colorResA, int colorResB, int t) {
        int a = context.getResources().getColor(colorResA);
        int b = context.getResources().getColor(colorResB);
        return Color.argb(
                interpolate(Color.alpha(a), Color.alpha(b), t),
                interpolate(Color.red(a), Color.red(b), t),
                interpolate(Color.green(a), Color.green(b), t),
                interpolate(Color.blue(a), Color.blue(b), t));
    }

    public static int mixColors(Context context, int colorResA, int colorResB, int t) {
        return blendColors(context, colorResA, colorResB, t);
    }

    /**
     * Shows the view, growing it from its current height (0 when hidden) to its measured height.
     */
    public static void expand(View view, int duration) {
        expand(view, duration, (Runnable) null);
    }

    public static void expand(View view, int duration, Runnable onEnd) {
        View parent = (View) view.getParent();
        int width = parent != null && parent.getWidth() > 0 ? parent.getWidth() : view.getWidth();
        view.measure(View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        animateHeight(view, duration, view.getMeasuredHeight(), ViewGroup.LayoutParams.WRAP_CONTENT, false, onEnd);
    }

    public static void expand(View view, int duration, int targetHeight) {
        expand(view, duration, targetHeight, null);
    }

    /**
     * Shows the view, growing it to targetHeight pixels, which it keeps.
     */
    public static void expand(View view, int duration, int targetHeight, Runnable onEnd) {
        animateHeight(view, duration, targetHeight, targetHeight, false, onEnd);
    }

    public static void expandView(View view, int duration, int targetHeight, Runnable onEnd) {
        expand(view, duration, targetHeight, onEnd);
    }

    /**
     * Shrinks the view to nothing, then hides it and gives back its former layout height.
     */
    public static void collapse(View view, int duration) {
        collapse(view, duration, null);
    }

    public static void collapse(View view, int duration, Runnable onEnd) {
        animateHeight(view, duration, 0, view.getLayoutParams().height, true, onEnd);
    }

    public static void collapseView(View view, int duration) {
        collapse(view, duration);
    }

    private static void animateHeight(final View view, int duration, int to, final int finalHeight,
                                      final boolean hideAtEnd, final Runnable onEnd) {
        int from = view.getVisibility() == View.VISIBLE ? view.getHeight() : 0;
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!hideAtEnd) {
            params.height = from;
            view.setVisibility(View.VISIBLE);
            view.requestLayout();
        }
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.height = (Integer) animation.getAnimatedValue();
                view.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (hideAtEnd)
                    view.setVisibility(View.GONE);
                params.height = finalHeight;
                view.requestLayout();
                if (onEnd != null)
                    onEnd.run();
            }
        });
        animator.start();
    }

    /**
     * Fades the view in over the given time.
     */
    public static void animateView(View view, int duration) {
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(duration).start();
    }

    /**
     * Scrolls the enclosing ScrollView so that the view's top sits offset pixels below its top.
     */
    public static void scrollToViewWithOffset(View view, int duration, int offset) {
        int top = view.getTop();
        ViewParent parent = view.getParent();
        while (parent instanceof View && !(parent instanceof ScrollView)) {
            top += ((View) parent).getTop();
            parent = parent.getParent();
        }
        if (!(parent instanceof ScrollView))
            return;
        ObjectAnimator.ofInt(parent, "scrollY", Math.max(0, top - offset)).setDuration(duration).start();
    }

    /**
     * Sets the typeface on the text of every tab.
     */
    public static void setTabsTypeface(TabLayout tabLayout, Typeface typeface) {
        ViewGroup strip = (ViewGroup) tabLayout.getChildAt(0);
        for (int i = 0; i < strip.getChildCount(); i++) {
            View tab = strip.getChildAt(i);
            if (!(tab instanceof ViewGroup))
                continue;
            ViewGroup tabView = (ViewGroup) tab;
            for (int j = 0; j < tabView.getChildCount(); j++)
                if (tabView.getChildAt(j) instanceof TextView)
                    ((TextView) tabView.getChildAt(j)).setTypeface(typeface);
        }
    }

    public static void applyTabTypeface(TabLayout tabLayout, Typeface typeface) {
        setTabsTypeface(tabLayout, typeface);
    }

    public static void setFullScreen(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void clearFullScreen(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
