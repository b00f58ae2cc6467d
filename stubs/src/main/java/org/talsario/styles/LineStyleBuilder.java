/* Stand-in for the map renderer (native map SDK): a style class missing from the SDK wrappers, over SwigHeap. */
package org.talsario.styles;

import org.talsario.graphics.Bitmap;

public class LineStyleBuilder extends StyleBuilder {

    public LineStyleBuilder() {
        super(SwigHeap.alloc("LineStyleBuilder"), true);
    }

    public void setWidth(float width) {
        SwigHeap.set(getCPtr(this), "Width", width);
    }

    public void setStretchFactor(float stretchFactor) {
        SwigHeap.set(getCPtr(this), "StretchFactor", stretchFactor);
    }

    public void setLineJointType(LineJointType type) {
        SwigHeap.set(getCPtr(this), "LineJointType", type);
    }

    public void setLineEndType(LineEndType type) {
        SwigHeap.set(getCPtr(this), "LineEndType", type);
    }

    public void setBitmap(Bitmap bitmap) {
        SwigHeap.set(getCPtr(this), "Bitmap", bitmap);
    }

    /**
     * Building only copies the stored properties into a new handle, and no native line style is
     * made.
     */
    public LineStyle buildStyle() {
        return new LineStyle(SwigHeap.build(getCPtr(this), "LineStyle"), true);
    }
}
