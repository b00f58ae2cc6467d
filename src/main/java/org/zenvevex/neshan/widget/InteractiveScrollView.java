/*
 * Extends ScrollView to call a listener when the visible area's bottom lines up exactly with the
 * bottom of the last child, and to consult isScrollEnabled before handling or intercepting
 * touches. onScrollChanged does the bottom check before passing the event on to ScrollView.
 */
package org.zenvevex.neshan.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public class InteractiveScrollView extends ScrollView {
    /**
     * Starts true and nothing in this class changes it.
     */
    private boolean scrollEnabled = true;
    OnBottomReachedListener bottomReachedListener;

    public InteractiveScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public InteractiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InteractiveScrollView(Context context) {
        super(context);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // distance from the last child's bottom to the bottom of the visible area
        View view = getChildAt(getChildCount() - 1);
        // Example: child bottom 2000, view height 800 and scrollY 1200 give 0, so the listener
        // fires; it fires only on exact equality, once for each scroll change that lands there.
        int diff = (view.getBottom() - (getHeight() + getScrollY() ));

        if (diff == 0 && bottomReachedListener != null) {
            // at bottom
            bottomReachedListener.onBottomReached();
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    public OnBottomReachedListener getOnBottomReachedListener() {
        return bottomReachedListener;
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        this.bottomReachedListener = onBottomReachedListener;
    }

    public boolean isScrollEnabled() {
        return scrollEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With scrolling off, ACTION_DOWN returns false so the gesture is not consumed; every
        // other action goes straight to ScrollView.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isScrollEnabled()) {
                    return super.onTouchEvent(ev);
                }
                return isScrollEnabled();
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // while scrolling is disabled, touches are left to the children
        if (!isScrollEnabled())
            return false;
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Called on the UI thread from onScrollChanged.
     */
    public interface OnBottomReachedListener {
        void onBottomReached();
    }
}
