/* Stand-in for the map renderer (native map SDK): a plain Java value class. */
package org.talsario.core;

/**
 * A tile of the map's tile pyramid, rows counted from the top.
 */
public class MapTile {
    private final int x;
    private final int y;
    private final int zoom;

    public MapTile(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZoom() {
        return zoom;
    }
}
