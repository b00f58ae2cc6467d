/* Stand-in for the map renderer (native map SDK): a data source holding what the app gives it. */
package org.talsario.datasources;

import org.talsario.core.MapTile;

public class HTTPTileDataSource extends TileDataSource {
    private final String baseURL;

    public HTTPTileDataSource(int minZoom, int maxZoom, String baseURL) {
        super(minZoom, maxZoom);
        this.baseURL = baseURL;
    }

    /** The base URL with {x}, {y}, {z} and {zoom} replaced by the tile's values, where present. */
    protected String buildTileUrl(MapTile tile) {
        return baseURL.replace("{x}", String.valueOf(tile.getX())).replace("{y}", String.valueOf(tile.getY()))
                .replace("{zoom}", String.valueOf(tile.getZoom())).replace("{z}", String.valueOf(tile.getZoom()));
    }
}
