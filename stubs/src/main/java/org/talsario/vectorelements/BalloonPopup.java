/* Stand-in for the map renderer (native map SDK): a vector element holding what the app sets. */
package org.talsario.vectorelements;

import org.talsario.core.MapPos;
import org.talsario.geometry.Geometry;
import org.talsario.geometry.PointGeometry;
import org.talsario.styles.BalloonPopupStyle;

public class BalloonPopup extends VectorElement {
    private final PointGeometry geometry;
    private final BalloonPopupStyle style;
    private final String title;
    private final String description;

    public BalloonPopup(MapPos pos, BalloonPopupStyle style, String title, String description) {
        this.geometry = new PointGeometry(pos);
        this.style = style;
        this.title = title;
        this.description = description;
    }

    @Override
    public Geometry getGeometry() {
        return geometry;
    }
}
