/* Stand-in for the map renderer (native map SDK): a vector element holding what the app sets. */
package org.talsario.vectorelements;

import org.talsario.geometry.Geometry;
import org.talsario.geometry.PolygonGeometry;
import org.talsario.styles.PolygonStyle;
import org.talsario.wrappedcommons.MapPosVector;
import org.talsario.wrappedcommons.MapPosVectorVector;

public class Polygon extends VectorElement {
    private final PolygonGeometry geometry;
    private final PolygonStyle style;

    public Polygon(MapPosVector poses, PolygonStyle style) {
        this(new PolygonGeometry(poses), style);
    }

    public Polygon(MapPosVector poses, MapPosVectorVector holes, PolygonStyle style) {
        this(new PolygonGeometry(poses, holes), style);
    }

    public Polygon(PolygonGeometry geometry, PolygonStyle style) {
        this.geometry = geometry;
        this.style = style;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    public PolygonStyle getStyle() {
        return style;
    }
}
