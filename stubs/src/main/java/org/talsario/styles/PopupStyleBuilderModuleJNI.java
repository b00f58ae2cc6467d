/* Stand-in for the map renderer (native map SDK): its JNI module in plain Java over SwigHeap. */
package org.talsario.styles;

public class PopupStyleBuilderModuleJNI {
    public static void delete_PopupStyleBuilder(long p) { SwigHeap.free(p); }
    public static long new_PopupStyleBuilder() { return SwigHeap.alloc("PopupStyleBuilder"); }
    public static long PopupStyleBuilder_buildStyle(long p, PopupStyleBuilder self) { return SwigHeap.build(p, "PopupStyle"); }
    public static String PopupStyleBuilder_swigGetClassName(long p, PopupStyleBuilder self) { return SwigHeap.className(p); }
    public static Object PopupStyleBuilder_swigGetDirectorObject(long p, PopupStyleBuilder self) { return null; }
}
