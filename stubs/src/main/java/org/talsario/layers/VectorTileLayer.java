/* Stand-in for the map renderer (native map SDK): a layer holding what the app sets. */
package org.talsario.layers;

import org.talsario.datasources.TileDataSource;
import org.talsario.vectortiles.MBVectorTileDecoder;

public class VectorTileLayer extends TileLayer {
    private final MBVectorTileDecoder decoder;
    private VectorTileLabelOrder labelOrder;

    public VectorTileLayer(TileDataSource dataSource, MBVectorTileDecoder decoder) {
        super(dataSource);
        this.decoder = decoder;
    }

    public void setLabelOrder(VectorTileLabelOrder labelOrder) {
        this.labelOrder = labelOrder;
    }
}
