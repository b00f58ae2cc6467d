/*
 * Holds a Java handle to a native popup style, a kind of billboard style. The full constructor
 * sends the color's native pointer and the anchor, flip, font size, width, leader margin and
 * visibility values to the native constructor in that order, and Java owns the object it returns.
 * The class-name and director lookups forward swigCPtr, so after delete they pass pointer 0.
 */
package org.talsario.styles;

import org.talsario.graphics.Color;
import org.talsario.utils.Log;

public class PopupStyle extends BillboardStyle {
    private long swigCPtr;

    public PopupStyle(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(PopupStyle obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    @Override
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            // The flag is cleared before the native free, so BillboardStyle and Style, which read
            // the same flag, skip their own free.
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                PopupStyleModuleJNI.delete_PopupStyle(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
        super.delete();
    }

    public static PopupStyle swigCreatePolymorphicInstance(long cPtr, boolean owner) {
        if (cPtr == 0) {
            return null;
        }
        // The null Java argument makes the lookup go by pointer alone, since this static method
        // has no wrapper yet.
        Object obj = PopupStyleModuleJNI.PopupStyle_swigGetDirectorObject(cPtr, null);
        if (obj != null) {
            return (PopupStyle) obj;
        }
        String cname = PopupStyleModuleJNI.PopupStyle_swigGetClassName(cPtr, null);
        try {
            Class<?> swigClass = Class.forName("org.talsario.styles." + cname);
            Class<?>[] param = {Long.TYPE, Boolean.TYPE};
            java.lang.reflect.Constructor<?> ctor = swigClass.getDeclaredConstructor(param);
            Object[] args = {Long.valueOf(cPtr), Boolean.valueOf(owner)};
            return (PopupStyle) ctor.newInstance(args);
        } catch (Exception e) {
            Log.error("Nutiteq SDK: Could not instantiate class: " + cname + " error: " + e.getMessage());
            return null;
        }
    }

    /**
     * The color is passed both as a pointer and as an object. A null color goes as pointer 0.
     */
    public PopupStyle(Color color, float anchorPointX, float anchorPointY, boolean flipX, boolean flipY, float fontSize, float maxWidth, int leaderMargin, boolean visible) {
        this(PopupStyleModuleJNI.new_PopupStyle(Color.getCPtr(color), color, anchorPointX, anchorPointY, flipX, flipY, fontSize, maxWidth, leaderMargin, visible), true);
    }

    @Override
    public String swigGetClassName() {
        return PopupStyleModuleJNI.PopupStyle_swigGetClassName(this.swigCPtr, this);
    }

    @Override
    public Object swigGetDirectorObject() {
        return PopupStyleModuleJNI.PopupStyle_swigGetDirectorObject(this.swigCPtr, this);
    }
}
