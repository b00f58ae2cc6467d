/*
 * Wraps a native builder that collects a color and a line style and turns them into a native
 * polygon style. A caller sets fields through setColor, inherited from StyleBuilder, and through
 * setLineStyle here, then calls buildStyle. buildStyle returns a new owning PolygonStyle wrapper,
 * or null when the native side returns pointer 0. Each call forwards swigCPtr, so a builder used
 * after delete passes pointer 0 to the native side.
 */
package org.talsario.styles;

import org.talsario.utils.Log;

public class PolygonStyleBuilder extends StyleBuilder {
    private long swigCPtr;

    public PolygonStyleBuilder(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(PolygonStyleBuilder obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    @Override
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            // Ownership is cleared before freeing, so the inherited StyleBuilder.delete, which
            // checks the same flag, does not free again.
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                PolygonStyleBuilderModuleJNI.delete_PolygonStyleBuilder(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
        super.delete();
    }

    public static PolygonStyleBuilder swigCreatePolymorphicInstance(long cPtr, boolean owner) {
        if (cPtr == 0) {
            return null;
        }
        Object obj = PolygonStyleBuilderModuleJNI.PolygonStyleBuilder_swigGetDirectorObject(cPtr, null);
        if (obj != null) {
            return (PolygonStyleBuilder) obj;
        }
        String cname = PolygonStyleBuilderModuleJNI.PolygonStyleBuilder_swigGetClassName(cPtr, null);
        try {
            Class<?> swigClass = Class.forName("org.talsario.styles." + cname);
            Class<?>[] param = {Long.TYPE, Boolean.TYPE};
            java.lang.reflect.Constructor<?> ctor = swigClass.getDeclaredConstructor(param);
            Object[] args = {Long.valueOf(cPtr), Boolean.valueOf(owner)};
            return (PolygonStyleBuilder) ctor.newInstance(args);
        } catch (Exception e) {
            Log.error("Nutiteq SDK: Could not instantiate class: " + cname + " error: " + e.getMessage());
            return null;
        }
    }

    public PolygonStyleBuilder() {
        this(PolygonStyleBuilderModuleJNI.new_PolygonStyleBuilder(), true);
    }

    public LineStyle getLineStyle() {
        long cPtr = PolygonStyleBuilderModuleJNI.PolygonStyleBuilder_getLineStyle(this.swigCPtr, this);
        if (cPtr == 0) {
            return null;
        }
        // Each call gives an owning wrapper around the returned pointer, or the Java object the
        // native side already ties to it.
        return LineStyle.swigCreatePolymorphicInstance(cPtr, true);
    }

    public void setLineStyle(LineStyle lineStyle) {
        // The LineStyle object travels beside its pointer in the native call. A null line style is
        // sent as pointer 0.
        PolygonStyleBuilderModuleJNI.PolygonStyleBuilder_setLineStyle(this.swigCPtr, this, LineStyle.getCPtr(lineStyle), lineStyle);
    }

    public PolygonStyle buildStyle() {
        long cPtr = PolygonStyleBuilderModuleJNI.PolygonStyleBuilder_buildStyle(this.swigCPtr, this);
        if (cPtr == 0) {
            return null;
        }
        // The built style is owned by Java, so its native memory is freed when the returned
        // wrapper is deleted or finalized.
        return PolygonStyle.swigCreatePolymorphicInstance(cPtr, true);
    }

    @Override
    public String swigGetClassName() {
        return PolygonStyleBuilderModuleJNI.PolygonStyleBuilder_swigGetClassName(this.swigCPtr, this);
    }

    @Override
    public Object swigGetDirectorObject() {
        return PolygonStyleBuilderModuleJNI.PolygonStyleBuilder_swigGetDirectorObject(this.swigCPtr, this);
    }
}
