/* Stand-in for the map renderer (native map SDK): a vector element holding what the app sets. */
package org.talsario.vectorelements;

import org.talsario.core.MapPos;
import org.talsario.geometry.Geometry;
import org.talsario.geometry.PointGeometry;
import org.talsario.styles.MarkerStyle;

public class Marker extends VectorElement {
    private volatile PointGeometry geometry;
    private volatile MarkerStyle style;

    public Marker(MapPos pos, MarkerStyle style) {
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

    public MarkerStyle getStyle() {
        return style;
    }

    public void setStyle(MarkerStyle style) {
        this.style = style;
    }
}
