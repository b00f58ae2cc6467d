package org.zenvevex.neshan.widget.BottomSheetLayout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout that lays a sheet over the content behind it (the map) and holds one inner fragment as
 * that sheet. The sheet rests at one of its peek heights (dp, lowest first) or, when it can expand,
 * at the full height of the layout. The inner fragment's view is added to this layout itself, so
 * the layout's id is the fragment's container.
 * <p>
 * Stops are numbered from 0: stop i is peek i, and stop {@code getPeekSheetSize()} is the expanded
 * sheet. While the sheet moves, stage s is the stretch below stop s (stage 0 from hidden to the
 * first peek) and the percent tells how far into that stretch the sheet is.
 */
public class BottomSheetLayout extends ViewGroup {

    public interface OnSheetScrollListener {
        void onScrolled(int progressIndex, int totalProgressPercent);
    }

    public interface OnSheetDismissListener {
        void onSheetDismissed();
    }

    public interface OnSheetShowListener {
        void onSheetShown();
    }

    private static final int SETTLE_DURATION = 250;

    private Fragment innerFragment;
    private float[] peekHeights = new float[0];
    private int peekActiveIndex;
    /**
     * Visible height of the sheet in px, measured from the bottom of this layout.
     */
    private float sheetHeight;
    private ValueAnimator settleAnimator;
    private View touchDispatcherView;

    private boolean shouldDimContentView;
    private boolean interceptContentTouch;
    private boolean peekOnDismiss;
    private boolean dismissByBack;
    private boolean canExpand;
    private boolean canHide;
    private boolean canSlowMoveDown;
    private boolean canSlowMoveUp;
    private boolean locked;
    private boolean defaultExpanded;
    private boolean innerCloser;

    private final List<OnSheetScrollListener> scrollListeners = new ArrayList<>();
    private OnSheetDismissListener dismissListener;
    private OnSheetShowListener showListener;

    private final int touchSlop;
    private final int minFlingVelocity;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private float downSheetHeight;
    private boolean dragging;
    private boolean forwardingTouch;
    private int lastStage = -1;
    private int lastPercent = -1;
    private final Paint dimPaint = new Paint();

    /**
     * Moves the inner fragment and the scroll listeners along with the sheet; its offset is the dim
     * of the content above the sheet.
     */
    private final BottomSheetCallback slideCallback = new SlideOffsetCallback() {
        @Override
        public void onSlide(float progressHeight, float currentDragRange, float maxDragRange,
                            BottomSheetLayout sheet, View dragView) {
            dispatchSlide(progressHeight);
        }
    };

    public BottomSheetLayout(Context context) {
        this(context, null);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4;
        dimPaint.setColor(Color.BLACK);
    }

    // ---------------------------------------------------------------- configuration

    /**
     * Takes the sheet back to no fragment and no peeks, without telling the dismiss listener. The
     * flags set by a request stay as they are.
     */
    public void reset() {
        cancelSettle();
        if (innerFragment != null) {
            Fragment old = innerFragment;
            innerFragment = null;
            hideFragment(old);
        }
        peekHeights = new float[0];
        peekActiveIndex = 0;
        innerCloser = false;
        lastStage = -1;
        lastPercent = -1;
        setSheetHeight(0);
    }

    public void setPeekHeights(float[] peekHeights) {
        this.peekHeights = peekHeights != null ? peekHeights.clone() : new float[0];
    }

    /**
     * Appends a peek height (dp) above the others. An expanded sheet stays expanded.
     */
    public void addPeekHeight(float peekHeight) {
        boolean expanded = isExpanded();
        float[] heights = new float[peekHeights.length + 1];
        System.arraycopy(peekHeights, 0, heights, 0, peekHeights.length);
        heights[peekHeights.length] = peekHeight;
        peekHeights = heights;
        if (expanded)
            peekActiveIndex = peekHeights.length;
    }

    /**
     * Replaces the peek height (dp) at index; a sheet resting at that peek moves to the new height.
     */
    public void setPeekSize(int index, int height) {
        peekHeights[index] = height;
        if (isSheetShowing() && peekActiveIndex == index)
            settleTo(peekActiveIndex);
    }

    public int getPeekSheetSize() {
        return peekHeights.length;
    }

    public void setShouldDimContentView(boolean shouldDimContentView) {
        this.shouldDimContentView = shouldDimContentView;
        invalidate();
    }

    public void setInterceptContentTouch(boolean interceptContentTouch) {
        this.interceptContentTouch = interceptContentTouch;
    }

    /**
     * When set, a drag that lets go below the first peek brings the sheet back to that peek
     * instead of hiding it.
     */
    public void setPeekOnDismiss(boolean peekOnDismiss) {
        this.peekOnDismiss = peekOnDismiss;
    }

