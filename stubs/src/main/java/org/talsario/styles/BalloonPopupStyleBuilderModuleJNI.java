/* Stand-in for the map renderer (native map SDK): its JNI module in plain Java over SwigHeap. */
package org.talsario.styles;

import org.talsario.graphics.Bitmap;
import org.talsario.graphics.Color;

public class BalloonPopupStyleBuilderModuleJNI {
    /**
     * The SWIG wrappers hand native code a handle and keep the Java argument only to hold it
     * alive, but every setter in this stub that takes an object stores that Java object and
     * ignores the handle; setLeftImage and setLeftMargins, for example, store o and drop v.
     */
    public static void delete_BalloonPopupStyleBuilder(long p) { SwigHeap.free(p); }
    public static long new_BalloonPopupStyleBuilder() { return SwigHeap.alloc("BalloonPopupStyleBuilder"); }
    public static int BalloonPopupStyleBuilder_getCornerRadius(long p, BalloonPopupStyleBuilder self) { return SwigHeap.value(p, "CornerRadius", 0); }
    public static void BalloonPopupStyleBuilder_setCornerRadius(long p, BalloonPopupStyleBuilder self, int v) { SwigHeap.set(p, "CornerRadius", v); }
    /**
     * A colour is stored and returned as the raw long passed to the setter, or the fixed value in
     * SwigHeap.color when it was never set, whereas a native getter returning a colour by value
     * would hand out a pointer to a new colour object.
     */
    public static long BalloonPopupStyleBuilder_getLeftColor(long p, BalloonPopupStyleBuilder self) { return SwigHeap.color(p, "LeftColor"); }
    public static void BalloonPopupStyleBuilder_setLeftColor(long p, BalloonPopupStyleBuilder self, long v, Color c) { SwigHeap.set(p, "LeftColor", v); }
    public static long BalloonPopupStyleBuilder_getLeftImage(long p, BalloonPopupStyleBuilder self) { return Bitmap.getCPtr(SwigHeap.<Bitmap>value(p, "LeftImage", null)); }
    public static void BalloonPopupStyleBuilder_setLeftImage(long p, BalloonPopupStyleBuilder self, long v, Bitmap o) { SwigHeap.set(p, "LeftImage", o); }
    /**
     * The result is the margins object's one cached handle, the same on every call, not a freshly
     * allocated native copy as SWIG returns for an object given back by value.
     */
    public static long BalloonPopupStyleBuilder_getLeftMargins(long p, BalloonPopupStyleBuilder self) { return BalloonPopupMargins.getCPtr(SwigHeap.<BalloonPopupMargins>value(p, "LeftMargins", null)); }
    public static void BalloonPopupStyleBuilder_setLeftMargins(long p, BalloonPopupStyleBuilder self, long v, BalloonPopupMargins o) { SwigHeap.set(p, "LeftMargins", o); }
    public static long BalloonPopupStyleBuilder_getRightColor(long p, BalloonPopupStyleBuilder self) { return SwigHeap.color(p, "RightColor"); }
    public static void BalloonPopupStyleBuilder_setRightColor(long p, BalloonPopupStyleBuilder self, long v, Color c) { SwigHeap.set(p, "RightColor", v); }
    public static long BalloonPopupStyleBuilder_getRightImage(long p, BalloonPopupStyleBuilder self) { return Bitmap.getCPtr(SwigHeap.<Bitmap>value(p, "RightImage", null)); }
    public static void BalloonPopupStyleBuilder_setRightImage(long p, BalloonPopupStyleBuilder self, long v, Bitmap o) { SwigHeap.set(p, "RightImage", o); }
    public static long BalloonPopupStyleBuilder_getRightMargins(long p, BalloonPopupStyleBuilder self) { return BalloonPopupMargins.getCPtr(SwigHeap.<BalloonPopupMargins>value(p, "RightMargins", null)); }
    public static void BalloonPopupStyleBuilder_setRightMargins(long p, BalloonPopupStyleBuilder self, long v, BalloonPopupMargins o) { SwigHeap.set(p, "RightMargins", o); }
    public static long BalloonPopupStyleBuilder_getTitleColor(long p, BalloonPopupStyleBuilder self) { return SwigHeap.color(p, "TitleColor"); }
    public static void BalloonPopupStyleBuilder_setTitleColor(long p, BalloonPopupStyleBuilder self, long v, Color c) { SwigHeap.set(p, "TitleColor", v); }
    public static String BalloonPopupStyleBuilder_getTitleFontName(long p, BalloonPopupStyleBuilder self) { return SwigHeap.value(p, "TitleFontName", null); }
    public static void BalloonPopupStyleBuilder_setTitleFontName(long p, BalloonPopupStyleBuilder self, String v) { SwigHeap.set(p, "TitleFontName", v); }
    public static int BalloonPopupStyleBuilder_getTitleFontSize(long p, BalloonPopupStyleBuilder self) { return SwigHeap.value(p, "TitleFontSize", 0); }
    public static void BalloonPopupStyleBuilder_setTitleFontSize(long p, BalloonPopupStyleBuilder self, int v) { SwigHeap.set(p, "TitleFontSize", v); }
    public static long BalloonPopupStyleBuilder_getTitleMargins(long p, BalloonPopupStyleBuilder self) { return BalloonPopupMargins.getCPtr(SwigHeap.<BalloonPopupMargins>value(p, "TitleMargins", null)); }
    public static void BalloonPopupStyleBuilder_setTitleMargins(long p, BalloonPopupStyleBuilder self, long v, BalloonPopupMargins o) { SwigHeap.set(p, "TitleMargins", o); }
    public static boolean BalloonPopupStyleBuilder_isTitleWrap(long p, BalloonPopupStyleBuilder self) { return SwigHeap.value(p, "TitleWrap", false); }
    public static void BalloonPopupStyleBuilder_setTitleWrap(long p, BalloonPopupStyleBuilder self, boolean v) { SwigHeap.set(p, "TitleWrap", v); }
    public static long BalloonPopupStyleBuilder_getDescriptionColor(long p, BalloonPopupStyleBuilder self) { return SwigHeap.color(p, "DescriptionColor"); }
    public static void BalloonPopupStyleBuilder_setDescriptionColor(long p, BalloonPopupStyleBuilder self, long v, Color c) { SwigHeap.set(p, "DescriptionColor", v); }
    public static String BalloonPopupStyleBuilder_getDescriptionFontName(long p, BalloonPopupStyleBuilder self) { return SwigHeap.value(p, "DescriptionFontName", null); }
    public static void BalloonPopupStyleBuilder_setDescriptionFontName(long p, BalloonPopupStyleBuilder self, String v) { SwigHeap.set(p, "DescriptionFontName", v); }
    public static int BalloonPopupStyleBuilder_getDescriptionFontSize(long p, BalloonPopupStyleBuilder self) { return SwigHeap.value(p, "DescriptionFontSize", 0); }
    public static void BalloonPopupStyleBuilder_setDescriptionFontSize(long p, BalloonPopupStyleBuilder self, int v) { SwigHeap.set(p, "DescriptionFontSize", v); }
    public static long BalloonPopupStyleBuilder_getDescriptionMargins(long p, BalloonPopupStyleBuilder self) { return BalloonPopupMargins.getCPtr(SwigHeap.<BalloonPopupMargins>value(p, "DescriptionMargins", null)); }
    public static void BalloonPopupStyleBuilder_setDescriptionMargins(long p, BalloonPopupStyleBuilder self, long v, BalloonPopupMargins o) { SwigHeap.set(p, "DescriptionMargins", o); }
    public static boolean BalloonPopupStyleBuilder_isDescriptionWrap(long p, BalloonPopupStyleBuilder self) { return SwigHeap.value(p, "DescriptionWrap", false); }
    public static void BalloonPopupStyleBuilder_setDescriptionWrap(long p, BalloonPopupStyleBuilder self, boolean v) { SwigHeap.set(p, "DescriptionWrap", v); }
    public static long BalloonPopupStyleBuilder_getStrokeColor(long p, BalloonPopupStyleBuilder self) { return SwigHeap.color(p, "StrokeColor"); }
    public static void BalloonPopupStyleBuilder_setStrokeColor(long p, BalloonPopupStyleBuilder self, long v, Color c) { SwigHeap.set(p, "StrokeColor", v); }
    public static int BalloonPopupStyleBuilder_getStrokeWidth(long p, BalloonPopupStyleBuilder self) { return SwigHeap.value(p, "StrokeWidth", 0); }
    public static void BalloonPopupStyleBuilder_setStrokeWidth(long p, BalloonPopupStyleBuilder self, int v) { SwigHeap.set(p, "StrokeWidth", v); }
    public static int BalloonPopupStyleBuilder_getTriangleWidth(long p, BalloonPopupStyleBuilder self) { return SwigHeap.value(p, "TriangleWidth", 0); }
    public static void BalloonPopupStyleBuilder_setTriangleWidth(long p, BalloonPopupStyleBuilder self, int v) { SwigHeap.set(p, "TriangleWidth", v); }
    public static int BalloonPopupStyleBuilder_getTriangleHeight(long p, BalloonPopupStyleBuilder self) { return SwigHeap.value(p, "TriangleHeight", 0); }
    public static void BalloonPopupStyleBuilder_setTriangleHeight(long p, BalloonPopupStyleBuilder self, int v) { SwigHeap.set(p, "TriangleHeight", v); }
    /**
     * Building only copies the builder's property map under a new handle tagged BalloonPopupStyle,
     * and no native style is created.
     */
    public static long BalloonPopupStyleBuilder_buildStyle(long p, BalloonPopupStyleBuilder self) { return SwigHeap.build(p, "BalloonPopupStyle"); }
    public static String BalloonPopupStyleBuilder_swigGetClassName(long p, BalloonPopupStyleBuilder self) { return SwigHeap.className(p); }
    /**
     * This is always null here, while SWIG returns the Java object when the native one comes from
     * a Java director subclass.
     */
    public static Object BalloonPopupStyleBuilder_swigGetDirectorObject(long p, BalloonPopupStyleBuilder self) { return null; }
}
