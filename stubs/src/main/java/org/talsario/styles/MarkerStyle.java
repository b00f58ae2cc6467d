/* Stand-in for the map renderer (native map SDK): a style class missing from the SDK wrappers, over SwigHeap. */
package org.talsario.styles;

import org.talsario.graphics.Bitmap;

public class MarkerStyle extends BillboardStyle {

    public MarkerStyle(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
    }

    public Bitmap getBitmap() {
        return SwigHeap.value(getCPtr(this), "Bitmap", null);
    }
}
