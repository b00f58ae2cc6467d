/*
 * Wraps a native builder for popup styles, on top of the billboard style builder. The no-argument
 * constructor creates a native builder that Java owns. buildStyle asks that builder for a style
 * and wraps it through PopupStyle's factory, so the wrapper's class follows the name the native
 * side reports. delete frees the native builder if it is owned, then lets the base classes drop
 * their copies of the pointer.
 */
package org.talsario.styles;

import org.talsario.utils.Log;

public class PopupStyleBuilder extends BillboardStyleBuilder {
    private long swigCPtr;

    public PopupStyleBuilder(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(PopupStyleBuilder obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    @Override
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            if (this.swigCMemOwn) {
                // Clearing ownership before the free keeps the base delete methods, which share
                // this flag, from freeing the builder again.
                this.swigCMemOwn = false;
                PopupStyleBuilderModuleJNI.delete_PopupStyleBuilder(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
        super.delete();
    }

    public static PopupStyleBuilder swigCreatePolymorphicInstance(long cPtr, boolean owner) {
        if (cPtr == 0) {
            return null;
        }
        Object obj = PopupStyleBuilderModuleJNI.PopupStyleBuilder_swigGetDirectorObject(cPtr, null);
        if (obj != null) {
            return (PopupStyleBuilder) obj;
        }
        String cname = PopupStyleBuilderModuleJNI.PopupStyleBuilder_swigGetClassName(cPtr, null);
        try {
            // The native name comes without a package and is joined to this one. For example,
            // "PopupStyleBuilder" gives org.talsario.styles.PopupStyleBuilder. The class found
            // must declare a (long, boolean) constructor, or the lookup fails and null is
            // returned.
            Class<?> swigClass = Class.forName("org.talsario.styles." + cname);
            Class<?>[] param = {Long.TYPE, Boolean.TYPE};
            java.lang.reflect.Constructor<?> ctor = swigClass.getDeclaredConstructor(param);
            Object[] args = {Long.valueOf(cPtr), Boolean.valueOf(owner)};
            return (PopupStyleBuilder) ctor.newInstance(args);
        } catch (Exception e) {
            Log.error("Nutiteq SDK: Could not instantiate class: " + cname + " error: " + e.getMessage());
            return null;
        }
    }

    public PopupStyleBuilder() {
        this(PopupStyleBuilderModuleJNI.new_PopupStyleBuilder(), true);
    }

    public PopupStyle buildStyle() {
        long cPtr = PopupStyleBuilderModuleJNI.PopupStyleBuilder_buildStyle(this.swigCPtr, this);
        if (cPtr == 0) {
            return null;
        }
        return PopupStyle.swigCreatePolymorphicInstance(cPtr, true);
    }

    @Override
    public String swigGetClassName() {
        return PopupStyleBuilderModuleJNI.PopupStyleBuilder_swigGetClassName(this.swigCPtr, this);
    }

    @Override
    public Object swigGetDirectorObject() {
        return PopupStyleBuilderModuleJNI.PopupStyleBuilder_swigGetDirectorObject(this.swigCPtr, this);
    }
}
