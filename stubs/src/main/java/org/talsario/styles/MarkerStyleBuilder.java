/* Stand-in for the map renderer (native map SDK): a style class missing from the SDK wrappers, over SwigHeap. */
package org.talsario.styles;

import org.talsario.graphics.Bitmap;

public class MarkerStyleBuilder extends BillboardStyleBuilder {

    public MarkerStyleBuilder() {
        super(SwigHeap.alloc("MarkerStyleBuilder"), true);
    }

    public void setBitmap(Bitmap bitmap) {
        SwigHeap.set(getCPtr(this), "Bitmap", bitmap);
    }

    public void setSize(float size) {
        SwigHeap.set(getCPtr(this), "Size", size);
    }

    public MarkerStyle buildStyle() {
        return new MarkerStyle(SwigHeap.build(getCPtr(this), "MarkerStyle"), true);
    }
}
