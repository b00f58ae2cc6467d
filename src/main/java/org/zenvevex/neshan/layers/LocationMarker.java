/*
 * Draws the current-position marker and, when accuracy is poor enough for the zoom, an accuracy
 * circle into a vector layer whose data source must be a LocalVectorDataSource. Callers push state
 * through update, setZoom or setBearing, which may store a value and then call refresh. refresh
 * rebuilds the layer when the position moved or the zoom settled on a new near-whole level;
 * otherwise it only restyles the existing marker. lastPosition and lastZoom record the state of
 * the last rebuild, and the Point object is reused across rebuilds.
 */
package org.zenvevex.neshan.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.zenvevex.neshan.karaj.R;
import org.talsario.core.MapPos;
import org.talsario.datasources.LocalVectorDataSource;
import org.talsario.layers.VectorLayer;
import org.talsario.styles.PointStyle;
import org.talsario.styles.PointStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Point;
import org.talsario.vectorelements.Polygon;

public class LocationMarker {

    private final Context context;
    private final VectorLayer layer;
    private Point marker;
    private MapPos position = new MapPos(0, 0);
    private MapPos lastPosition = new MapPos(0, 0);
    private boolean visible = false;
    private float bearing = 0;
    private float accuracy = 0;
    private float zoom = 0;
    /**
     * Starts at -1 so the first near-whole zoom always counts as a change and forces a rebuild.
     */
    private float lastZoom = -1;

    public LocationMarker(Context context, VectorLayer layer) {
        this.layer = layer;
        this.context = context;
    }

    public synchronized void refresh() {
        // Skips the initial (0,0) position before any update, but also any position whose
        // coordinates sum to zero, such as (5,-5).
        if (position.getX() + position.getY() == 0) return;
        final LocalVectorDataSource dataSource = (LocalVectorDataSource) layer.getDataSource();
        // A zoom counts only near a whole level: 15.05 gives a remainder of 0.05 and rebuilds if
        // it differs from lastZoom, while 15.5 gives 0.5 and does not.
        if (((zoom % 1 < 0.1f) && lastZoom != zoom) || (position.getX() != lastPosition.getX() || position.getY() != lastPosition.getY())) {
            lastPosition = new MapPos(position.getX(), position.getY());
            lastZoom = zoom;
            // Clearing drops the old circle and marker together, so both are re-added below in a
            // fixed order: circle first, marker second.
            dataSource.removeAll();
            addAccuracyCircle(dataSource);
            addMarker(dataSource);
        } else {
            // Bearing or accuracy changes alone take this path; the accuracy circle stays as it
            // was drawn at the last rebuild.
            updateMarker(dataSource);
        }
    }

    /**
     * Adds a circle showing the accuracy area when the accuracy reaches the minimum for the current zoom.
     */
    private void addAccuracyCircle(LocalVectorDataSource dataSource) {
        // Zooms outside 11 to 18 keep this 0 threshold, so any non-negative accuracy draws the
        // circle; Math.round maps 15.4 to 15, giving 30.
        int minAccuracyToShowCircle = 0;
        switch (Math.round(zoom)) {
            case 18:
                minAccuracyToShowCircle = 10;
                break;
            case 17:
                minAccuracyToShowCircle = 15;
                break;
            case 16:
                minAccuracyToShowCircle = 20;
                break;
            case 15:
                minAccuracyToShowCircle = 30;
                break;
            case 14:
                minAccuracyToShowCircle = 50;
                break;
            case 13:
                minAccuracyToShowCircle = 80;
                break;
            case 12:
                minAccuracyToShowCircle = 120;
                break;
            case 11:
                minAccuracyToShowCircle = 170;
                break;
        }
        // Example: at zoom 16 an accuracy of 25 meets the threshold of 20 and the circle is drawn,
        // while an accuracy of 15 does not.
        if (accuracy >= minAccuracyToShowCircle) {
            Polygon gpsAccuracyCircle = org.zenvevex.neshan.util.MapLayers.createPolygon(0x99FF7BAC, 0.6f, org.zenvevex.neshan.util.MapLayers.bufferToPositions(position, accuracy));
            dataSource.add(gpsAccuracyCircle);
            // Visibility is applied after adding, so a hidden marker also hides its circle.
            gpsAccuracyCircle.setVisible(visible);
        }
    }

    /**
     * Builds the marker style for the current accuracy and bearing.
     */
    private PointStyle createStyle() {
        final PointStyleBuilder builder = new PointStyleBuilder();
        builder.setSize(25f);
        int nodrawable = R.drawable.marker04;
        // Buckets by accuracy: below 10 uses marker01, below 25 marker02, below 35 marker03,
        // anything else marker04; an accuracy of 30 picks marker03.
        if (accuracy < 10) {
            nodrawable = R.drawable.marker01;
        } else if (accuracy < 25) {
            nodrawable = R.drawable.marker02;
        } else if (accuracy < 35) {
            nodrawable = R.drawable.marker03;
        }

        // The resource is decoded again on every call, including the plain restyles from
        // updateMarker.
        final Bitmap b = BitmapFactory.decodeResource(context.getResources(), nodrawable);
        final Bitmap rotatedBmp = org.zenvevex.neshan.util.BitmapUtils2.rotate(b, bearing);
        builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(rotatedBmp));
        return builder.buildStyle();
    }

    private void addMarker(LocalVectorDataSource dataSource) {
        final PointStyle markerStyle = createStyle();
        if (marker == null) {
            marker = new Point(position, markerStyle);
        } else {
            marker.setStyle(markerStyle);
            marker.setPos(position);
        }
        // Re-added even when the Point is reused, because refresh has just emptied the data
        // source.
        dataSource.add(marker);
        marker.setVisible(visible);
    }

    private void updateMarker(LocalVectorDataSource dataSource) {
        final PointStyle markerStyle = createStyle();
        // Creates and adds the marker only if none exists yet; an existing marker is already in
        // the data source and is just updated in place.
        if (marker == null) {
            marker = new Point(position, markerStyle);
            dataSource.add(marker);
        } else {
            marker.setStyle(markerStyle);
            marker.setPos(position);
        }
        marker.setVisible(visible);
    }

    public void setBearing(float bearing) {
        // Changes of 3 degrees or less are ignored: going from 10 to 12 keeps 10, while going to
        // 14 stores it and refreshes.
        if (Math.abs(this.bearing - bearing) > 3) {
            this.bearing = bearing;
            refresh();
        }
    }

    public synchronized void setZoom(float zoom) {
        // Fractional zooms are ignored here, so 14.5 is dropped and 15.0 is stored; the same test
        // is repeated in refresh.
        if (this.zoom != zoom && (zoom % 1 < 0.1f)) {
            this.zoom = zoom;
            refresh();
        }
    }

    /**
     * Stores all four values unconditionally, including a fractional zoom, and always calls
     * refresh.
     */
    public synchronized void update(MapPos position, float accuracy, float zoom, boolean visible) {
        this.position = position;
        this.accuracy = accuracy;
        this.zoom = zoom;
        this.visible = visible;
        refresh();
    }
}
