/*
 * Holds a Java handle to a native polygon style built from a fill color, a bitmap and a line
 * style. The constructor sends each argument's native pointer, with the Java object beside it, to
 * the native constructor, and Java owns the result. The getters ask the native side for its bitmap
 * or line style and wrap the returned pointer in an owning object, or give null for pointer 0.
 * delete frees an owned native style and then lets Style drop its copy of the pointer.
 */
package org.talsario.styles;

import org.talsario.graphics.Bitmap;
import org.talsario.graphics.Color;
import org.talsario.utils.Log;

public class PolygonStyle extends Style {
    private long swigCPtr;

    public PolygonStyle(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(PolygonStyle obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    @Override
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            // The ownership flag is shared with Style and is cleared first, so Style.delete will
            // not free the same native object again.
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                PolygonStyleModuleJNI.delete_PolygonStyle(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
        super.delete();
    }

    /**
     * A 0 pointer gives null. Otherwise an existing Java object is reused. Failing that, the class
     * the native side names is loaded from this package through its (long, boolean) constructor;
     * for example, "PolygonStyle" gives org.talsario.styles.PolygonStyle. Any failure, including a
     * wrong cast, is logged and gives null.
     */
    public static PolygonStyle swigCreatePolymorphicInstance(long cPtr, boolean owner) {
        if (cPtr == 0) {
            return null;
        }
        Object obj = PolygonStyleModuleJNI.PolygonStyle_swigGetDirectorObject(cPtr, null);
        if (obj != null) {
            return (PolygonStyle) obj;
        }
        String cname = PolygonStyleModuleJNI.PolygonStyle_swigGetClassName(cPtr, null);
        try {
            Class<?> swigClass = Class.forName("org.talsario.styles." + cname);
            Class<?>[] param = {Long.TYPE, Boolean.TYPE};
            java.lang.reflect.Constructor<?> ctor = swigClass.getDeclaredConstructor(param);
            Object[] args = {Long.valueOf(cPtr), Boolean.valueOf(owner)};
            return (PolygonStyle) ctor.newInstance(args);
        } catch (Exception e) {
            Log.error("Nutiteq SDK: Could not instantiate class: " + cname + " error: " + e.getMessage());
            return null;
        }
    }

    /**
     * A null color, bitmap or line style reaches the native side as pointer 0, because getCPtr
     * maps null to 0.
     */
    public PolygonStyle(Color color, Bitmap bitmap, LineStyle lineStyle) {
        this(PolygonStyleModuleJNI.new_PolygonStyle(Color.getCPtr(color), color, Bitmap.getCPtr(bitmap), bitmap, LineStyle.getCPtr(lineStyle), lineStyle), true);
    }

    public Bitmap getBitmap() {
        long cPtr = PolygonStyleModuleJNI.PolygonStyle_getBitmap(this.swigCPtr, this);
        if (cPtr == 0) {
            return null;
        }
        // The returned Bitmap is marked as owner, so deleting it frees the native bitmap this
        // pointer refers to.
        return new Bitmap(cPtr, true);
    }

    public LineStyle getLineStyle() {
        long cPtr = PolygonStyleModuleJNI.PolygonStyle_getLineStyle(this.swigCPtr, this);
        if (cPtr == 0) {
            return null;
        }
        // Uses the polymorphic factory, so the wrapper can be the LineStyle subclass the native
        // side names rather than a plain LineStyle.
        return LineStyle.swigCreatePolymorphicInstance(cPtr, true);
    }

    @Override
    public String swigGetClassName() {
        return PolygonStyleModuleJNI.PolygonStyle_swigGetClassName(this.swigCPtr, this);
    }

    @Override
    public Object swigGetDirectorObject() {
        return PolygonStyleModuleJNI.PolygonStyle_swigGetDirectorObject(this.swigCPtr, this);
    }
}
