/* Stand-in for the map renderer (native map SDK): its JNI module in plain Java over SwigHeap. */
package org.talsario.styles;

public class BillboardStyleBuilderModuleJNI {
    public static void delete_BillboardStyleBuilder(long p) { SwigHeap.free(p); }
    public static float BillboardStyleBuilder_getAttachAnchorPointX(long p, BillboardStyleBuilder self) { return SwigHeap.value(p, "AttachAnchorPointX", 0f); }
    public static void BillboardStyleBuilder_setAttachAnchorPointX(long p, BillboardStyleBuilder self, float v) { SwigHeap.set(p, "AttachAnchorPointX", v); }
    public static float BillboardStyleBuilder_getAttachAnchorPointY(long p, BillboardStyleBuilder self) { return SwigHeap.value(p, "AttachAnchorPointY", -1f); }
    public static void BillboardStyleBuilder_setAttachAnchorPointY(long p, BillboardStyleBuilder self, float v) { SwigHeap.set(p, "AttachAnchorPointY", v); }
    public static void BillboardStyleBuilder_setAttachAnchorPoint(long p, BillboardStyleBuilder self, float x, float y) { SwigHeap.set(p, "AttachAnchorPointX", x); SwigHeap.set(p, "AttachAnchorPointY", y); }
    public static boolean BillboardStyleBuilder_isCausesOverlap(long p, BillboardStyleBuilder self) { return SwigHeap.value(p, "CausesOverlap", true); }
    public static void BillboardStyleBuilder_setCausesOverlap(long p, BillboardStyleBuilder self, boolean v) { SwigHeap.set(p, "CausesOverlap", v); }
    public static boolean BillboardStyleBuilder_isHideIfOverlapped(long p, BillboardStyleBuilder self) { return SwigHeap.value(p, "HideIfOverlapped", true); }
    public static void BillboardStyleBuilder_setHideIfOverlapped(long p, BillboardStyleBuilder self, boolean v) { SwigHeap.set(p, "HideIfOverlapped", v); }
    public static float BillboardStyleBuilder_getHorizontalOffset(long p, BillboardStyleBuilder self) { return SwigHeap.value(p, "HorizontalOffset", 0f); }
    public static void BillboardStyleBuilder_setHorizontalOffset(long p, BillboardStyleBuilder self, float v) { SwigHeap.set(p, "HorizontalOffset", v); }
    public static float BillboardStyleBuilder_getVerticalOffset(long p, BillboardStyleBuilder self) { return SwigHeap.value(p, "VerticalOffset", 0f); }
    public static void BillboardStyleBuilder_setVerticalOffset(long p, BillboardStyleBuilder self, float v) { SwigHeap.set(p, "VerticalOffset", v); }
    public static int BillboardStyleBuilder_getPlacementPriority(long p, BillboardStyleBuilder self) { return SwigHeap.value(p, "PlacementPriority", 0); }
    public static void BillboardStyleBuilder_setPlacementPriority(long p, BillboardStyleBuilder self, int v) { SwigHeap.set(p, "PlacementPriority", v); }
    public static boolean BillboardStyleBuilder_isScaleWithDPI(long p, BillboardStyleBuilder self) { return SwigHeap.value(p, "ScaleWithDPI", true); }
    public static void BillboardStyleBuilder_setScaleWithDPI(long p, BillboardStyleBuilder self, boolean v) { SwigHeap.set(p, "ScaleWithDPI", v); }
    public static String BillboardStyleBuilder_swigGetClassName(long p, BillboardStyleBuilder self) { return SwigHeap.className(p); }
    /**
     * This is always null here, while SWIG returns the Java object when the native one comes from
     * a Java director subclass.
     */
    public static Object BillboardStyleBuilder_swigGetDirectorObject(long p, BillboardStyleBuilder self) { return null; }
}
