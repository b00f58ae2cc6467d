/*
 * Creates one label view per adapter item and flows the labels into rows from right to left,
 * wrapping when a row is full. onMeasure measures each child, narrowing any child wider than the
 * available width, and collects the children into childViews. layoutRows then computes each
 * child's rectangle into childBounds along with the content size, and onLayout just places
 * children at those rectangles. Children are added only on attach and only if none exist, so
 * setAdapter and setOnItemClickListener must be called before the view is attached. A click is
 * mapped back to a position by the view's index in childViews.
 */
package org.zenvevex.neshan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorMatrix;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenvevex.neshan.model.common.schedule.StopName;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.karaj.R;

public class LabelLayout extends ViewGroup implements View.OnClickListener {
    private Adapter adapter;
    /**
     * Children in measure order; the indices match adapter positions because addChildViews adds
     * the views in adapter order.
     */
    private List<View> childViews = new ArrayList<>();
    /**
     * Written by layoutRows during measure and read by onLayout.
     */
    private Map<View, ChildBounds> childBounds = new HashMap<>();
    private OnItemClickListener onItemClickListener;
    /**
     * Pixel margin set on all four sides of each child that gets default layout params.
     */
    private int itemMargin;
    /**
     * Reset to the vertical padding at the start of each measure pass and grown by layoutRows.
     */
    private int contentHeight;
    private int contentWidth;
    /**
     * Pixel padding above and below each label, so it counts twice in a row's height.
     */
    private int linePadding;
    private int backgroundRes;
    private OnMeasureFinishListener onMeasureFinishListener;

    public LabelLayout(Context context) {
        this(context, null);
    }

