/* Stand-in for the map renderer (native map SDK): a style class missing from the SDK wrappers, over SwigHeap. */
package org.talsario.styles;

public class PointStyle extends Style {

    public PointStyle(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
    }
}
