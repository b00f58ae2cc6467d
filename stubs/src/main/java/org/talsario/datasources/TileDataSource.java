/* Stand-in for the map renderer (native map SDK): a data source holding what the app gives it. */
package org.talsario.datasources;

import org.talsario.core.MapTile;
import org.talsario.core.TileData;

/**
 * A source of map tiles. The stand-in draws no tiles, so it never asks for them itself.
 */
public class TileDataSource {
    private final int minZoom;
    private final int maxZoom;

    public TileDataSource(int minZoom, int maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    /** null: no tile here. */
    public TileData loadTile(MapTile tile) {
        return null;
    }

    public int getMinZoom() {
        return minZoom;
    }

    public int getMaxZoom() {
        return maxZoom;
    }
}
