/* Stand-in for the map renderer (native map SDK): its JNI module in plain Java over SwigHeap. */
package org.talsario.styles;

public class Polygon3DStyleBuilderModuleJNI {
    public static void delete_Polygon3DStyleBuilder(long p) { SwigHeap.free(p); }
    public static long new_Polygon3DStyleBuilder() { return SwigHeap.alloc("Polygon3DStyleBuilder"); }
    public static long Polygon3DStyleBuilder_buildStyle(long p, Polygon3DStyleBuilder self) { return SwigHeap.build(p, "Polygon3DStyle"); }
    public static String Polygon3DStyleBuilder_swigGetClassName(long p, Polygon3DStyleBuilder self) { return SwigHeap.className(p); }
    public static Object Polygon3DStyleBuilder_swigGetDirectorObject(long p, Polygon3DStyleBuilder self) { return null; }
}
