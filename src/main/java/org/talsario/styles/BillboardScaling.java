/*
 * Three billboard scaling modes, each with an integer code: swigValue reads the code, and
 * swigToEnum converts a code back to its constant.
 */
package org.talsario.styles;

public enum BillboardScaling {
  BILLBOARD_SCALING_WORLD_SIZE,
  BILLBOARD_SCALING_SCREEN_SIZE,
  BILLBOARD_SCALING_CONST_SCREEN_SIZE;

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Codes here are 0, 1, 2 in declaration order, so the index check matches directly; an unmatched
   * code, for example 5, falls through the scan and throws.
   */
  public static BillboardScaling swigToEnum(int swigValue) {
    BillboardScaling[] swigValues = BillboardScaling.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (BillboardScaling swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + BillboardScaling.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private BillboardScaling() {
    this.swigValue = SwigNext.next++;
  }

  /**
   * Sets an explicit code and moves the shared counter past it, so a later constant without a code
   * would continue at that code plus 1.
   */
  @SuppressWarnings("unused")
  private BillboardScaling(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private BillboardScaling(BillboardScaling swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
