/*
 * Wraps a native builder for 3D polygon styles in a Java handle. The (long, boolean) constructor
 * stores the native pointer and whether Java owns it, and the no-argument constructor asks the
 * native side for a new builder that Java owns. buildStyle passes the builder's pointer to the
 * native side and wraps the style it returns. Every call forwards swigCPtr, so after delete, which
 * frees an owned native builder once and zeroes the pointer, calls pass pointer 0.
 */
package org.talsario.styles;

import org.talsario.utils.Log;

public class Polygon3DStyleBuilder extends StyleBuilder {
    /**
     * Holds the same value as the pointer kept by StyleBuilder, so this class can pass it to its
     * own native functions.
     */
    private long swigCPtr;

    public Polygon3DStyleBuilder(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(Polygon3DStyleBuilder obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    @Override
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            // Frees only when this wrapper owns the native object. Clearing swigCMemOwn before the
            // free means the inherited delete, which reads the same flag, will not free it a
            // second time.
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                Polygon3DStyleBuilderModuleJNI.delete_Polygon3DStyleBuilder(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
        super.delete();
    }

    public static Polygon3DStyleBuilder swigCreatePolymorphicInstance(long cPtr, boolean owner) {
        if (cPtr == 0) {
            return null;
        }
        Object obj = Polygon3DStyleBuilderModuleJNI.Polygon3DStyleBuilder_swigGetDirectorObject(cPtr, null);
        if (obj != null) {
            return (Polygon3DStyleBuilder) obj;
        }
        String cname = Polygon3DStyleBuilderModuleJNI.Polygon3DStyleBuilder_swigGetClassName(cPtr, null);
        try {
            Class<?> swigClass = Class.forName("org.talsario.styles." + cname);
            Class<?>[] param = {Long.TYPE, Boolean.TYPE};
            java.lang.reflect.Constructor<?> ctor = swigClass.getDeclaredConstructor(param);
            Object[] args = {Long.valueOf(cPtr), Boolean.valueOf(owner)};
            return (Polygon3DStyleBuilder) ctor.newInstance(args);
        } catch (Exception e) {
            Log.error("Nutiteq SDK: Could not instantiate class: " + cname + " error: " + e.getMessage());
            return null;
        }
    }

    public Polygon3DStyleBuilder() {
        this(Polygon3DStyleBuilderModuleJNI.new_Polygon3DStyleBuilder(), true);
    }

    public Polygon3DStyle buildStyle() {
        // The returned style is owned by Java, so deleting the wrapper frees that native style.
        long cPtr = Polygon3DStyleBuilderModuleJNI.Polygon3DStyleBuilder_buildStyle(this.swigCPtr, this);
        if (cPtr == 0) {
            return null;
        }
        return Polygon3DStyle.swigCreatePolymorphicInstance(cPtr, true);
    }

    @Override
    public String swigGetClassName() {
        return Polygon3DStyleBuilderModuleJNI.Polygon3DStyleBuilder_swigGetClassName(this.swigCPtr, this);
    }

    @Override
    public Object swigGetDirectorObject() {
        return Polygon3DStyleBuilderModuleJNI.Polygon3DStyleBuilder_swigGetDirectorObject(this.swigCPtr, this);
    }
}
