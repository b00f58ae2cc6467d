/* Stand-in for the map renderer (native map SDK). */
package org.talsario.geometry;

import java.util.ArrayList;
import java.util.List;

import org.talsario.core.MapPos;
import org.talsario.wrappedcommons.MapPosVector;
import org.talsario.wrappedcommons.MapPosVectorVector;

/** The outer ring; holes are taken but not drawn. */
public class PolygonGeometry extends Geometry {
    private final List<MapPos> poses = new ArrayList<>();

    public PolygonGeometry(MapPosVector poses) {
        for (int i = 0; i < poses.size(); i++) {
            this.poses.add(poses.get(i));
        }
    }

    public PolygonGeometry(MapPosVector poses, MapPosVectorVector holes) {
        this(poses);
    }

    @Override
    public List<MapPos> getPosList() {
        return poses;
    }
}
