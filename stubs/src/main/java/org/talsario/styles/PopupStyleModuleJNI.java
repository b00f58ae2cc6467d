/* Stand-in for the map renderer (native map SDK): its JNI module in plain Java over SwigHeap. */
package org.talsario.styles;

import org.talsario.graphics.Color;

public class PopupStyleModuleJNI {
    public static void delete_PopupStyle(long p) { SwigHeap.free(p); }
    /**
     * This only records the arguments in a property map, while a native constructor would build a
     * real popup style from them.
     */
    public static long new_PopupStyle(long color, Color c, float anchorPointX, float anchorPointY, boolean flipX, boolean flipY, float fontSize, float maxWidth, int leaderMargin, boolean visible) {
        long p = SwigHeap.alloc("PopupStyle");
        SwigHeap.set(p, "Color", color);
        SwigHeap.set(p, "AttachAnchorPointX", anchorPointX);
        SwigHeap.set(p, "AttachAnchorPointY", anchorPointY);
        SwigHeap.set(p, "FlipX", flipX);
        SwigHeap.set(p, "FlipY", flipY);
        SwigHeap.set(p, "FontSize", fontSize);
        SwigHeap.set(p, "MaxWidth", maxWidth);
        SwigHeap.set(p, "LeaderMargin", leaderMargin);
        SwigHeap.set(p, "Visible", visible);
        return p;
    }
    public static String PopupStyle_swigGetClassName(long p, PopupStyle self) { return SwigHeap.className(p); }
    public static Object PopupStyle_swigGetDirectorObject(long p, PopupStyle self) { return null; }
}
