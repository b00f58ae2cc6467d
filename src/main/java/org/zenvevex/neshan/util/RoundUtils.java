/*
 * Rounds a value to scale decimal places, half up via Math.round; a negative scale throws.
 */
package org.zenvevex.neshan.util;

public class RoundUtils {

  public static double roundTo(double value, int scale) {
    if (scale < 0) {
      throw new IllegalArgumentException();
    }
    double tmp = (long) Math.pow(10, scale);
    return Math.round(value * tmp) / tmp;
  }
}
