/*
 * Holds a Java handle to a native text style that extends the label style with font, text and
 * stroke settings. The long constructor passes every argument to the native constructor, turning
 * colors into pointers and the two enums into their numeric swigValue, and Java owns the result.
 * Getters read values back from the native style: the color getters return new owning Color
 * wrappers, and the others return plain values. delete frees the native style once, and then the
 * base classes clear their pointers.
 */
package org.talsario.styles;

import org.talsario.graphics.Color;
import org.talsario.utils.Log;

public class TextStyle extends LabelStyle {
    private long swigCPtr;

    public TextStyle(long cPtr, boolean cMemoryOwn) {
        super(cPtr, cMemoryOwn);
        this.swigCPtr = cPtr;
    }

    public static long getCPtr(TextStyle obj) {
        return obj == null ? 0 : obj.swigCPtr;
    }

    @Override
    protected void finalize() {
        delete();
    }

    @Override
    public synchronized void delete() {
        if (this.swigCPtr != 0) {
            // The flag is shared down to Style, so clearing it here keeps LabelStyle and the other
            // base deletes from freeing the same object.
            if (this.swigCMemOwn) {
                this.swigCMemOwn = false;
                TextStyleModuleJNI.delete_TextStyle(this.swigCPtr);
            }
            this.swigCPtr = 0;
        }
        super.delete();
    }

    public static TextStyle swigCreatePolymorphicInstance(long cPtr, boolean owner) {
        if (cPtr == 0) {
            return null;
        }
        // When the native side already ties a Java object to this pointer, that object is returned
        // and owner is not used.
        Object obj = TextStyleModuleJNI.TextStyle_swigGetDirectorObject(cPtr, null);
        if (obj != null) {
            return (TextStyle) obj;
        }
        String cname = TextStyleModuleJNI.TextStyle_swigGetClassName(cPtr, null);
        try {
            Class<?> swigClass = Class.forName("org.talsario.styles." + cname);
            Class<?>[] param = {Long.TYPE, Boolean.TYPE};
            java.lang.reflect.Constructor<?> ctor = swigClass.getDeclaredConstructor(param);
            Object[] args = {Long.valueOf(cPtr), Boolean.valueOf(owner)};
            return (TextStyle) ctor.newInstance(args);
        } catch (Exception e) {
            Log.error("Nutiteq SDK: Could not instantiate class: " + cname + " error: " + e.getMessage());
            return null;
        }
    }

    /**
     * orientation and scaling must not be null, because swigValue() is called on them before the
     * native call. A null color or stroke is sent as pointer 0.
     */
    public TextStyle(Color color, float anchorPointX, float anchorPointY, boolean flipX, boolean flipY, float sizeX, float sizeY, int numDrawOrders, boolean visible, float dx, float dy, boolean rotation, BillboardOrientation orientation, BillboardScaling scaling, String font, String text, int size, Color stroke, float strokeWidth) {
        this(TextStyleModuleJNI.new_TextStyle(Color.getCPtr(color), color, anchorPointX, anchorPointY, flipX, flipY, sizeX, sizeY, numDrawOrders, visible, dx, dy, rotation, orientation.swigValue(), scaling.swigValue(), font, text, size, Color.getCPtr(stroke), stroke, strokeWidth), true);
    }

    public Color getFontColor() {
        // Each call makes a new Color that owns the returned native color, so deleting it frees
        // that color.
        return new Color(TextStyleModuleJNI.TextStyle_getFontColor(this.swigCPtr, this), true);
    }

    public String getFontName() {
        return TextStyleModuleJNI.TextStyle_getFontName(this.swigCPtr, this);
    }

    public String getTextField() {
        return TextStyleModuleJNI.TextStyle_getTextField(this.swigCPtr, this);
    }

    public int getFontSize() {
        return TextStyleModuleJNI.TextStyle_getFontSize(this.swigCPtr, this);
    }

    public Color getStrokeColor() {
        return new Color(TextStyleModuleJNI.TextStyle_getStrokeColor(this.swigCPtr, this), true);
    }

    public float getStrokeWidth() {
        return TextStyleModuleJNI.TextStyle_getStrokeWidth(this.swigCPtr, this);
    }

    @Override
    public String swigGetClassName() {
        return TextStyleModuleJNI.TextStyle_swigGetClassName(this.swigCPtr, this);
    }

    @Override
    public Object swigGetDirectorObject() {
        return TextStyleModuleJNI.TextStyle_swigGetDirectorObject(this.swigCPtr, this);
    }
}
