/* Stand-in for the map renderer (native map SDK): a vector element holding what the app sets. */
package org.talsario.vectorelements;

import java.util.HashMap;
import java.util.Map;

import org.talsario.geometry.Geometry;

public abstract class VectorElement {
    private final Map<String, String> metaData = new HashMap<>();
    private boolean visible = true;

    public abstract Geometry getGeometry();

    /** Empty when the key was never set. */
    public String getMetaDataElement(String key) {
        synchronized (metaData) {
            String value = metaData.get(key);
            return value == null ? "" : value;
        }
    }

    public void setMetaDataElement(String key, String value) {
        synchronized (metaData) {
            metaData.put(key, value);
        }
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
