/* Stand-in for the map renderer (native map SDK): a layer holding what the app sets. */
package org.talsario.layers;

import org.talsario.core.MapRange;

public class Layer {
    private volatile boolean visible = true;
    private volatile MapRange visibleZoomRange = new MapRange(0, Float.POSITIVE_INFINITY);

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public MapRange getVisibleZoomRange() {
        return visibleZoomRange;
    }

    /** Shown from min up to, not including, max. */
    public void setVisibleZoomRange(MapRange range) {
        this.visibleZoomRange = range;
    }

    /** The stand-in reads its data when it needs it, so there is nothing to reload. */
    public void refresh() {
    }

    public void delete() {
    }
}
