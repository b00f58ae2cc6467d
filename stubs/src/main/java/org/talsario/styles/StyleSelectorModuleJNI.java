/* Stand-in for the map renderer (native map SDK): its JNI module in plain Java over SwigHeap. */
package org.talsario.styles;

public class StyleSelectorModuleJNI {
    public static void delete_StyleSelector(long p) { SwigHeap.free(p); }
}
