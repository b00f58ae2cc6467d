/* Stand-in for the map renderer (native map SDK): a style class missing from the SDK wrappers, over SwigHeap. */
package org.talsario.styles;

public class LabelStyle extends BillboardStyle {

    public LabelStyle(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
    }
}
