/*
 * Gives subclasses a marker data source on MapView's shared projection, and each subclass supplies
 * ElementFilter's element check.
 */
package org.zenvevex.neshan.layers;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.ElementFilter;
import org.zenvevex.map.overlay.MarkerDataSource;

public abstract class AbstractMapLayer extends MarkerDataSource implements ElementFilter {

    public AbstractMapLayer() {
        super(MapView.PROJECTION);
    }
}
