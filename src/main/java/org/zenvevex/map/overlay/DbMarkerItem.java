/*
 * Marker item that tags its marker's metadata with a class label and stores an integer data id
 * there as a string, read back as an int.
 */
package org.zenvevex.map.overlay;

import org.talsario.core.MapPos;
import org.talsario.styles.MarkerStyle;
import org.talsario.vectorelements.Marker;

public class DbMarkerItem extends MarkerItem {

    public DbMarkerItem(int tripId, MapPos pos, MarkerStyle markerStyle) {
        super(pos, markerStyle);
        setMetaData("__class_name", "OverlayItemDb");
        setDataId(tripId);
    }

    public DbMarkerItem(Marker marker) {
        super(marker);
    }

    /**
     * Yields 0 when the stored data_id text does not parse as an int.
     */
    public int getDataId() {
        return getMetaInt("data_id");
    }

    public void setDataId(int id) {
        setMetaData("data_id", id);
    }
}
