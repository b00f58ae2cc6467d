/* Stand-in for the map renderer (native map SDK): a vector element holding what the app sets. */
package org.talsario.vectorelements;

import org.talsario.geometry.Geometry;
import org.talsario.geometry.LineGeometry;
import org.talsario.styles.LineStyle;
import org.talsario.wrappedcommons.MapPosVector;

public class Line extends VectorElement {
    private final LineGeometry geometry;
    private final LineStyle style;

    public Line(MapPosVector poses, LineStyle style) {
        this(new LineGeometry(poses), style);
    }

    public Line(LineGeometry geometry, LineStyle style) {
        this.geometry = geometry;
        this.style = style;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    /** The positions in the order given. */
    public MapPosVector getPoses() {
        MapPosVector poses = new MapPosVector();
        geometry.getPosList().forEach(poses::add);
        return poses;
    }

    public LineStyle getStyle() {
        return style;
    }
}
