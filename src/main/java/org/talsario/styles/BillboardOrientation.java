/*
 * Three billboard orientations, each carrying an integer code for native calls: swigValue reads a
 * constant's code, and swigToEnum maps a code back.
 */
package org.talsario.styles;

public enum BillboardOrientation {
  BILLBOARD_ORIENTATION_FACE_CAMERA,
  BILLBOARD_ORIENTATION_FACE_CAMERA_GROUND,
  BILLBOARD_ORIENTATION_GROUND;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * If a code equals its ordinal, the array index finds it at once; otherwise a linear scan runs.
   * All three constants use the no-argument constructor, so codes are 0, 1, 2, and a code such as
   * 3 or -1 throws IllegalArgumentException.
   */
  public static BillboardOrientation swigToEnum(int swigValue) {
    BillboardOrientation[] swigValues = BillboardOrientation.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (BillboardOrientation swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + BillboardOrientation.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private BillboardOrientation() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private BillboardOrientation(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private BillboardOrientation(BillboardOrientation swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Holds the counter outside the enum because Java bars enum constructors from reading the enum's
   * own non-constant static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