    public void setDismissByBack(boolean dismissByBack) {
        this.dismissByBack = dismissByBack;
    }

    public void setCanExpand(boolean canExpand) {
        this.canExpand = canExpand;
        if (isSheetShowing() && peekActiveIndex > maxIndex())
            settleTo(maxIndex());
    }

    public boolean isExpandable() {
        return canExpand;
    }

    public void setCanHide(boolean canHide) {
        this.canHide = canHide;
    }

    /**
     * When set, a slow drag downwards ends on the next stop below where it started instead of the
     * nearest one.
     */
    public void setCanSlowMoveDown(boolean canSlowMoveDown) {
        this.canSlowMoveDown = canSlowMoveDown;
    }

    /**
     * When set, a slow drag upwards ends on the next stop above where it started instead of the
     * nearest one.
     */
    public void setCanSlowMoveUp(boolean canSlowMoveUp) {
        this.canSlowMoveUp = canSlowMoveUp;
    }

    /**
     * A locked sheet does not follow the finger; the calls that move it still do.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void lock() {
        setLocked(true);
    }

    public void unlock() {
        setLocked(false);
    }

    public void setDefaultExpanded(boolean defaultExpanded) {
        this.defaultExpanded = defaultExpanded;
    }

    /**
     * With the inner closer active, the sheet's own drag downwards can close it, as canHide does.
     * reset() turns it off again.
     */
    public void setInnerCloser(boolean innerCloser) {
        this.innerCloser = innerCloser;
    }

    public View getTouchDispatcherView() {
        return touchDispatcherView;
    }

    /**
     * Touches outside the sheet go to this view (the map) unless content touches are intercepted.
     */
    public void setTouchDispatcherView(View touchDispatcherView) {
        this.touchDispatcherView = touchDispatcherView;
    }

    public void addOnSheetScrollListener(OnSheetScrollListener listener) {
        scrollListeners.add(listener);
    }

    public void setOnDismissSheetListener(OnSheetDismissListener listener) {
        this.dismissListener = listener;
    }

    public void setOnShowSheetListener(OnSheetShowListener listener) {
        this.showListener = listener;
    }

    // ---------------------------------------------------------------- showing and moving

    /**
     * Adds the fragment to this layout and brings the sheet up to the peekIndex-th peek, counted
     * from the hidden sheet (1 is the first peek; the highest peek if there are fewer), or
     * expanded when the request asks for it.
     */
    public void showFragment(Fragment fragment, int peekIndex) {
        innerFragment = fragment;
        getSheetFragmentManager().beginTransaction().add(getId(), fragment).commit();
        if (fragment instanceof BottomSheetAttachListener)
            ((BottomSheetAttachListener) fragment).onSheetAttached(this);
        if (showListener != null)
            showListener.onSheetShown();
        settleTo(defaultExpanded && canExpand ? peekHeights.length : peekIndex - 1);
    }

    public Fragment getInnerFragment() {
        return innerFragment;
    }

    public boolean isSheetShowing() {
        return innerFragment != null;
    }

    public boolean isExpanded() {
        return isSheetShowing() && canExpand && peekActiveIndex == peekHeights.length;
    }

    public int getPeekActiveIndex() {
        return peekActiveIndex;
    }

    public void setPeekActiveIndex(int index) {
        if (isSheetShowing())
            settleTo(index);
    }

    public void expandSheet() {
        if (canExpand)
            setPeekActiveIndex(peekHeights.length);
    }

