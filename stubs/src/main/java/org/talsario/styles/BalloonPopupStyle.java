/* Stand-in for the map renderer (native map SDK): a style class missing from the SDK wrappers, over SwigHeap. */
package org.talsario.styles;

public class BalloonPopupStyle extends PopupStyle {

    public BalloonPopupStyle(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
    }

    public static BalloonPopupStyle swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
        return cPtr == 0 ? null : new BalloonPopupStyle(cPtr, cMemoryOwn);
    }
}
