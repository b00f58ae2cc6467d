/*
 * Read-only Java view of a native billboard style, reached through a held address; each getter
 * asks BillboardStyleModuleJNI for anchor, overlap, offset, priority and DPI settings. delete
 * frees the native object once, and only when this wrapper owns it, then delegates to Style.
 * swigCreatePolymorphicInstance turns a native address into the most specific Java class in this
 * package.
 */
package org.talsario.styles;

import java.lang.reflect.Constructor;

import org.talsario.utils.Log;

public class BillboardStyle extends Style {
  /**
   * Address passed to every native getter here; zero after delete.
   */
  private long swigCPtr;
  
  public BillboardStyle(long cPtr, boolean cMemoryOwn) {
    super(cPtr, cMemoryOwn);
    swigCPtr = cPtr;
  }
  
  public static long getCPtr(BillboardStyle obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * Clearing ownership before the native delete keeps a second call, from a caller or from
   * finalize, from freeing the object again.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        BillboardStyleModuleJNI.delete_BillboardStyle(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * Zero gives null; an object from the director lookup is reused; otherwise the native class name
   * is prefixed with this package, and that class's (long, boolean) constructor is called
   * reflectively. Any failure, including a result that is not a BillboardStyle, is logged and
   * yields null.
   */
  public static BillboardStyle swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
    if (cPtr == 0) {
      return null;
    }
    else {
      BillboardStyle ret = (BillboardStyle)BillboardStyleModuleJNI.BillboardStyle_swigGetDirectorObject(cPtr, null);
      if (ret != null)
        return ret;
      String name = BillboardStyleModuleJNI.BillboardStyle_swigGetClassName(cPtr, null);
      try {
        Constructor<?> con = Class.forName("org.talsario.styles." + name).getDeclaredConstructor(new Class[] {long.class, boolean.class});
        ret = (BillboardStyle)con.newInstance(new Object[] {cPtr, cMemoryOwn });
      } 
      catch (Exception e) {
        Log.error("Nutiteq SDK: Could not instantiate class: " + name + " error: " + e.getMessage());    
        ret = null;
      }
      return ret;
    }
  }

  public float getAttachAnchorPointX() {
    return BillboardStyleModuleJNI.BillboardStyle_getAttachAnchorPointX(swigCPtr, this);
  }

  public float getAttachAnchorPointY() {
    return BillboardStyleModuleJNI.BillboardStyle_getAttachAnchorPointY(swigCPtr, this);
  }

  public boolean isCausesOverlap() {
    return BillboardStyleModuleJNI.BillboardStyle_isCausesOverlap(swigCPtr, this);
  }

  public boolean isHideIfOverlapped() {
    return BillboardStyleModuleJNI.BillboardStyle_isHideIfOverlapped(swigCPtr, this);
  }

  public float getHorizontalOffset() {
    return BillboardStyleModuleJNI.BillboardStyle_getHorizontalOffset(swigCPtr, this);
  }

  public float getVerticalOffset() {
    return BillboardStyleModuleJNI.BillboardStyle_getVerticalOffset(swigCPtr, this);
  }

  public int getPlacementPriority() {
    return BillboardStyleModuleJNI.BillboardStyle_getPlacementPriority(swigCPtr, this);
  }

  public boolean isScaleWithDPI() {
    return BillboardStyleModuleJNI.BillboardStyle_isScaleWithDPI(swigCPtr, this);
  }

  public String swigGetClassName() {
    return BillboardStyleModuleJNI.BillboardStyle_swigGetClassName(swigCPtr, this);
  }

  public Object swigGetDirectorObject() {
    return BillboardStyleModuleJNI.BillboardStyle_swigGetDirectorObject(swigCPtr, this);
  }

}
