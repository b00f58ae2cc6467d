/* Stand-in for the map renderer (native map SDK): its JNI module in plain Java over SwigHeap. */
package org.talsario.styles;

import org.talsario.graphics.Color;

public class StyleBuilderModuleJNI {
    public static void delete_StyleBuilder(long p) { SwigHeap.free(p); }
    public static long StyleBuilder_getColor(long p, StyleBuilder self) { return SwigHeap.color(p, "Color"); }
    public static void StyleBuilder_setColor(long p, StyleBuilder self, long color, Color c) { SwigHeap.set(p, "Color", color); }
    public static String StyleBuilder_swigGetClassName(long p, StyleBuilder self) { return SwigHeap.className(p); }
    public static Object StyleBuilder_swigGetDirectorObject(long p, StyleBuilder self) { return null; }
}
