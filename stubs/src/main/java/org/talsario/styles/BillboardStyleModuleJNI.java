/* Stand-in for the map renderer (native map SDK): its JNI module in plain Java over SwigHeap. */
package org.talsario.styles;

public class BillboardStyleModuleJNI {
    public static void delete_BillboardStyle(long p) { SwigHeap.free(p); }
    public static float BillboardStyle_getAttachAnchorPointX(long p, BillboardStyle self) { return SwigHeap.value(p, "AttachAnchorPointX", 0f); }
    public static float BillboardStyle_getAttachAnchorPointY(long p, BillboardStyle self) { return SwigHeap.value(p, "AttachAnchorPointY", -1f); }
    public static boolean BillboardStyle_isCausesOverlap(long p, BillboardStyle self) { return SwigHeap.value(p, "CausesOverlap", true); }
    public static boolean BillboardStyle_isHideIfOverlapped(long p, BillboardStyle self) { return SwigHeap.value(p, "HideIfOverlapped", true); }
    public static float BillboardStyle_getHorizontalOffset(long p, BillboardStyle self) { return SwigHeap.value(p, "HorizontalOffset", 0f); }
    public static float BillboardStyle_getVerticalOffset(long p, BillboardStyle self) { return SwigHeap.value(p, "VerticalOffset", 0f); }
    public static int BillboardStyle_getPlacementPriority(long p, BillboardStyle self) { return SwigHeap.value(p, "PlacementPriority", 0); }
    public static boolean BillboardStyle_isScaleWithDPI(long p, BillboardStyle self) { return SwigHeap.value(p, "ScaleWithDPI", true); }
    public static String BillboardStyle_swigGetClassName(long p, BillboardStyle self) { return SwigHeap.className(p); }
    /**
     * This is always null here, while SWIG returns the Java object when the native one comes from
     * a Java director subclass.
     */
    public static Object BillboardStyle_swigGetDirectorObject(long p, BillboardStyle self) { return null; }
}
