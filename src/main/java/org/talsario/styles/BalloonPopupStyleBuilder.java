/*
 * Wraps a native balloon-popup style builder held by address and forwards each getter and setter
 * to BalloonPopupStyleBuilderModuleJNI, passing that address and this wrapper. A caller creates
 * one with the no-argument constructor, sets colours, side images, margins, fonts, wrap flags,
 * stroke and triangle sizes, then calls buildStyle to get a BalloonPopupStyle wrapper around the
 * native result. The address is handed to the PopupStyleBuilder superclass too, and delete frees
 * the native object at most once, and only when this wrapper owns it, before delegating upward.
 * swigCreatePolymorphicInstance turns a bare native address into the matching Java class.
 */
package org.talsario.styles;

import java.lang.reflect.Constructor;

import org.talsario.graphics.Bitmap;
import org.talsario.graphics.Color;
import org.talsario.utils.Log;

public class BalloonPopupStyleBuilder extends PopupStyleBuilder {
  /**
   * Native address used as the first argument of every JNI call in this class; delete resets it to
   * 0.
   */
  private long swigCPtr;
  
  /**
   * cMemoryOwn goes to the superclass, and delete later reads the inherited swigCMemOwn flag to
   * decide whether this wrapper frees the native builder.
   */
  public BalloonPopupStyleBuilder(long cPtr, boolean cMemoryOwn) {
    super(cPtr, cMemoryOwn);
    swigCPtr = cPtr;
  }
  
