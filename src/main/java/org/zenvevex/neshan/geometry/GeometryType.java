/*
 * Kinds of geometry a MapFeature stores as its type.
 */
package org.zenvevex.neshan.geometry;

public enum GeometryType {
    Point,
    Line,
    Polygon,
    Custom,
    Online;
}
