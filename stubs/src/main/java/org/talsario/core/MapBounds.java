/* Stand-in for the map renderer (native map SDK): a plain Java value class. */
package org.talsario.core;

public class MapBounds {
    private final MapPos min;
    private final MapPos max;

    public MapBounds(MapPos min, MapPos max) {
        this.min = min;
        this.max = max;
    }

    public MapPos getMin() {
        return min;
    }

    public MapPos getMax() {
        return max;
    }

    /** Inclusive on both edges. */
    public boolean contains(MapPos pos) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX()
                && pos.getY() >= min.getY() && pos.getY() <= max.getY();
    }

    @Override
    public String toString() {
        return "MapBounds [min=" + min + ", max=" + max + "]";
    }
}
