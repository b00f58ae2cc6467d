/* Stand-in for the map renderer (native map SDK): a style class missing from the SDK wrappers, over SwigHeap. */
package org.talsario.styles;

import org.talsario.graphics.Bitmap;

public class PointStyleBuilder extends StyleBuilder {

    public PointStyleBuilder() {
        super(SwigHeap.alloc("PointStyleBuilder"), true);
    }

    public void setBitmap(Bitmap bitmap) {
        SwigHeap.set(getCPtr(this), "Bitmap", bitmap);
    }

    public void setSize(float size) {
        SwigHeap.set(getCPtr(this), "Size", size);
    }

    public PointStyle buildStyle() {
        return new PointStyle(SwigHeap.build(getCPtr(this), "PointStyle"), true);
    }
}
