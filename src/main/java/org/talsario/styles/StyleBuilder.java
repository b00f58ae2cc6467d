/*
 * Base Java handle for native style builders. It holds the native pointer and an ownership flag
 * shared with subclasses, and frees the native builder on delete or finalization only when it is
 * owned. setColor and getColor move a color between Java and the builder, and the subclasses shown
 * add their own fields and a buildStyle step. Equality and hashing follow the native pointer, so
 * wrappers of one native builder compare equal.
 */
package org.talsario.styles;

import org.talsario.graphics.Color;
import org.talsario.utils.Log;

public class StyleBuilder {
    protected boolean swigCMemOwn;
    private long swigCPtr;

    public StyleBuilder(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(StyleBuilder obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    /**
     * Being synchronized stops a caller and the finalizer from both seeing a non-zero pointer and
     * freeing twice.
     */
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                StyleBuilderModuleJNI.delete_StyleBuilder(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    /**
     * Gives null for pointer 0. Otherwise it returns an existing Java object when the native side
     * has one, or else an instance of the class the native side names. Failures inside the try are
     * logged and give null.
     */
    public static StyleBuilder swigCreatePolymorphicInstance(long cPtr, boolean owner) {
        if (cPtr == 0) {
            return null;
        }
        Object obj = StyleBuilderModuleJNI.StyleBuilder_swigGetDirectorObject(cPtr, null);
        if (obj != null) {
            return (StyleBuilder) obj;
        }
        String cname = StyleBuilderModuleJNI.StyleBuilder_swigGetClassName(cPtr, null);
        try {
            Class<?> swigClass = Class.forName("org.talsario.styles." + cname);
            Class<?>[] param = {Long.TYPE, Boolean.TYPE};
            java.lang.reflect.Constructor<?> ctor = swigClass.getDeclaredConstructor(param);
            Object[] args = {Long.valueOf(cPtr), Boolean.valueOf(owner)};
            return (StyleBuilder) ctor.newInstance(args);
        } catch (Exception e) {
            Log.error("Nutiteq SDK: Could not instantiate class: " + cname + " error: " + e.getMessage());
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StyleBuilder) {
            return ((StyleBuilder) obj).swigCPtr == this.swigCPtr;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (int) this.swigCPtr;
    }

    public Color getColor() {
        return new Color(StyleBuilderModuleJNI.StyleBuilder_getColor(this.swigCPtr, this), true);
    }

    public void setColor(Color color) {
        // A null color is sent as pointer 0.
        StyleBuilderModuleJNI.StyleBuilder_setColor(this.swigCPtr, this, Color.getCPtr(color), color);
    }

    public String swigGetClassName() {
        return StyleBuilderModuleJNI.StyleBuilder_swigGetClassName(this.swigCPtr, this);
    }

    public Object swigGetDirectorObject() {
        return StyleBuilderModuleJNI.StyleBuilder_swigGetDirectorObject(this.swigCPtr, this);
    }
}
