/* Stand-in for the map renderer (native map SDK): its JNI module in plain Java over SwigHeap. */
package org.talsario.styles;

import org.talsario.graphics.Bitmap;
import org.talsario.graphics.Color;

public class PolygonStyleModuleJNI {
    public static void delete_PolygonStyle(long p) { SwigHeap.free(p); }
    /**
     * The bitmap is kept as the Java object b, not read through its handle as native code would.
     */
    public static long new_PolygonStyle(long color, Color c, long bitmap, Bitmap b, long lineStyle, LineStyle l) {
        long p = SwigHeap.alloc("PolygonStyle");
        SwigHeap.set(p, "Color", color);
        SwigHeap.set(p, "Bitmap", b);
        SwigHeap.set(p, "LineStyle", SwigHeap.get(lineStyle));
        return p;
    }
    public static long PolygonStyle_getBitmap(long p, PolygonStyle self) { return Bitmap.getCPtr(SwigHeap.value(p, "Bitmap", null)); }
    public static long PolygonStyle_getLineStyle(long p, PolygonStyle self) { return SwigHeap.object(p, "LineStyle"); }
    public static String PolygonStyle_swigGetClassName(long p, PolygonStyle self) { return SwigHeap.className(p); }
    public static Object PolygonStyle_swigGetDirectorObject(long p, PolygonStyle self) { return null; }
}
