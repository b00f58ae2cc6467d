package org.valtetor.common;

/**
 * The area a set of geographic data covers.
 */
public interface Extent {

    boolean contains(double lat, double lon);
}
