package org.valtetor.common;

import java.util.Arrays;

/**
 * Thrown for a point outside the extent that the data covers.
 */
public class OutOfExtentException extends Exception {

    public OutOfExtentException(double[] point, Extent extent) {
        super("Point " + Arrays.toString(point) + " is outside the extent " + extent + ".");
    }
}
