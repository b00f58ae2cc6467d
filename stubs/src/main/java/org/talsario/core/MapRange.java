/* Stand-in for the map renderer (native map SDK): a plain Java value class. */
package org.talsario.core;

public class MapRange {
    private final float min;
    private final float max;

    public MapRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
