/* Stand-in for the map renderer (native map SDK). */
package org.talsario.geometry;

import java.util.ArrayList;
import java.util.List;

import org.talsario.core.MapPos;
import org.talsario.wrappedcommons.MapPosVector;

/** The outer ring; holes are not used. */
public class PolygonGeometry extends Geometry {
    private final List<MapPos> poses = new ArrayList<>();

    public PolygonGeometry(MapPosVector poses) {
        for (int i = 0; i < poses.size(); i++) {
            this.poses.add(poses.get(i));
        }
    }

    @Override
    public List<MapPos> getPosList() {
        return poses;
    }
}
