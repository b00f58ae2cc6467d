/* Stand-in for the map renderer's view library: a position in projected map units. */
package org.zenvevex.map.geometry;

import org.talsario.core.MapPos;

public class MapPoint extends MapPos {

    public MapPoint(double x, double y) {
        super(x, y);
    }
}
