/* Stand-in for the map renderer (native map SDK): its JNI module in plain Java over SwigHeap. */
package org.talsario.styles;

import org.talsario.graphics.Color;

public class TextStyleModuleJNI {
    public static void delete_TextStyle(long p) { SwigHeap.free(p); }
    public static long new_TextStyle(long color, Color c, float anchorPointX, float anchorPointY, boolean flipX, boolean flipY, float sizeX, float sizeY, int numDrawOrders, boolean visible, float dx, float dy, boolean rotation, int orientation, int scaling, String font, String text, int size, long stroke, Color s, float strokeWidth) {
        long p = SwigHeap.alloc("TextStyle");
        SwigHeap.set(p, "FontColor", color);
        SwigHeap.set(p, "AttachAnchorPointX", anchorPointX);
        SwigHeap.set(p, "AttachAnchorPointY", anchorPointY);
        SwigHeap.set(p, "FlipX", flipX);
        SwigHeap.set(p, "FlipY", flipY);
        SwigHeap.set(p, "SizeX", sizeX);
        SwigHeap.set(p, "SizeY", sizeY);
        SwigHeap.set(p, "NumDrawOrders", numDrawOrders);
        SwigHeap.set(p, "Visible", visible);
        SwigHeap.set(p, "HorizontalOffset", dx);
        SwigHeap.set(p, "VerticalOffset", dy);
        SwigHeap.set(p, "Rotation", rotation);
        SwigHeap.set(p, "Orientation", orientation);
        SwigHeap.set(p, "Scaling", scaling);
        SwigHeap.set(p, "FontName", font);
        SwigHeap.set(p, "TextField", text);
        SwigHeap.set(p, "FontSize", size);
        SwigHeap.set(p, "StrokeColor", stroke);
        SwigHeap.set(p, "StrokeWidth", strokeWidth);
        return p;
    }
    public static long TextStyle_getFontColor(long p, TextStyle self) { return SwigHeap.color(p, "FontColor"); }
    public static String TextStyle_getFontName(long p, TextStyle self) { return SwigHeap.value(p, "FontName", null); }
    public static String TextStyle_getTextField(long p, TextStyle self) { return SwigHeap.value(p, "TextField", null); }
    public static int TextStyle_getFontSize(long p, TextStyle self) { return SwigHeap.value(p, "FontSize", 0); }
    public static long TextStyle_getStrokeColor(long p, TextStyle self) { return SwigHeap.color(p, "StrokeColor"); }
    public static float TextStyle_getStrokeWidth(long p, TextStyle self) { return SwigHeap.value(p, "StrokeWidth", 0f); }
    public static String TextStyle_swigGetClassName(long p, TextStyle self) { return SwigHeap.className(p); }
    public static Object TextStyle_swigGetDirectorObject(long p, TextStyle self) { return null; }
}
