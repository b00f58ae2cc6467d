/* Stand-in for the map renderer (native map SDK). */
package org.talsario.geometry;

import java.util.Collections;
import java.util.List;

import org.talsario.core.MapPos;

public class PointGeometry extends Geometry {
    private final MapPos pos;

    public PointGeometry(MapPos pos) {
        this.pos = pos;
    }

    @Override
    public List<MapPos> getPosList() {
        return Collections.singletonList(pos);
    }

    @Override
    public MapPos getCenterPos() {
        return pos;
    }
}
