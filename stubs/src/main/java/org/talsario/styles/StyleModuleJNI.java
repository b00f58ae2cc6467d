/* Stand-in for the map renderer (native map SDK): its JNI module in plain Java over SwigHeap. */
package org.talsario.styles;

public class StyleModuleJNI {
    public static void delete_Style(long p) { SwigHeap.free(p); }
    public static long Style_getColor(long p, Style self) { return SwigHeap.color(p, "Color"); }
    public static String Style_swigGetClassName(long p, Style self) { return SwigHeap.className(p); }
    public static Object Style_swigGetDirectorObject(long p, Style self) { return null; }
}
