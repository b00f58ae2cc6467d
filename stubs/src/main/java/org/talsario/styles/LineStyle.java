/* Stand-in for the map renderer (native map SDK): a style class missing from the SDK wrappers, over SwigHeap. */
package org.talsario.styles;

public class LineStyle extends Style {

    public LineStyle(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
    }

    public static LineStyle swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
        return cPtr == 0 ? null : new LineStyle(cPtr, cMemoryOwn);
    }
}