  /**
   * A null wrapper yields address 0, so callers can pass a missing builder to native code as zero.
   */
  public static long getCPtr(BalloonPopupStyleBuilder obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  /**
   * Frees an owned native builder when the collector reclaims the wrapper; after an explicit
   * delete, swigCPtr is already 0, so this class frees nothing more.
   */
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized so a finalizer thread and a caller cannot both see a nonzero address and free it
   * twice. Clearing swigCMemOwn before the native delete and zeroing swigCPtr make later calls
   * skip the free, while super.delete still runs every time. A non-owning wrapper only drops the
   * address.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        BalloonPopupStyleBuilderModuleJNI.delete_BalloonPopupStyleBuilder(swigCPtr);
      }
      swigCPtr = 0;
    }
    super.delete();
  }

  /**
   * Address 0 gives null; an object found by the director lookup is returned as is; otherwise the
   * native class name selects a class in this package, built through its (long, boolean)
   * constructor with the same address and ownership flag.
   */
  public static BalloonPopupStyleBuilder swigCreatePolymorphicInstance(long cPtr, boolean cMemoryOwn) {
    if (cPtr == 0) {
      return null;
    }
    else {
      // null is passed as the Java owner because no wrapper for this address exists yet.
      BalloonPopupStyleBuilder ret = (BalloonPopupStyleBuilder)BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_swigGetDirectorObject(cPtr, null);
      if (ret != null)
        return ret;
      // The native side reports its runtime class name. For example, "BalloonPopupStyleBuilder"
      // resolves to org.talsario.styles.BalloonPopupStyleBuilder.
      String name = BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_swigGetClassName(cPtr, null);
      // Any failure here is logged and turns into a null result instead of an exception: an
      // unknown name, a missing constructor, or a class that is not a BalloonPopupStyleBuilder (a
      // ClassCastException).
      try {
        Constructor<?> con = Class.forName("org.talsario.styles." + name).getDeclaredConstructor(new Class[] {long.class, boolean.class});
        ret = (BalloonPopupStyleBuilder)con.newInstance(new Object[] {cPtr, cMemoryOwn });
      } 
      catch (Exception e) {
        Log.error("Nutiteq SDK: Could not instantiate class: " + name + " error: " + e.getMessage());    
        ret = null;
      }
      return ret;
    }
  }

  /**
   * Allocates a new native builder and takes ownership, so delete or finalization frees it.
   */
  public BalloonPopupStyleBuilder() {
    this(BalloonPopupStyleBuilderModuleJNI.new_BalloonPopupStyleBuilder(), true);
  }

  public int getCornerRadius() {
    return BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getCornerRadius(swigCPtr, this);
  }

  public void setCornerRadius(int radius) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setCornerRadius(swigCPtr, this, radius);
  }

  /**
   * The Color wrapper is created with ownership true, so each call returns a separate wrapper that
   * owns the native value this getter returns.
   */
  public Color getLeftColor() {
    return new Color(BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getLeftColor(swigCPtr, this), true);
  }

  /**
   * Both the native address from Color.getCPtr and the wrapper itself are handed to the native
   * call.
   */
  public void setLeftColor(Color color) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setLeftColor(swigCPtr, this, Color.getCPtr(color), color);
  }

  /**
   * A zero address means no image is set and maps to null; otherwise the Bitmap wrapper takes
   * ownership.
   */
  public Bitmap getLeftImage() {
    long cPtr = BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getLeftImage(swigCPtr, this);
    return (cPtr == 0) ? null : new Bitmap(cPtr, true);
  }

  public void setLeftImage(Bitmap image) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setLeftImage(swigCPtr, this, Bitmap.getCPtr(image), image);
  }

  /**
   * Unlike the colour and image getters, the margins wrapper is created with ownership false.
   */
  public BalloonPopupMargins getLeftMargins() {
    return new BalloonPopupMargins(BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getLeftMargins(swigCPtr, this), false);
  }

  public void setLeftMargins(BalloonPopupMargins margins) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setLeftMargins(swigCPtr, this, BalloonPopupMargins.getCPtr(margins), margins);
  }

  public Color getRightColor() {
    return new Color(BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getRightColor(swigCPtr, this), true);
  }

  public void setRightColor(Color color) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setRightColor(swigCPtr, this, Color.getCPtr(color), color);
  }

  /**
   * Same mapping as getLeftImage: a zero address gives null and any other address gives an owning
   * Bitmap.
   */
  public Bitmap getRightImage() {
    long cPtr = BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getRightImage(swigCPtr, this);
    return (cPtr == 0) ? null : new Bitmap(cPtr, true);
  }

  public void setRightImage(Bitmap image) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setRightImage(swigCPtr, this, Bitmap.getCPtr(image), image);
  }

  /**
   * Created without ownership, like the other margins getters.
   */
  public BalloonPopupMargins getRightMargins() {
    return new BalloonPopupMargins(BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getRightMargins(swigCPtr, this), false);
  }

  public void setRightMargins(BalloonPopupMargins margins) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setRightMargins(swigCPtr, this, BalloonPopupMargins.getCPtr(margins), margins);
  }

  public Color getTitleColor() {
    return new Color(BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getTitleColor(swigCPtr, this), true);
  }

  public void setTitleColor(Color color) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setTitleColor(swigCPtr, this, Color.getCPtr(color), color);
  }

  public String getTitleFontName() {
    return BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getTitleFontName(swigCPtr, this);
  }

  public void setTitleFontName(String name) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setTitleFontName(swigCPtr, this, name);
  }

  /**
   * The size goes to native code as a plain int; no range check happens on the Java side, so zero
   * or negative values pass through unchanged.
   */
  public int getTitleFontSize() {
    return BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getTitleFontSize(swigCPtr, this);
  }

  public void setTitleFontSize(int size) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setTitleFontSize(swigCPtr, this, size);
  }

  public BalloonPopupMargins getTitleMargins() {
    return new BalloonPopupMargins(BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getTitleMargins(swigCPtr, this), false);
  }

  public void setTitleMargins(BalloonPopupMargins margins) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setTitleMargins(swigCPtr, this, BalloonPopupMargins.getCPtr(margins), margins);
  }

  /**
   * Read directly from the native builder on each call; no value is cached in Java.
   */
  public boolean isTitleWrap() {
    return BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_isTitleWrap(swigCPtr, this);
  }

  public void setTitleWrap(boolean wrap) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setTitleWrap(swigCPtr, this, wrap);
  }

  public Color getDescriptionColor() {
    return new Color(BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getDescriptionColor(swigCPtr, this), true);
  }

  public void setDescriptionColor(Color color) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setDescriptionColor(swigCPtr, this, Color.getCPtr(color), color);
  }

  public String getDescriptionFontName() {
    return BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getDescriptionFontName(swigCPtr, this);
  }

  public void setDescriptionFontName(String name) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setDescriptionFontName(swigCPtr, this, name);
  }

  public int getDescriptionFontSize() {
    return BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getDescriptionFontSize(swigCPtr, this);
  }

  public void setDescriptionFontSize(int size) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setDescriptionFontSize(swigCPtr, this, size);
  }

  /**
   * Also created with ownership false, like the title and side margins.
   */
  public BalloonPopupMargins getDescriptionMargins() {
    return new BalloonPopupMargins(BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getDescriptionMargins(swigCPtr, this), false);
  }

  public void setDescriptionMargins(BalloonPopupMargins margins) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setDescriptionMargins(swigCPtr, this, BalloonPopupMargins.getCPtr(margins), margins);
  }

  public boolean isDescriptionWrap() {
    return BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_isDescriptionWrap(swigCPtr, this);
  }

  public void setDescriptionWrap(boolean wrap) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setDescriptionWrap(swigCPtr, this, wrap);
  }

  public Color getStrokeColor() {
    return new Color(BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getStrokeColor(swigCPtr, this), true);
  }

  public void setStrokeColor(Color color) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setStrokeColor(swigCPtr, this, Color.getCPtr(color), color);
  }

  public int getStrokeWidth() {
    return BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getStrokeWidth(swigCPtr, this);
  }

  /**
   * Widths and heights here, like the stroke width, pass to native code unchecked.
   */
  public void setStrokeWidth(int width) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setStrokeWidth(swigCPtr, this, width);
  }

  public int getTriangleWidth() {
    return BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getTriangleWidth(swigCPtr, this);
  }

  public void setTriangleWidth(int width) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setTriangleWidth(swigCPtr, this, width);
  }

  public int getTriangleHeight() {
    return BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_getTriangleHeight(swigCPtr, this);
  }

  public void setTriangleHeight(int height) {
    BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_setTriangleHeight(swigCPtr, this, height);
  }

  /**
   * Address 0 from the native build yields null; otherwise the result is resolved through
   * BalloonPopupStyle.swigCreatePolymorphicInstance with ownership true, so the returned wrapper
   * may be a subclass and owns the built native style.
   */
  public BalloonPopupStyle buildStyle() {
    long cPtr = BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_buildStyle(swigCPtr, this);
    return (cPtr == 0) ? null : BalloonPopupStyle.swigCreatePolymorphicInstance(cPtr, true);
  }

  /**
   * Asks native code for its runtime class name, the same lookup swigCreatePolymorphicInstance
   * makes with a null owner.
   */
  public String swigGetClassName() {
    return BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_swigGetClassName(swigCPtr, this);
  }

  public Object swigGetDirectorObject() {
    return BalloonPopupStyleBuilderModuleJNI.BalloonPopupStyleBuilder_swigGetDirectorObject(swigCPtr, this);
  }

}
