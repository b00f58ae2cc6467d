/* Stand-in for the map renderer (native map SDK): a vector element holding what the app sets. */
package org.talsario.vectorelements;

import org.talsario.core.MapPos;
import org.talsario.geometry.Geometry;
import org.talsario.geometry.PointGeometry;
import org.talsario.styles.PointStyle;

public class Point extends VectorElement {
    private volatile PointGeometry geometry;
    private volatile PointStyle style;

    public Point(MapPos pos, PointStyle style) {
        this.geometry = new PointGeometry(pos);
        this.style = style;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }

    public void setPos(MapPos pos) {
        geometry = new PointGeometry(pos);
    }

    public PointStyle getStyle() {
        return style;
    }

    public void setStyle(PointStyle style) {
        this.style = style;
    }
}
