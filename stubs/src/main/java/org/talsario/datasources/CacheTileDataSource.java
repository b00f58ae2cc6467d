/* Stand-in for the map renderer (native map SDK): a data source holding what the app gives it. */
package org.talsario.datasources;

/**
 * A cache in front of another source; the stand-in keeps no tiles, only the capacity it is given.
 */
public class CacheTileDataSource extends TileDataSource {
    private final TileDataSource dataSource;
    private long capacity;

    public CacheTileDataSource(TileDataSource dataSource) {
        super(dataSource.getMinZoom(), dataSource.getMaxZoom());
        this.dataSource = dataSource;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }
}
