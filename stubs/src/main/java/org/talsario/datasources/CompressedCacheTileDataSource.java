/* Stand-in for the map renderer (native map SDK): a data source holding what the app gives it. */
package org.talsario.datasources;

public class CompressedCacheTileDataSource extends CacheTileDataSource {

    public CompressedCacheTileDataSource(TileDataSource dataSource) {
        super(dataSource);
    }
}
