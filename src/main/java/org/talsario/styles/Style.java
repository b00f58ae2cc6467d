/*
 * Base Java handle for native styles. It keeps the native pointer and an ownership flag that
 * subclasses share, and frees the native object on delete or finalization only when it owns it.
 * Equality and hashing compare native pointers, so two wrappers of one native style are equal.
 * getColor reads the style's color into a new Color wrapper.
 */
package org.talsario.styles;

import org.talsario.graphics.Color;
import org.talsario.utils.Log;

public class Style {
    /**
     * Protected so that subclass delete methods can clear it before their own native free, which
     * stops a second free here.
     */
    protected boolean swigCMemOwn;
    private long swigCPtr;

    public Style(long cPtr, boolean cMemoryOwn) {
        this.swigCMemOwn = cMemoryOwn;
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(Style obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                StyleModuleJNI.delete_Style(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
    }

    public static Style swigCreatePolymorphicInstance(long cPtr, boolean owner) {
        if (cPtr == 0) {
            return null;
        }
        Object obj = StyleModuleJNI.Style_swigGetDirectorObject(cPtr, null);
        if (obj != null) {
            return (Style) obj;
        }
        String cname = StyleModuleJNI.Style_swigGetClassName(cPtr, null);
        try {
            Class<?> swigClass = Class.forName("org.talsario.styles." + cname);
            Class<?>[] param = {Long.TYPE, Boolean.TYPE};
            java.lang.reflect.Constructor<?> ctor = swigClass.getDeclaredConstructor(param);
            Object[] args = {Long.valueOf(cPtr), Boolean.valueOf(owner)};
            return (Style) ctor.newInstance(args);
        } catch (Exception e) {
            Log.error("Nutiteq SDK: Could not instantiate class: " + cname + " error: " + e.getMessage());
            return null;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Style) {
            return ((Style) obj).swigCPtr == this.swigCPtr;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Keeps the low 32 bits of the pointer. For example, pointer 0x100000010 gives 16. Equal
        // pointers always give equal hashes, which keeps this consistent with equals.
        return (int) this.swigCPtr;
    }

    public Color getColor() {
        // Java owns the returned Color, so deleting it frees that native color.
        return new Color(StyleModuleJNI.Style_getColor(this.swigCPtr, this), true);
    }

    public String swigGetClassName() {
        return StyleModuleJNI.Style_swigGetClassName(this.swigCPtr, this);
    }

    public Object swigGetDirectorObject() {
        return StyleModuleJNI.Style_swigGetDirectorObject(this.swigCPtr, this);
    }
}
