/* Stand-in for the map renderer (native map SDK): reads an MBTiles file (SQLite) through Android's SQLite. */
package org.talsario.datasources;

import java.util.HashMap;
import java.util.Map;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.talsario.core.MapTile;
import org.talsario.core.TileData;
import org.talsario.wrappedcommons.UnsignedCharVector;

public class MBTilesTileDataSource extends TileDataSource {
    private final SQLiteDatabase db;

    public MBTilesTileDataSource(String path) {
        super(0, 24);
        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
    }

    /** The metadata table as name to value. */
    public Map<String, String> getMetaData() {
        Map<String, String> metaData = new HashMap<>();
        try (Cursor c = db.rawQuery("SELECT name, value FROM metadata", null)) {
            while (c.moveToNext()) {
                metaData.put(c.getString(0), c.getString(1));
            }
        }
        return metaData;
    }

    /** The stored tile (rows are TMS, counted from the bottom), or null when the file has none. */
    @Override
    public TileData loadTile(MapTile tile) {
        String[] args = {String.valueOf(tile.getZoom()), String.valueOf(tile.getX()),
                String.valueOf((1 << tile.getZoom()) - 1 - tile.getY())};
        try (Cursor c = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?", args)) {
            if (!c.moveToFirst()) {
                return null;
            }
            byte[] bytes = c.getBlob(0);
            UnsignedCharVector data = new UnsignedCharVector(bytes.length);
            for (int i = 0; i < bytes.length; i++) {
                data.set(i, bytes[i]);
            }
            return new TileData(data);
        }
    }
}
