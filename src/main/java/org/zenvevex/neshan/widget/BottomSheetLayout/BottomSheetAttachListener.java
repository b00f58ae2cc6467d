/*
 * Callback that receives the bottom sheet layout once it has been attached.
 */
package org.zenvevex.neshan.widget.BottomSheetLayout;

public interface BottomSheetAttachListener {

    void onSheetAttached(BottomSheetLayout sheet);
}
