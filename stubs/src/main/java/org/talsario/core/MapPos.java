/* Stand-in for the map renderer (native map SDK): a plain Java value class. */
package org.talsario.core;

/**
 * A position in map units (projected metres, or degrees for WGS84 values).
 */
public class MapPos {
    private final double x;
    private final double y;

    public MapPos(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /** Planar distance in the units of the position. */
    public double distanceFromPoint(MapPos pos) {
        return Math.hypot(pos.x - x, pos.y - y);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MapPos)) {
            return false;
        }
        MapPos p = (MapPos) o;
        return p.x == x && p.y == y;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }

    @Override
    public String toString() {
        return "MapPos [x=" + x + ", y=" + y + "]";
    }
}
