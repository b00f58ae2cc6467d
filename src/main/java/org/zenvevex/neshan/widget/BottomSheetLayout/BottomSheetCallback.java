package org.zenvevex.neshan.widget.BottomSheetLayout;

import android.view.View;

/**
 * Callbacks for events that happen to the bottom sheet.
 */
public interface BottomSheetCallback {

    /**
     * Receives the current and maximum drag range together with the sheet and the view being
     * dragged.
     */
    void onSlide(float progressHeight, float currentDragRange, float maxDragRange,
                 BottomSheetLayout sheet, View dragView);

    /**
     * Computes the offset of the bottom sheet.
     */
    float computeOffset(
            float progressHeight,
            float currentDragRange,
            float maxDragRange,
            BottomSheetLayout sheet,
            View dragView);
}
