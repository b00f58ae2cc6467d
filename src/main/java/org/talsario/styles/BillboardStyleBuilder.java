/*
 * Wraps a native builder of billboard style settings held by address: setters and getters forward
 * anchor point, overlap, offset, placement priority and DPI scaling values through
 * BillboardStyleBuilderModuleJNI. The address is shared with the StyleBuilder superclass. delete
 * frees the native object once, when owned, and then delegates upward.
 * swigCreatePolymorphicInstance resolves a bare native address to the Java class named by native
 * code. No build method appears here, so values set here reach a style only through native code or
 * subclasses.
 */
package org.talsario.styles;

import java.lang.reflect.Constructor;

import org.talsario.utils.Log;

public class BillboardStyleBuilder extends StyleBuilder {
  /**
   * Native builder address used by every call in this class; delete sets it to 0.
   */
  private long swigCPtr;
  
  /**
   * The ownership flag is forwarded to StyleBuilder, and delete reads it back through the
   * inherited swigCMemOwn.
   */
  public BillboardStyleBuilder(long cPtr, boolean cMemoryOwn) {
    super(cPtr, cMemoryOwn);
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(BillboardStyleBuilder obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized, with ownership cleared before the native free, so concurrent or repeated calls
   * free the native builder at most once; super.delete runs regardless.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        BillboardStyleBuilderModuleJNI.delete_BillboardStyleBuilder(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * The order is null for address 0, then any director object, then reflective construction from
   * the native class name. A failed or mistyped construction is logged and returns null, so
   * callers must check the result.
   */
  public static BillboardStyleBuilder swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
    if (cPtr == 0) {
      return null;
    }
    else {
      BillboardStyleBuilder ret = (BillboardStyleBuilder)BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_swigGetDirectorObject(cPtr, null);
      if (ret != null)
        return ret;
      String name = BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_swigGetClassName(cPtr, null);
      try {
        // The named class must be in org.talsario.styles and declare a (long, boolean) constructor.
        Constructor<?> con = Class.forName("org.talsario.styles." + name).getDeclaredConstructor(new Class[] {long.class, boolean.class});
        ret = (BillboardStyleBuilder)con.newInstance(new Object[] {cPtr, cMemoryOwn });
      } 
      catch (Exception e) {
        Log.error("Nutiteq SDK: Could not instantiate class: " + name + " error: " + e.getMessage());    
        ret = null;
      }
      return ret;
    }
  }

  public float getAttachAnchorPointX() {
    return BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_getAttachAnchorPointX(swigCPtr, this);
  }

  public void setAttachAnchorPointX(float x) {
    BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_setAttachAnchorPointX(swigCPtr, this, x);
  }

  public float getAttachAnchorPointY() {
    return BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_getAttachAnchorPointY(swigCPtr, this);
  }

  public void setAttachAnchorPointY(float y) {
    BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_setAttachAnchorPointY(swigCPtr, this, y);
  }

  /**
   * Sets both coordinates in one native call rather than through the two single-axis setters.
   */
  public void setAttachAnchorPoint(float x, float y) {
    BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_setAttachAnchorPoint(swigCPtr, this, x, y);
  }

  public boolean isCausesOverlap() {
    return BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_isCausesOverlap(swigCPtr, this);
  }

  /**
   * The flag goes to native code unchanged; how it interacts with setHideIfOverlapped is decided
   * there.
   */
  public void setCausesOverlap(boolean causesOverlap) {
    BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_setCausesOverlap(swigCPtr, this, causesOverlap);
  }

  public boolean isHideIfOverlapped() {
    return BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_isHideIfOverlapped(swigCPtr, this);
  }

  public void setHideIfOverlapped(boolean hideIfOverlapped) {
    BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_setHideIfOverlapped(swigCPtr, this, hideIfOverlapped);
  }

  public float getHorizontalOffset() {
    return BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_getHorizontalOffset(swigCPtr, this);
  }

  /**
   * Offsets are floats forwarded unchecked, so negative values reach native code as given.
   */
  public void setHorizontalOffset(float offset) {
    BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_setHorizontalOffset(swigCPtr, this, offset);
  }

  public float getVerticalOffset() {
    return BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_getVerticalOffset(swigCPtr, this);
  }

  public void setVerticalOffset(float offset) {
    BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_setVerticalOffset(swigCPtr, this, offset);
  }

  public int getPlacementPriority() {
    return BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_getPlacementPriority(swigCPtr, this);
  }

  /**
   * Any int is accepted here; no range or ordering check happens on the Java side.
   */
  public void setPlacementPriority(int placementPriority) {
    BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_setPlacementPriority(swigCPtr, this, placementPriority);
  }

  public boolean isScaleWithDPI() {
    return BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_isScaleWithDPI(swigCPtr, this);
  }

  /**
   * Stored natively and read back by isScaleWithDPI through the same address.
   */
  public void setScaleWithDPI(boolean scaleWithDPI) {
    BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_setScaleWithDPI(swigCPtr, this, scaleWithDPI);
  }

  /**
   * Returns the native runtime class name, which swigCreatePolymorphicInstance uses to pick the
   * Java class.
   */
  public String swigGetClassName() {
    return BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_swigGetClassName(swigCPtr, this);
  }

  public Object swigGetDirectorObject() {
    return BillboardStyleBuilderModuleJNI.BillboardStyleBuilder_swigGetDirectorObject(swigCPtr, this);
  }

}