    public LabelLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Load the styled attributes and set their properties
        readAttributes(attrs);
    }

    /**
     * Attributes are read by index: 0 is the item margin and 1 the line padding, both as dp
     * integers, and 2 is a background drawable that defaults to rounded_drawable.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray attributes = getContext().obtainStyledAttributes(attrs, org.zenvevex.neshan.R.styleable.LabelLayout);
        setLinePadding(attributes.getInt(1, 0));
        itemMargin = dpToPx(attributes.getInt(0, 0));
        backgroundRes = attributes.getResourceId(2, R.drawable.rounded_drawable);
        attributes.recycle();
    }

    /**
     * Needs the adapter to be set; each view gets default params, so it carries itemMargin on
     * every side.
     */
    private void addChildViews() {
        for (int index = 0; index < adapter.getCount(); index++) {
            final View view = adapter.getView(index);
            if (onItemClickListener != null) {
                view.setOnClickListener(this);
            }
            addView(view, generateDefaultLayoutParams());
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Keeps the children from being added a second time when the view is detached and attached
        // again.
        if (getChildCount() == 0) {
            addChildViews();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super.onMeasure sets getMeasuredWidth, which the overflow check below and layoutRows
        // both rely on.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        contentWidth = getPaddingLeft() + getPaddingRight();
        contentHeight = getPaddingTop() + getPaddingBottom();

        int count = getChildCount();
        //measure all children
        for (int i = 0; i < count; i++) {
            View childView = getChildAt(i);
            ViewGroup.MarginLayoutParams lp = (MarginLayoutParams) childView.getLayoutParams();

            measureChildWithMargins(childView, widthMeasureSpec, 0, heightMeasureSpec, 0);
            // Example: parent 300 wide, padding 10 on each side, margins 8 on each side and a
            // child 320 wide, so the child is measured again with at most 264, letting a long
            // label wrap instead of overflowing.
            if (getPaddingLeft() + lp.leftMargin + childView.getMeasuredWidth() + lp.rightMargin + getPaddingRight() > getMeasuredWidth()) {
                int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - lp.leftMargin - lp.rightMargin - getPaddingLeft() - getPaddingRight(),
                        MeasureSpec.AT_MOST);
                int childHeightMeasureSpec = getChildMeasureSpec(heightMeasureSpec,
                        getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin,
                        lp.height);
                childView.measure(childWidthMeasureSpec, childHeightMeasureSpec);
            }
            if (!childViews.contains(childView)) {
                childViews.add(childView);
            }
        }
        //compute the bounds of all child views
        layoutRows();

        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);
        // With only the width exact, the width comes from the spec and the height from content;
        // with only the height exact, it is the reverse; with neither, both come from content.
        if (modeWidth == MeasureSpec.EXACTLY || modeHeight == MeasureSpec.EXACTLY) {
            if (modeWidth != MeasureSpec.EXACTLY) {
                int measureMinHeight = getSuggestedMinimumHeight();
                setMeasuredDimension(contentWidth, getDefaultSize(measureMinHeight, heightMeasureSpec));
            } else if (modeHeight != MeasureSpec.EXACTLY) {
                int measureMinWidth = getSuggestedMinimumWidth();
                setMeasuredDimension(getDefaultSize(measureMinWidth, widthMeasureSpec), contentHeight);
            }
        } else {
            setMeasuredDimension(contentWidth, contentHeight);
        }

        if (onMeasureFinishListener != null) {
            onMeasureFinishListener.onMeasureFinished(this);
        }
    }

    /**
     * Walks the children in order, keeping the free width left in the current row. Example: 300
     * free and widths of 120 including margins: the first two fit (300, then 180, then 60 left),
     * and the third does not fit in 60, so it starts a new row below.
     */
    private void layoutRows() {
        int freeSpace = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int startLeft = 0;
        int startTop = 0;

        boolean flage = true;
        int lineHeight = 0;
        int startRight = 0;
        int rowSize = 0;
        int restHeight = 0;//height of the rows above the current one
        for (int i = 0; i < childViews.size(); i++) {
            View view = childViews.get(i);
            MarginLayoutParams lp = (MarginLayoutParams) view.getLayoutParams();
            final int horizontalMargin = lp.leftMargin;
            final int verticalMargin = lp.leftMargin;
            int width = view.getMeasuredWidth() + horizontalMargin + verticalMargin;
            // Starting a row adds the tallest item of the finished row to restHeight and resets
            // the free width and row height.
            if (width > freeSpace) {//next row
                restHeight += lineHeight;
                freeSpace = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
                lineHeight = 0;
                flage = true;
            }
            if (flage) {
                // The first item of a row has its right edge at the right padding minus its
                // margin.
                startRight = getMeasuredWidth() - getPaddingRight() - horizontalMargin;
                // The finished row's width is kept if it is the widest so far, so contentWidth
                // ends up as the widest row.
                if (rowSize > contentWidth) {
                    contentWidth = rowSize;
                }
                rowSize = width;
            } else {
                // Each later item's right edge is the previous item's right edge moved left by the
                // previous item's width and the margins.
                startRight = startRight - childViews.get(i - 1).getMeasuredWidth() - horizontalMargin - verticalMargin;
                rowSize += width;
            }
            flage = false;
            startTop = getPaddingTop() + restHeight + linePadding + lp.topMargin;
            startLeft = startRight - view.getMeasuredWidth();
            int bottom = startTop + view.getMeasuredHeight();
            // A row's height is its tallest item plus its vertical margins and linePadding above
            // and below.
            int heightSpec = lp.topMargin + view.getMeasuredHeight() + lp.bottomMargin + linePadding * 2;
            if (heightSpec > lineHeight) {
                lineHeight = heightSpec;
            }
            freeSpace -= width;

            if (childBounds.containsKey(view)) {
                childBounds.remove(view);
            }
            childBounds.put(view, new ChildBounds(startLeft, startTop, startRight, bottom));
        }

        if (rowSize > contentWidth) {
            contentWidth = rowSize;
        }
        // onMeasure reset contentHeight to the padding before this call, so the sum is the full
        // height of all rows plus padding.
        contentHeight += restHeight + lineHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The stored rectangles already include padding, so the l, t, r and b arguments are not
        // needed.
        for (View view : childBounds.keySet()) {
            ChildBounds bound = childBounds.get(view);
            view.layout(bound.left, bound.top, bound.right, bound.bottom);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        MarginLayoutParams lp = new MarginLayoutParams(super.generateDefaultLayoutParams());
        // Gives every child added by addChildViews the same margin on all four sides.
        lp.setMargins(itemMargin, itemMargin, itemMargin, itemMargin);
        return lp;
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    private int dpToPx(float value) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel; for example 3 dp at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (value * scale + 0.5f);
    }

    @Override
    public void onClick(View v) {
        if (onItemClickListener != null) {
            // indexOf returns -1 for a view that is not in childViews.
            onItemClickListener.onItemClick(childViews.indexOf(v));
        }
    }

    /**
     * Takes dp and stores pixels; it affects the next measure pass.
     */
    public void setLinePadding(int linePadding) {
        this.linePadding = dpToPx(linePadding);
    }


    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnMeasureFinishListener(OnMeasureFinishListener onMeasureFinishListener) {
        this.onMeasureFinishListener = onMeasureFinishListener;
    }

    public static class Adapter {
        private List<StopName> items;
        private Context context;
        private ColorMatrix grayscaleMatrix;

        public Adapter(Context context, List<StopName> values) {
            this.items = values;
            this.context = context;
            this.grayscaleMatrix = new ColorMatrix();
            this.grayscaleMatrix.setSaturation(0);
        }

        public int getCount() {
            return items.size();
        }

        public View getView(int position) {
            // Inflated with no parent, so the root's XML layout params are dropped and
            // addChildViews supplies default ones.
            View view = LayoutInflater.from(context).inflate(R.layout.bsl_tag_item, null);
            TextView title = (TextView) view.findViewById(R.id.tvTitle);
            title.setTypeface(FontManager.getInstance(context).getLightTypeface());
            title.setText(items.get(position).title);
            return view;
        }
    }

    /**
     * A child's rectangle in this view's coordinates, as computed by layoutRows.
     */
    private static final class ChildBounds {
        int left, top, right, bottom;

        ChildBounds(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }

        @Override
        public String toString() {
            return "ChildLayoutMsg{" +
                    "left=" + left +
                    ", right=" + right +
                    ", top=" + top +
                    ", bottom=" + bottom +
                    '}';
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnMeasureFinishListener {
        void onMeasureFinished(LabelLayout labelLayout);
    }
}
