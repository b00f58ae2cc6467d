/* Stand-in for the map renderer (native map SDK): a plain Java value class. */
package org.talsario.core;

public class ScreenBounds {
    private final ScreenPos min;
    private final ScreenPos max;

    public ScreenBounds(ScreenPos min, ScreenPos max) {
        this.min = min;
        this.max = max;
    }

    public ScreenPos getMin() {
        return min;
    }

    public ScreenPos getMax() {
        return max;
    }
}
