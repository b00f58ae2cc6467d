/* Stand-in for the map renderer (native map SDK): a data source holding the vector elements the app adds. */
package org.talsario.datasources;

import java.util.ArrayList;
import java.util.List;

import org.talsario.core.MapBounds;
import org.talsario.core.MapPos;
import org.talsario.projections.Projection;
import org.talsario.vectorelements.VectorElement;
import org.talsario.wrappedcommons.VectorElementVector;

/**
 * Elements in the order added (later ones are drawn and hit on top).
 */
public class LocalVectorDataSource {
    private final Projection projection;
    private final List<VectorElement> elements = new ArrayList<>();

    public LocalVectorDataSource(Projection projection) {
        this(projection, LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_NULL);
    }

    public LocalVectorDataSource(Projection projection, LocalSpatialIndexType spatialIndexType) {
        this.projection = projection;
    }

    public void add(VectorElement element) {
        synchronized (elements) {
            elements.add(element);
        }
    }

    public void addAll(VectorElementVector elements) {
        synchronized (this.elements) {
            for (int i = 0; i < elements.size(); i++) {
                this.elements.add(elements.get(i));
            }
        }
    }

    public boolean remove(VectorElement element) {
        synchronized (elements) {
            return elements.remove(element);
        }
    }

    public void removeAll() {
        synchronized (elements) {
            elements.clear();
        }
    }

    public VectorElementVector getAll() {
        VectorElementVector all = new VectorElementVector();
        synchronized (elements) {
            elements.forEach(all::add);
        }
        return all;
    }

    /** Union of the elements' bounds; for no elements min is (+inf, +inf) and max (-inf, -inf). */
    public MapBounds getDataExtent() {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        synchronized (elements) {
            for (VectorElement element : elements) {
                MapBounds b = element.getGeometry().getBounds();
                minX = Math.min(minX, b.getMin().getX());
                minY = Math.min(minY, b.getMin().getY());
                maxX = Math.max(maxX, b.getMax().getX());
                maxY = Math.max(maxY, b.getMax().getY());
            }
        }
        return new MapBounds(new MapPos(minX, minY), new MapPos(maxX, maxY));
    }

    /** The stand-in reads elements when it needs them, so there is nothing to refresh. */
    public void notifyElementsChanged() {
    }

    public void delete() {
        removeAll();
    }
}
