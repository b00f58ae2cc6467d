/*
 * Local vector data source with synchronized wrappers that add, fetch, count and remove markers,
 * either as raw vector elements or through MarkerItem wrappers. All three add paths end in the
 * superclass add. Position-based reads index into the list returned by getAll, so positions follow
 * that list's order.
 */
package org.zenvevex.map.overlay;

import android.view.MotionEvent;

import org.zenvevex.map.android.view.MapView;
import org.talsario.datasources.LocalSpatialIndexType;
import org.talsario.datasources.LocalVectorDataSource;
import org.talsario.projections.Projection;
import org.talsario.vectorelements.Marker;
import org.talsario.vectorelements.VectorElement;

public class MarkerDataSource extends LocalVectorDataSource {

    public MarkerDataSource(Projection projection) {
        super(projection);
    }

    public MarkerDataSource(Projection projection, LocalSpatialIndexType spatialIndexType) {
        super(projection, spatialIndexType);
    }

    @Override
    public synchronized void add(VectorElement dataSource) {
        addElement(dataSource, true);
    }

    public synchronized void addItem(MarkerItem markerItem) {
        addElement(markerItem.getMarker(), true);
    }

    public synchronized void addElement(VectorElement e, boolean notify) {
        // Calls super.add explicitly because this class's add is overridden to route here, and
        // calling it would recurse.
        super.add(e);
    }

    public synchronized VectorElement getElement(int position) {
        return getAll().get(position);
    }

    /**
     * Builds a new wrapper on each call around the same Marker; the cast fails if the element at
     * that position is not a Marker.
     */
    public MarkerItem getItem(int position) {
        return new MarkerItem((Marker) getElement(position));
    }

    public synchronized void notifyChanged() {
        notifyElementsChanged();
    }


    public synchronized int getCount() {
        return (int) (super.getAll()).size();
    }

    public synchronized void removeElement(VectorElement id) {
        remove(id);
    }

    public synchronized void removeItem(MarkerItem markerItem) {
        remove(markerItem.getMarker());
    }

    public synchronized boolean onTouch(MotionEvent event, MapView mapView) {
        return false;
    }
}