    /**
     * Moves the sheet down out of sight, then tells the inner fragment and the dismiss listener
     * (while the sheet still counts as showing) and removes the fragment.
     */
    public void dismissSheet() {
        if (!isSheetShowing())
            return;
        // Below the first peek from here on, so a back press meanwhile has no stop to step down to.
        peekActiveIndex = 0;
        animateSheetTo(0, new Runnable() {
            @Override
            public void run() {
                Fragment fragment = innerFragment;
                if (fragment instanceof BottomSheetFragment && fragment.getView() != null)
                    ((BottomSheetFragment) fragment).onSheetHidden();
                if (dismissListener != null)
                    dismissListener.onSheetDismissed();
                if (innerFragment == fragment)
                    innerFragment = null;
                removeFragment(fragment);
            }
        });
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Back steps the sheet down one stop; at the first peek it closes the sheet only when
        // dismissByBack is set.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && isSheetShowing()) {
            if (peekActiveIndex > 0) {
                setPeekActiveIndex(peekActiveIndex - 1);
                return true;
            }
            if (dismissByBack) {
                dismissSheet();
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    /**
     * Highest stop index: the expanded sheet when it can expand, else the last peek.
     */
    private int maxIndex() {
        return canExpand ? peekHeights.length : Math.max(peekHeights.length - 1, 0);
    }

    /**
     * Height in px of stop index: peek heights are dp, and none is taller than the layout.
     */
    private float stopHeight(int index) {
        float full = getHeight();
        if (index >= peekHeights.length)
            return full;
        return Math.min(peekHeights[index] * getResources().getDisplayMetrics().density, full);
    }

    private void settleTo(int index) {
        peekActiveIndex = Math.max(0, Math.min(index, maxIndex()));
        if (getHeight() == 0)
            return; // onSizeChanged places the sheet once the layout has a size
        animateSheetTo(stopHeight(peekActiveIndex), new Runnable() {
            @Override
            public void run() {
                Fragment fragment = innerFragment;
                if (!(fragment instanceof BottomSheetFragment) || fragment.getView() == null)
                    return;
                if (isExpanded())
                    ((BottomSheetFragment) fragment).onSheetExpanded();
                else
                    ((BottomSheetFragment) fragment).onSheetStateChanged(peekActiveIndex);
            }
        });
    }

    private void animateSheetTo(float target, final Runnable onEnd) {
        cancelSettle();
        settleAnimator = ValueAnimator.ofFloat(sheetHeight, target);
        settleAnimator.setDuration(SETTLE_DURATION);
        settleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSheetHeight((Float) animation.getAnimatedValue());
            }
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                settleAnimator = null;
                if (!cancelled)
                    onEnd.run();
            }
        });
        settleAnimator.start();
    }

    private void cancelSettle() {
        if (settleAnimator != null)
            settleAnimator.cancel();
        settleAnimator = null;
    }

    private void setSheetHeight(float height) {
        sheetHeight = height;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setTranslationY(getHeight() - height);
        if (shouldDimContentView)
            invalidate();
        View dragView = innerFragment != null ? innerFragment.getView() : null;
        float first = stopHeight(0);
        slideCallback.onSlide(height, height - first, getHeight() - first, this, dragView);
    }

    /**
     * Tells the inner fragment and the scroll listeners the stage and percent of the sheet at
     * this height, once per change.
     */
    private void dispatchSlide(float height) {
        int stage = maxIndex();
        for (int i = 0; i <= maxIndex(); i++) {
            if (height <= stopHeight(i)) {
                stage = i;
                break;
            }
        }
        float below = stage == 0 ? 0 : stopHeight(stage - 1);
        float range = stopHeight(stage) - below;
        int percent = range > 0 ? Math.round(Math.max(0, Math.min(1, (height - below) / range)) * 100) : 100;
        if (stage == lastStage && percent == lastPercent)
            return;
        lastStage = stage;
        lastPercent = percent;

        for (OnSheetScrollListener listener : scrollListeners)
            listener.onScrolled(stage, percent);
        Fragment fragment = innerFragment;
        if (fragment instanceof BottomSheetFragment && fragment.getView() != null)
            ((BottomSheetFragment) fragment).onSheetSlide(stage, percent);
    }

    // ---------------------------------------------------------------- fragments

    private FragmentManager getSheetFragmentManager() {
        Context context = getContext();
        while (!(context instanceof FragmentActivity) && context instanceof ContextWrapper)
            context = ((ContextWrapper) context).getBaseContext();
        return ((FragmentActivity) context).getSupportFragmentManager();
    }

    private void hideFragment(Fragment fragment) {
        if (fragment instanceof BottomSheetFragment && fragment.getView() != null)
            ((BottomSheetFragment) fragment).onSheetHidden();
        removeFragment(fragment);
    }

    private void removeFragment(Fragment fragment) {
        getSheetFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The sheet's fragment lives in the activity's fragment manager; it goes with the layout.
        cancelSettle();
        if (innerFragment != null) {
            Fragment fragment = innerFragment;
            innerFragment = null;
            removeFragment(fragment);
        }
        super.onDetachedFromWindow();
    }

    // ---------------------------------------------------------------- layout and drawing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        // The sheet is as tall as the layout, so it can be expanded to the full height.
        int childWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(childWidth, childHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, 0, r - l, b - t);
            child.setTranslationY((b - t) - sheetHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (isSheetShowing())
            settleTo(peekActiveIndex);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setTranslationY(getHeight() - sheetHeight);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (shouldDimContentView && sheetHeight > 0 && getHeight() > stopHeight(0)) {
            float first = stopHeight(0);
            float dim = slideCallback.computeOffset(sheetHeight - first, getHeight() - first,
                    sheetHeight, this, innerFragment != null ? innerFragment.getView() : null);
            if (dim > 0) {
                dimPaint.setAlpha(Math.round(Math.min(dim, 1f) * 255));
                canvas.drawRect(0, 0, getWidth(), getHeight() - sheetHeight, dimPaint);
            }
        }
        super.dispatchDraw(canvas);
    }

    // ---------------------------------------------------------------- touch

    private boolean isInSheet(float y) {
        return isSheetShowing() && y >= getHeight() - sheetHeight;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isSheetShowing())
            return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (locked || !isInSheet(downY))
                    return false;
                float dx = ev.getX() - downX;
                float dy = ev.getY() - downY;
                if (Math.abs(dy) > touchSlop && Math.abs(dy) > Math.abs(dx)) {
                    // At the top stop an upward drag scrolls the content, and a downward drag does
                    // too while the content under the finger can still scroll up.
                    if (dy < 0 && peekActiveIndex == maxIndex() && sheetHeight >= stopHeight(maxIndex()))
                        return false;
                    if (dy > 0 && canScrollUp(this, ev.getX(), ev.getY()))
                        return false;
                    startDrag();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isSheetShowing())
            return false;
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startTracking(ev);
            if (!isInSheet(ev.getY())) {
                if (interceptContentTouch)
                    return true;
                if (touchDispatcherView == null)
                    return false;
                forwardingTouch = true;
            }
        }
        if (forwardingTouch) {
            forwardTouch(ev);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                forwardingTouch = false;
            return true;
        }
        trackVelocity(ev);
        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (!dragging && !locked && Math.abs(ev.getY() - downY) > touchSlop)
                    startDrag();
                if (dragging) {
                    float min = (canHide || innerCloser) && !peekOnDismiss ? 0 : stopHeight(0);
                    float height = downSheetHeight - (ev.getY() - downY);
                    setSheetHeight(Math.max(Math.min(height, stopHeight(maxIndex())), min));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    release(velocityTracker.getYVelocity());
                }
                dragging = false;
                break;
        }
        return true;
    }

    private void startTracking(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downSheetHeight = sheetHeight;
        dragging = false;
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.clear();
        velocityTracker.addMovement(ev);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker != null && ev.getActionMasked() != MotionEvent.ACTION_DOWN)
            velocityTracker.addMovement(ev);
    }

    private void startDrag() {
        dragging = true;
        cancelSettle();
        downSheetHeight = sheetHeight;
        if (getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Picks the stop after a drag: a fling, or a slow drag the flags allow, goes to the next stop
     * in its direction; any other drag to the nearest stop. Below the first peek the sheet closes
     * when it may hide.
     */
    private void release(float velocityY) {
        boolean up = velocityY < -minFlingVelocity
                || (Math.abs(velocityY) <= minFlingVelocity && canSlowMoveUp && sheetHeight > downSheetHeight);
        boolean down = velocityY > minFlingVelocity
                || (Math.abs(velocityY) <= minFlingVelocity && canSlowMoveDown && sheetHeight < downSheetHeight);
        boolean mayHide = (canHide || innerCloser) && !peekOnDismiss;
        int target;
        if (up) {
            target = maxIndex();
            for (int i = 0; i <= maxIndex(); i++)
                if (stopHeight(i) > sheetHeight + 1) {
                    target = i;
                    break;
                }
        } else if (down) {
            target = -1;
            for (int i = maxIndex(); i >= 0; i--)
                if (stopHeight(i) < sheetHeight - 1) {
                    target = i;
                    break;
                }
        } else {
            target = 0;
            for (int i = 1; i <= maxIndex(); i++)
                if (Math.abs(stopHeight(i) - sheetHeight) < Math.abs(stopHeight(target) - sheetHeight))
                    target = i;
            if (sheetHeight < stopHeight(0) / 2)
                target = -1;
        }
        if (target < 0 && mayHide)
            dismissSheet();
        else
            settleTo(Math.max(target, 0));
    }

    private void forwardTouch(MotionEvent ev) {
        int[] mine = new int[2];
        int[] theirs = new int[2];
        getLocationOnScreen(mine);
        touchDispatcherView.getLocationOnScreen(theirs);
        MotionEvent event = MotionEvent.obtain(ev);
        event.offsetLocation(mine[0] - theirs[0], mine[1] - theirs[1]);
        touchDispatcherView.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Whether a view under (x, y) inside the sheet can still scroll its content up.
     */
    private static boolean canScrollUp(View view, float x, float y) {
        if (view.canScrollVertically(-1))
            return true;
        if (!(view instanceof ViewGroup))
            return false;
        ViewGroup group = (ViewGroup) view;
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View child = group.getChildAt(i);
            float cx = x - child.getLeft() - child.getTranslationX() + group.getScrollX();
            float cy = y - child.getTop() - child.getTranslationY() + group.getScrollY();
            if (child.getVisibility() == VISIBLE && cx >= 0 && cy >= 0
                    && cx < child.getWidth() && cy < child.getHeight()
                    && canScrollUp(child, cx, cy))
                return true;
        }
        return false;
    }
}
