/* Stand-in for the map renderer (native map SDK): a plain Java value class. */
package org.talsario.core;

/**
 * A position on the map view in pixels, y downward.
 */
public class ScreenPos {
    private final float x;
    private final float y;

    public ScreenPos(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
