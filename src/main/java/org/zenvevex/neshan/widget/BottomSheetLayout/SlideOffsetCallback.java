package org.zenvevex.neshan.widget.BottomSheetLayout;

import android.view.View;

/**
 * Bottom sheet callback that can be used to calculate the drag offset only.
 */
public abstract class SlideOffsetCallback implements BottomSheetCallback {

    @Override
    public float computeOffset(
            float dragOffset,
            float dragRange,
            float dragAbsOffset,
            BottomSheetLayout sheet,
            View dragView) {
        // Scales the drag fraction by 0.7. For example, 150 of 300 gives 0.35. A zero dragRange
        // yields NaN or infinity.
        return (dragOffset / dragRange) * 0.7f;
    }
}
