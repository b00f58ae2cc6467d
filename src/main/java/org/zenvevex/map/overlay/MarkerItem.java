/*
 * Thin wrapper around a map library Marker that exposes its position and stores any value as
 * string metadata, reading it back as an int. It also converts the style bitmap to an Android
 * Bitmap. All state lives in the wrapped marker, so two wrappers of one Marker see the same data.
 */
package org.zenvevex.map.overlay;

import android.graphics.Bitmap;

import org.talsario.core.MapPos;
import org.talsario.styles.MarkerStyle;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Marker;

public class MarkerItem {

    private Marker marker;

    public MarkerItem(MapPos pos, MarkerStyle markerStyle) {
        this(new Marker(pos, markerStyle));
    }

    public MarkerItem(Marker marker) {
        this.marker = marker;
    }

    public MapPos getPos() {
        return marker.getGeometry().getCenterPos();

    }

    public void setPos(MapPos mapPos) {
        marker.setPos(mapPos);
    }

    public <T> void setMetaData(String key, T value) {
        // String.valueOf turns 42 into "42" and a null value into "null".
        marker.setMetaDataElement(key, String.valueOf(value));
    }

    public int getMetaInt(String key) {
        String metaDataElement = marker.getMetaDataElement(key);
        try {
            // Unparseable text such as "null" or "4.5" prints a stack trace and gives 0.
            return Integer.parseInt(metaDataElement);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public Marker getMarker() {
        return marker;
    }

    public Bitmap getBitmap() {
        return BitmapUtils.createAndroidBitmapFromBitmap(marker.getStyle().getBitmap());
    }
}
