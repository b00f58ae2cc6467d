/* Stand-in for the map renderer (native map SDK): a style class missing from the SDK wrappers, over SwigHeap. */
package org.talsario.styles;

public class Polygon3DStyle extends Style {

    public Polygon3DStyle(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
    }

    public static Polygon3DStyle swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
        return cPtr == 0 ? null : new Polygon3DStyle(cPtr, cMemoryOwn);
    }
}
