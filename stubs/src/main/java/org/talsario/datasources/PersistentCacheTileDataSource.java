/* Stand-in for the map renderer (native map SDK): a data source holding what the app gives it. */
package org.talsario.datasources;

public class PersistentCacheTileDataSource extends CacheTileDataSource {
    private final String databasePath;

    public PersistentCacheTileDataSource(TileDataSource dataSource, String databasePath) {
        super(dataSource);
        this.databasePath = databasePath;
    }
}
