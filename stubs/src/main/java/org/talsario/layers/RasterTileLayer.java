/* Stand-in for the map renderer (native map SDK): a layer holding what the app sets. */
package org.talsario.layers;

import org.talsario.datasources.TileDataSource;

public class RasterTileLayer extends TileLayer {

    public RasterTileLayer(TileDataSource dataSource) {
        super(dataSource);
    }
}
