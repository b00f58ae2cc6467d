/* Stand-in for the map renderer (native map SDK): a plain Java value class. */
package org.talsario.core;

public class MapEnvelope {
    private final MapBounds bounds;

    public MapEnvelope(MapBounds bounds) {
        this.bounds = bounds;
    }

    public MapBounds getBounds() {
        return bounds;
    }
}
