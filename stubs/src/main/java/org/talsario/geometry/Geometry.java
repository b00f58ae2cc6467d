/* Stand-in for the map renderer (native map SDK): base of its geometries. */
package org.talsario.geometry;

import java.util.List;

import org.talsario.core.MapBounds;
import org.talsario.core.MapPos;

public abstract class Geometry {

    /** The vertices (one for a point), in the order given. */
    public abstract List<MapPos> getPosList();

    public MapBounds getBounds() {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (MapPos p : getPosList()) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        return new MapBounds(new MapPos(minX, minY), new MapPos(maxX, maxY));
    }

    /** Centre of the bounds; for a point its position. */
    public MapPos getCenterPos() {
        MapBounds b = getBounds();
        return new MapPos((b.getMin().getX() + b.getMax().getX()) / 2, (b.getMin().getY() + b.getMax().getY()) / 2);
    }
}
