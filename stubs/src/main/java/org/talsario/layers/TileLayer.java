/* Stand-in for the map renderer (native map SDK): a layer holding what the app sets. */
package org.talsario.layers;

import org.talsario.datasources.TileDataSource;

public class TileLayer extends Layer {
    private final TileDataSource dataSource;
    private long tileCacheCapacity;

    public TileLayer(TileDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public TileDataSource getDataSource() {
        return dataSource;
    }

    public void setTileCacheCapacity(long capacity) {
        this.tileCacheCapacity = capacity;
    }

    /** The stand-in keeps no tiles. */
    public void clearTileCaches(boolean all) {
    }
}
