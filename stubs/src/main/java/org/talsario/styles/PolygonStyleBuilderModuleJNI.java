/* Stand-in for the map renderer (native map SDK): its JNI module in plain Java over SwigHeap. */
package org.talsario.styles;

public class PolygonStyleBuilderModuleJNI {
    public static void delete_PolygonStyleBuilder(long p) { SwigHeap.free(p); }
    public static long new_PolygonStyleBuilder() { return SwigHeap.alloc("PolygonStyleBuilder"); }
    public static long PolygonStyleBuilder_getLineStyle(long p, PolygonStyleBuilder self) { return SwigHeap.object(p, "LineStyle"); }
    public static void PolygonStyleBuilder_setLineStyle(long p, PolygonStyleBuilder self, long lineStyle, LineStyle l) { SwigHeap.set(p, "LineStyle", SwigHeap.get(lineStyle)); }
    /**
     * Building only copies the builder's properties into a new handle, and no native polygon style
     * is created.
     */
    public static long PolygonStyleBuilder_buildStyle(long p, PolygonStyleBuilder self) { return SwigHeap.build(p, "PolygonStyle"); }
    public static String PolygonStyleBuilder_swigGetClassName(long p, PolygonStyleBuilder self) { return SwigHeap.className(p); }
    public static Object PolygonStyleBuilder_swigGetDirectorObject(long p, PolygonStyleBuilder self) { return null; }
}
