/*
 * Builds map layers and shapes for the map view from layer descriptions. createLayer picks a
 * builder by the item's type; each builder chains a tile source (online API, bundled MBTiles file,
 * or both), usually through a cache, into a raster or styled vector layer, and offline builders
 * first copy the bundled asset into the cache directory with copyAssetIfNeeded. The addLayer,
 * replaceLayers and clearLayers entry points look a description up by key and hand it to
 * applyLayers, which builds one layer per map item and either registers it with the layer registry
 * when the host is MainActivity2 or inserts it straight into the view. Versions of copied assets
 * are recorded in PreferenceStore.
 */
package org.zenvevex.neshan.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Point;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.NeshanConfig;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.ApiTileDataSource;
import org.zenvevex.neshan.map.StyledTileLayer;
import org.zenvevex.neshan.layers.LayerManager;
import org.zenvevex.neshan.model.core.LayerItem;
import org.zenvevex.neshan.model.core.LayerMapItem;
import org.zenvevex.neshan.model.core.MapItem;
import org.zenvevex.neshan.model.core.MapItemStyle;
import org.zenvevex.neshan.tools.ScreenId;
import org.talsario.components.PanningMode;
import org.talsario.core.MapPos;
import org.talsario.core.MapRange;
import org.talsario.core.MapTile;
import org.talsario.core.TileData;
import org.talsario.datasources.BitmapOverlayRasterTileDataSource;
import org.talsario.datasources.CacheTileDataSource;
import org.talsario.datasources.CombinedTileDataSource;
import org.talsario.datasources.CompressedCacheTileDataSource;
import org.talsario.datasources.MBTilesTileDataSource;
import org.talsario.datasources.PersistentCacheTileDataSource;
import org.talsario.geometry.PolygonGeometry;
import org.talsario.graphics.Bitmap;
import org.talsario.graphics.Color;
import org.talsario.layers.Layer;
import org.talsario.layers.RasterTileLayer;
import org.talsario.layers.TileLayer;
import org.talsario.layers.VectorTileLabelOrder;
import org.talsario.styles.LineStyle;
import org.talsario.styles.LineStyleBuilder;
import org.talsario.styles.PolygonStyle;
import org.talsario.styles.PolygonStyleBuilder;
import org.talsario.utils.AssetUtils;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Polygon;
import org.talsario.vectortiles.MBVectorTileDecoder;
import org.talsario.vectortiles.MBVectorTileStyleSet;
import org.talsario.wrappedcommons.MapPosVector;
import org.talsario.wrappedcommons.ScreenPosVector;
import org.talsario.wrappedcommons.UnsignedCharVector;

/**
 * All members are static and the class keeps no state of its own.
 */
public class MapLayers {

    /**
     * Returns the outline of a circle of the given radius around center, built as a JTS point
     * buffer and flattened to its coordinates. Radius is in the same units as the MapPos values.
     * The ring is closed, so the last position repeats the first; a radius of zero or less gives
     * an empty polygon and so an empty array.
     */
    public static MapPos[] bufferToPositions(MapPos center, float radius) {
        GeometryFactory geometryFactory = new GeometryFactory();
        Coordinate centerCoord = new Coordinate(center.getX(), center.getY());
        Point point = geometryFactory.createPoint(centerCoord);
        Geometry geometry = point.buffer(radius);
        return toMapPositions(geometry);
    }

    /**
     * Copies every coordinate of the geometry, in JTS order, into a new MapPos array; parts of a
     * multi-part geometry are concatenated and Z values are dropped. An empty geometry yields an
     * empty array.
     */
    public static MapPos[] toMapPositions(Geometry geometry) {
        List<MapPos> mapPositions = new ArrayList<MapPos>();
        for (Coordinate coordinate : geometry.getCoordinates()) {
            mapPositions.add(new MapPos(coordinate.x, coordinate.y));
        }
        return mapPositions.toArray(new MapPos[mapPositions.size()]);
    }

    /**
     * Same as the three-argument form with an outline width of 1.2.
     */
    public static Polygon createPolygon(int color, MapPos... poses) {
        return createPolygon(color, 1.2f, poses);
    }

    /**
     * Builds a polygon element whose outline and fill both come from one ARGB color with reduced
     * alpha. The positions are added in the given order as the outer ring, and no holes are
     * created.
     */
    public static Polygon createPolygon(int color, float width, MapPos... poses) {

        LineStyleBuilder slb = new LineStyleBuilder();
        // The mask keeps only the top alpha bit, so the outline is either half opaque or fully
        // transparent: 0xFFFF0000 becomes 0x80FF0000, while any alpha below 0x80 becomes 0.
        slb.setColor(new Color(0x80FFFFFF & color));
        slb.setWidth(width);
        LineStyle lineStyle = slb.buildStyle();

        PolygonStyleBuilder psb = new PolygonStyleBuilder();
        psb.setLineStyle(lineStyle);
        // The fill mask keeps only alpha bits 0x30, so an opaque 0xFF00FF00 gives a fill of
        // 0x3000FF00, a faint tint under the outline.
        psb.setColor(new Color(color & 0x30FFFFFF));
        PolygonStyle polygonStyle = psb.buildStyle();

        MapPosVector mapPosVector = new MapPosVector();
        for (int i = 0; i < poses.length; i++)
            mapPosVector.add(poses[i]);

        PolygonGeometry polygonGeometry = new PolygonGeometry(mapPosVector);
        return new Polygon(polygonGeometry, polygonStyle);
    }

    /**
     * Compares with exact double equality and no tolerance, so positions that differ only by
     * rounding error, such as 0.1 + 0.2 against 0.3, count as different. Both arguments must be
     * non-null.
     */
    public static boolean samePosition(MapPos mapPos1, MapPos mapPos2) {

        boolean eqX = mapPos1.getX() == mapPos2.getX();
        boolean eqY = mapPos1.getY() == mapPos2.getY();
        return (eqX && eqY);
    }

    /**
     * Wraps a bitmap in a raster tile layer visible only from zoom1 to zoom2. Both position
     * vectors are passed unchanged to the overlay source, together with the shared
     * MapView.projection.
     */
    public static Layer createBitmapLayer(int zoom1, int zoom2, Bitmap bitmap, MapPosVector mapPosVector, ScreenPosVector screenPosVector) {

        BitmapOverlayRasterTileDataSource dataSource = new BitmapOverlayRasterTileDataSource(zoom1, zoom2, bitmap, MapView.projection, mapPosVector, screenPosVector);
        RasterTileLayer layer = new RasterTileLayer(dataSource);
        // The same zoom pair sets both the source's zoom levels and the layer's visible range.
        layer.setVisibleZoomRange(new MapRange(zoom1, zoom2));
        return layer;
    }

    /**
     * Online raster layer. Tiles are fetched from the item's URL for zooms minZoom to maxZoom and
     * kept in a file cache under the app cache directory, named by the item's database field and
     * capped at 50 MiB (50 * 1024 * 1024 bytes).
     */
    private static Layer createOnlineRasterLayer(Context context, LayerMapItem layerItem) {

        String cacheFile = context.getCacheDir() + "/" + layerItem.database;
        ApiTileDataSource dataSource = new ApiTileDataSource(context, layerItem.minZoom, layerItem.maxZoom, layerItem.url);
        CacheTileDataSource cacheSource = new PersistentCacheTileDataSource(dataSource, cacheFile);
        cacheSource.setCapacity(50 * 1024 * 1024);
        RasterTileLayer layer = new RasterTileLayer(cacheSource);
        layer.setVisibleZoomRange(new MapRange(layerItem.minZoom, layerItem.maxZoom + 1));
        return layer;
    }

    /**
     * Online vector layer decoded with the style asset named by styleName and the item's style
     * parameters. A persistent file cache is used only when the item names a database. Otherwise
     * tiles go to a compressed cache with no file. Either cache is capped at 1 MiB.
     */
    private static Layer createOnlineVectorLayer(Context context, LayerMapItem layerItem) {
        String cacheFilePath = null;
        if (StringUtils.isNotEmpty(layerItem.database))
            cacheFilePath = context.getCacheDir() + "/" + layerItem.database;
        // Anonymous subclass that adjusts each fetched tile before it reaches the cache.
        ApiTileDataSource dataSource = new ApiTileDataSource(context, layerItem.minZoom, layerItem.maxZoom + 1, layerItem.url) {
            @Override
            public TileData loadTile(MapTile mapTile) {
                TileData tileData = super.loadTile(mapTile);
                // A failed or missing tile becomes an empty tile flagged replace-with-parent, so
                // the renderer falls back to the lower-zoom parent tile instead of leaving a hole;
                // returning here skips the max age.
                if (tileData == null) {
                    tileData = new TileData(new UnsignedCharVector());
                    tileData.setReplaceWithParent(true);
                    return tileData;
                }
                // Real tiles get a max age of 120000, so cached copies expire rather than staying
                // valid indefinitely.
                tileData.setMaxAge(120000);
                return tileData;
            }
        };
        CacheTileDataSource cacheTileDataSource;
        if (StringUtils.isNotEmpty(cacheFilePath))
            cacheTileDataSource = new PersistentCacheTileDataSource(dataSource, cacheFilePath);
        else
            cacheTileDataSource = new CompressedCacheTileDataSource(dataSource);

        cacheTileDataSource.setCapacity(1024 * 1024);

        UnsignedCharVector bytes = AssetUtils.loadBytes(layerItem.styleName);
        MBVectorTileStyleSet mbVectorTileStyleSet = new MBVectorTileStyleSet(bytes);
        MBVectorTileDecoder mbVectorTileDecoder = new MBVectorTileDecoder(mbVectorTileStyleSet);

        // Style parameters are optional. Each name/value pair overrides a parameter of the loaded
        // style set, and a later duplicate name overwrites an earlier one.
        if (layerItem.style != null && layerItem.style.size() > 0) {
            for (MapItemStyle style : layerItem.style) {
                mbVectorTileDecoder.setStyleParameter(style.name, style.value);
            }
        }

        StyledTileLayer styledTileLayer = new StyledTileLayer(cacheTileDataSource, mbVectorTileDecoder);
        styledTileLayer.setVisibleZoomRange(new MapRange(layerItem.minZoom, layerItem.maxZoom + 1));
        return styledTileLayer;
    }

    /**
     * Traffic layer. It works like the online vector layer but scrambles the request URL,
     * XOR-decodes the tile bodies and uses a 10 MiB compressed cache with no file. The data source
     * also takes the extra arguments 30 and an API key.
     */
    private static Layer createTrafficVectorLayer(Context context, LayerMapItem layerItem) {
        ApiTileDataSource dataSource = new ApiTileDataSource(context, layerItem.minZoom, layerItem.maxZoom + 1,
                layerItem.url, 30, "YOUR_TILE_API_KEY") {
            // Key applied cyclically to every byte of a fetched tile.
            byte[] key = "YOUR_TRAFFIC_TILE_KEY".getBytes();

            // Tile coordinates are sent in a scrambled form as query parameters
            @Override
            protected String buildTileUrl(MapTile mapTile) {
                // Appends x and y query parameters derived from the tile coordinates. The
                // arithmetic is done in long, because x << zoom would overflow an int at high
                // zooms (at zoom 18 it reaches about 2^36).
                String url = super.buildTileUrl(mapTile);

                long x = mapTile.getX();
                long zoom = mapTile.getZoom();
                long y = mapTile.getY();
                // Worked example for x = 1, y = 2, zoom = 3: shiftedX = 1 << 3 = 8, x = ((2 << 2)
                // + 8) * 3 = 48, y = ((2 << 4) - 8) * 2 = 48.
                long shiftedX = x << zoom;
                return url + "?x=" + String.valueOf(((y << (zoom - 1)) + shiftedX) * zoom) +
                        "&y=" + String.valueOf(((y << (zoom + 1)) - shiftedX) * (zoom - 1));
            }

            // Tile bytes are XOR-ed with the key
            @Override
            public TileData loadTile(MapTile mapTile) {
                TileData tileData = super.loadTile(mapTile);
                // A missing tile becomes an empty replace-with-parent tile, as in the online
                // vector layer, and is not decoded.
                if (tileData == null) {
                    tileData = new TileData(new UnsignedCharVector());
                    tileData.setReplaceWithParent(true);
                } else {
                    UnsignedCharVector data = tileData.getData();
                    // Decodes in place: byte i is XOR-ed with key[i % key.length], so the key
                    // repeats over tiles longer than itself. The result is cast back to the
                    // vector's short element type.
                    for (int i = 0; i < data.size(); i++) {
                        data.set(i, (short) (data.get(i) ^ key[i % key.length]));
                    }
                    // A new TileData wraps the decoded vector and gets the 120000 max age.
                    tileData = new TileData(data);
                    tileData.setMaxAge(120000);
                }
                return tileData;
            }
        };

        // Non-persistent compressed cache, capped at 10 * 1024 * 1024 bytes.
        CacheTileDataSource cacheSource = new CompressedCacheTileDataSource(dataSource);
        cacheSource.setCapacity(10 * 1024 * 1024);

        UnsignedCharVector bytes = AssetUtils.loadBytes(layerItem.styleName);
        MBVectorTileStyleSet mbVectorTileStyleSet = new MBVectorTileStyleSet(bytes);
        MBVectorTileDecoder mbVectorTileDecoder = new MBVectorTileDecoder(mbVectorTileStyleSet);

        if (layerItem.style != null && layerItem.style.size() > 0) {
            for (MapItemStyle style : layerItem.style) {
                mbVectorTileDecoder.setStyleParameter(style.name, style.value);
            }
        }

        StyledTileLayer styledTileLayer = new StyledTileLayer(cacheSource, mbVectorTileDecoder);
        styledTileLayer.setVisibleZoomRange(new MapRange(layerItem.minZoom, layerItem.maxZoom + 1));
        return styledTileLayer;
    }

    /**
     * 3D vector layer. It uses the same URL scrambling and cyclic XOR decoding as the traffic
     * layer, but with its own key and no API key argument. Its tiles get no max age and no style
     * parameters are applied. Both the compressed source cache and the layer's tile cache are
     * capped at 1 MiB.
     */
    private static Layer createVector3DLayer(Context context, LayerMapItem layerItem) {
        ApiTileDataSource dataSource = new ApiTileDataSource(context, layerItem.minZoom, layerItem.maxZoom + 1, layerItem.url, 30) {

            byte[] key = "YOUR_3D_TILE_KEY".getBytes();

            // Tile coordinates are sent in a scrambled form as query parameters
            @Override
            protected String buildTileUrl(MapTile mapTile) {
                String url = super.buildTileUrl(mapTile);

                long x = mapTile.getX();
                long zoom = mapTile.getZoom();
                long y = mapTile.getY();
                long shiftedX = x << zoom;
                return url + "?x=" + String.valueOf(((y << (zoom - 1)) + shiftedX) * zoom) +
                        "&y=" + String.valueOf(((y << (zoom + 1)) - shiftedX) * (zoom - 1));
            }

            // Tile bytes are XOR-ed with the key
            @Override
            public TileData loadTile(MapTile mapTile) {
                TileData tileData = super.loadTile(mapTile);
                if (tileData == null) {
                    tileData = new TileData(new UnsignedCharVector());
                    tileData.setReplaceWithParent(true);
                } else {
                    UnsignedCharVector data = tileData.getData();
                    for (int i = 0; i < data.size(); i++) {
                        data.set(i, (short) (data.get(i) ^ key[i % key.length]));
                    }
                    tileData = new TileData(data);
                }
                return tileData;
            }
        };

        CacheTileDataSource cacheSource = new CompressedCacheTileDataSource(dataSource);
        cacheSource.setCapacity(1024 * 1024);

        UnsignedCharVector bytes = AssetUtils.loadBytes(layerItem.styleName);
        MBVectorTileStyleSet mbVectorTileStyleSet = new MBVectorTileStyleSet(bytes);
        MBVectorTileDecoder mbVectorTileDecoder = new MBVectorTileDecoder(mbVectorTileStyleSet);

        StyledTileLayer styledTileLayer = new StyledTileLayer(cacheSource, mbVectorTileDecoder);
        styledTileLayer.setTileCacheCapacity(1024 * 1024);
        // With true, all of the new layer's tile caches are emptied, not only the preloading one.
        styledTileLayer.clearTileCaches(true);
        styledTileLayer.setVisibleZoomRange(new MapRange(layerItem.minZoom, layerItem.maxZoom + 1));
        return styledTileLayer;
    }

    /**
     * Offline vector layer read from a bundled MBTiles asset, which is first copied to the cache
     * directory when it is missing or outdated. The file's tiles are stored XOR-encoded and are
     * decoded on every load, with no cache source in front. The label order is set to LAST.
     */
    private static Layer createOfflineVectorLayer(Context context, LayerMapItem layerItem) throws IOException {

        // findMapItem returns null for an unknown file name. The exception this then raises in
        // copyAssetIfNeeded propagates to createLayer, which prints it and returns null.
        MapItem mapItem = findMapItem(context, layerItem.fileName);
        String fullFileName = copyAssetIfNeeded(context, mapItem);

        MBTilesTileDataSource dataSource = new MBTilesTileDataSource(fullFileName) {
            String staticKey = "org.zenvevex.neshan.karaj";
            byte[] key = staticKey.getBytes();

            // Stored tile bytes are XOR-ed with the key
            @Override
            public TileData loadTile(MapTile mapTile) {
                TileData tileData = super.loadTile(mapTile);
                if (tileData == null) {
                    tileData = new TileData(new UnsignedCharVector());
                    tileData.setReplaceWithParent(true);
                } else if (tileData.isReplaceWithParent()) {
                    return tileData;
                } else {
                    // Decodes with the same cyclic XOR as the online layers, using this source's
                    // own key.
                    UnsignedCharVector data = tileData.getData();
                    for (int i = 0; i < data.size(); i++) {
                        data.set(i, (short) (data.get(i) ^ key[i % key.length]));
                    }
                    tileData = new TileData(data);
                }
                return tileData;
            }
        };

        UnsignedCharVector bytes = AssetUtils.loadBytes(layerItem.styleName);
        MBVectorTileStyleSet mbVectorTileStyleSet = new MBVectorTileStyleSet(bytes);
        MBVectorTileDecoder mbVectorTileDecoder = new MBVectorTileDecoder(mbVectorTileStyleSet);

        if (layerItem.style != null && layerItem.style.size() > 0) {
            for (MapItemStyle style : layerItem.style) {
                mbVectorTileDecoder.setStyleParameter(style.name, style.value);
            }
        }

        StyledTileLayer styledTileLayer = new StyledTileLayer(dataSource, mbVectorTileDecoder);
        styledTileLayer.setLabelOrder(VectorTileLabelOrder.VECTOR_TILE_LABEL_ORDER_LAST);
        styledTileLayer.setVisibleZoomRange(new MapRange(layerItem.minZoom, layerItem.maxZoom + 1));
        return styledTileLayer;
    }

    /**
     * Hybrid raster layer. Zooms covered by the bundled MBTiles file are read from it, and deeper
     * zooms up to the item's overZoom are fetched online and kept in a file cache named by the
     * database field. The file's maxzoom metadata decides the split; a missing or non-numeric
     * value throws, and createLayer then returns null.
     */
    private static Layer createOfflineRasterLayer(Context context, LayerMapItem layerItem) throws IOException {

        MapItem mapItem = findMapItem(context, layerItem.fileName);
        String fullFileName = copyAssetIfNeeded(context, mapItem);

        MBTilesTileDataSource tileDataSource = new MBTilesTileDataSource(fullFileName);
        String maxZoomStr = tileDataSource.getMetaData().get("maxzoom");
        int maxZoom = Integer.parseInt(maxZoomStr);

        // The online source starts at the file's maxzoom and ends at overZoom, so it covers the
        // levels the file lacks.
        ApiTileDataSource dataSource = new ApiTileDataSource(context, maxZoom, layerItem.overZoom, layerItem.url);

        String cacheFile = context.getCacheDir() + "/" + layerItem.database;
        PersistentCacheTileDataSource cacheDataSource = new PersistentCacheTileDataSource(dataSource, cacheFile);

        // Offline tiles up to maxZoom, online (cached) tiles above it
        CombinedTileDataSource combinedDataSource = new CombinedTileDataSource(tileDataSource, cacheDataSource, maxZoom + 1);
        // The combined source switches at maxzoom + 1. For example, with maxzoom 14 in the file,
        // zooms up to 14 come from the MBTiles source and zoom 15 and above come from the cached
        // online source.
        RasterTileLayer rasterLayer = new RasterTileLayer(combinedDataSource);
        rasterLayer.setVisibleZoomRange(new MapRange(layerItem.minZoom, layerItem.maxZoom + 1));

        return rasterLayer;
    }

    /**
     * Copies every map asset listed in the raw map resource into the cache directory, skipping
     * those already current. An asset missing from the assets directory throws IOException and
     * stops the loop.
     */
    public static void prepareAssets(Context context) throws IOException {

        for (MapItem map : MapItem.parsJsonArray(StringUtils.readRawResource(context, R.raw.map))) {
            copyAssetIfNeeded(context, map);
        }
    }

    /**
     * Returns the cache-directory path of the asset. It first copies the asset there when the file
     * is missing, when the asset's version is higher than the one recorded in PreferenceStore, or
     * when checkByte is set and the byte counts differ. The recorded version is keyed by
     * ScreenId.Map and the hashed asset name. Example: a stored version 2 with map.version 3
     * forces a fresh copy.
     */
    private static String copyAssetIfNeeded(Context context, MapItem map) throws IOException {

        final String cachePath = context.getCacheDir() + "/" + map.name;

        List<String> assetList = Arrays.asList(context.getResources().getAssets().list(""));
        // Only top-level asset names are listed, so the asset must sit in the root of the assets
        // directory.
        if (!assetList.contains(map.name))
            throw new IOException("16842755 File not find in assets directory.");

        final File file = new File(cachePath);
        // The stream is opened before the checks because its available() count feeds the size
        // comparison; both return paths close it.
        InputStream is = context.getAssets().open(map.name);

        int storedVersion = PreferenceStore.getInstance(context)
                .getInt(ScreenId.Map, StringUtils.hash(map.name), 0);
        // The conditions are tested in order. The size check runs only when checkByte is set, and
        // it compares the cached file's available() count with the asset stream's available()
        // count.
        if (!file.exists() || map.version > storedVersion || (map.checkByte && availableBytes(file) != is.available())) {
            if (file.exists())
                file.delete();

            FileOutputStream os = new FileOutputStream(cachePath);
            int count;
            // Copies in 128 KiB chunks until read returns -1.
            byte[] buffer = new byte[1024 * 128];
            while ((count = is.read(buffer)) != -1) {
                os.write(buffer, 0, count);
            }
            os.flush();
            os.close();
            is.close();

            // The version is recorded only after a full copy. If the copy throws midway, the old
            // version stays stored, so the next call copies again.
            PreferenceStore.getInstance(context)
                    .putInt(ScreenId.Map, StringUtils.hash(map.name), map.version);

            return cachePath;
        }

        is.close();
        return cachePath;
    }

    /**
     * Returns the count FileInputStream.available() reports for the file, closing the stream in
     * finally even when that call throws.
     */
    private static int availableBytes(File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            return fis.available();
        } finally {
            fis.close();
        }
    }

    /**
     * Looks the layer description up by key in the application object and adds it with default
     * flags.
     */
    public static void addLayer(Activity activity, MapView mapView, String key) {
        NeshanApplication application = ((NeshanApplication) activity.getApplication());
        LayerItem item = application.getLayerItem(key);
        addLayer(activity, mapView, item);
    }

    public static void addLayer(Activity activity, MapView mapView, String key, boolean removeSearchLayer, boolean showItem) {
        NeshanApplication application = ((NeshanApplication) activity.getApplication());
        LayerItem item = application.getLayerItem(key);
        addLayer(activity, mapView, item, removeSearchLayer, showItem);
    }

    /**
     * Applies the map options first, then closes open layers, records the item as current and
     * builds its layers, without changing tile layer visibility.
     */
    public static void addLayer(Activity activity, MapView mapView, LayerItem layerItem) {
        configureMapView(activity, mapView, layerItem);
        applyLayers(activity, mapView, layerItem, true, true, false, false, false);
    }

    /**
     * Like the three-argument form, except that removeSearchLayer hides, and showItem shows, every
     * tile layer already in the view before the new layers are built.
     */
    public static void addLayer(Activity activity, MapView mapView, LayerItem layerItem, boolean removeSearchLayer, boolean showItem) {
        configureMapView(activity, mapView, layerItem);
        applyLayers(activity, mapView, layerItem, true, true, removeSearchLayer, showItem, false);
    }

    /**
     * Rebuilds the keyed item's layers like addLayer but leaves the map view options, position and
     * zoom untouched.
     */
    public static void replaceLayers(Activity activity, MapView mapView, String key) {
        NeshanApplication application = ((NeshanApplication) activity.getApplication());
        LayerItem item = application.getLayerItem(key);
        applyLayers(activity, mapView, item, true, true, false, false, false);
    }

    public static void replaceLayers(Activity activity, MapView mapView, String key, boolean removeSearchLayer, boolean showItem) {
        NeshanApplication application = ((NeshanApplication) activity.getApplication());
        LayerItem item = application.getLayerItem(key);
        applyLayers(activity, mapView, item, true, true, removeSearchLayer, showItem, false);
    }

    /**
     * Builds the keyed item's layers and registers them through addLayer with false instead of
     * replacing them by key. The current layer and open layers are left alone. Outside
     * MainActivity2 the layers are inserted into the view directly.
     */
    public static void clearLayers(Activity activity, MapView mapView, String key) {
        NeshanApplication application = ((NeshanApplication) activity.getApplication());
        LayerItem item = application.getLayerItem(key);
        applyLayers(activity, mapView, item, false, false, false, false, true);
    }

    /**
     * Enables each of the item's map keys in the layer registry. Does nothing unless the activity
     * is a MainActivity2.
     */
    public static void enableMapItems(Activity activity, MapView mapView, String key) {
        NeshanApplication application = ((NeshanApplication) activity.getApplication());
        LayerItem item = application.getLayerItem(key);

        if (activity instanceof MainActivity2) {
            for (LayerMapItem map : item.maps) {
                LayerManager.getInstance(((MainActivity2) activity)).getLayerRegistry().setLayerEnabled(map.key, true);
            }
        }
    }

    /**
     * The steps run in order: close open layers, set the current layer, hide and then show tile
     * layers, then build and place one layer per map item. If both removeSearchLayer and showLayer
     * are true, the tile layers end up visible. A layer whose builder fails is skipped, but i
     * still advances, so later layers keep the index of their place in the list.
     */
    private static void applyLayers(Activity activity, MapView mapView, LayerItem layerItem, boolean closeLayers, boolean setLayer, boolean removeSearchLayer, boolean showLayer, boolean clear) {
        boolean isMain = activity instanceof MainActivity2;
        if (isMain) {
            if (closeLayers)
                ((MainActivity2) activity).getMapFragment().closeLayers();
            
            if (setLayer)
                ((MainActivity2) activity).setCurrentLayer(layerItem);

            if (removeSearchLayer) {
                for (int i = 0; i < mapView.getLayers().count(); i++) {
                    if (mapView.getLayers().get(i) instanceof TileLayer)
                        mapView.getLayers().get(i).setVisible(false);
                }
            }
            if (showLayer) {
                for (int i = 0; i < mapView.getLayers().count(); i++) {
                    if (mapView.getLayers().get(i) instanceof TileLayer)
                        mapView.getLayers().get(i).setVisible(true);
                }
            }
        }

        List<LayerMapItem> layerMapItems = layerItem.maps;

        for (int i = 0; i < layerMapItems.size(); i++) {
            LayerMapItem layerMapItem = layerMapItems.get(i);
            Layer layer = createLayer(activity, layerMapItem);

            if (layer != null) {
                if (isMain) {
                    if (clear)
                        LayerManager.getInstance(((MainActivity2) activity)).getLayerRegistry().addLayer(layer, layerMapItem.key, false);
                    else {
                        // Removing by key first leaves one entry per key; the new layer then goes
                        // in at the item's list position.
                        LayerManager.getInstance(((MainActivity2) activity)).getLayerRegistry().removeLayer(layerMapItem.key, true);
                        LayerManager.getInstance(((MainActivity2) activity)).getLayerRegistry().insertLayer(i, layer, layerMapItem.key, true);
                    }
                } else {
                    // Without the registry, the layer is inserted straight into the view at index
                    // i, shifting any layer at that index or above up by one.
                    mapView.getLayers().insert(i, layer);
                }
            }
        }

    }

    /**
     * Returns a new layer for the item's type. It returns null when the type has no builder here
     * or when the builder throws, in which case the exception is only printed. Styled vector
     * layers are tagged with the item's key as their style name.
     */
    public static Layer createLayer(Context context, LayerMapItem layerMapItem) {

        Layer layer = null;
        try {

            switch (layerMapItem.type) {
                case onlineVector:
                    layer = createOnlineVectorLayer(context, layerMapItem);
                    break;
                case onlineVectorTraffic:
                    layer = createTrafficVectorLayer(context, layerMapItem);
                    break;
                case onlineVector3D:
                    layer = createVector3DLayer(context, layerMapItem);
                    break;
                case offlineVector:
                    layer = createOfflineVectorLayer(context, layerMapItem);
                    break;
                case onlineRaster:
                    layer = createOnlineRasterLayer(context, layerMapItem);
                    break;
                case offlineRaster:
                    layer = createOfflineRasterLayer(context, layerMapItem);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (layer instanceof StyledTileLayer)
            ((StyledTileLayer) layer).setStyleName(layerMapItem.key);

        return layer;
    }

    /**
     * Resets the view options for the item: rotation, pan bounds, tilt range 40 to 90, a vertical
     * field of view of 55, sticky panning, thread pool sizes, zoom range and watermark. It also
     * focuses the view on the default center at the item's start zoom. The 0 durations make the
     * focus and zoom changes immediate.
     */
    public static void configureMapView(Activity activity, MapView mapView, LayerItem layerItem) {
        mapView.getOptions().setKineticRotation(true);
        mapView.getOptions().setPanBounds(NeshanConfig.defaultEnvelope.getBounds());
        // This range is overwritten further down, where the upper limit may become overZoom.
        mapView.getOptions().setZoomRange(new MapRange(layerItem.minZoom, layerItem.maxZoom));
        mapView.getOptions().setRotatable(true);
        mapView.getOptions().setTiltRange(new MapRange(40, 90));
        mapView.getOptions().setFieldOfViewY(55);
        mapView.getOptions().setPanningMode(PanningMode.PANNING_MODE_STICKY_FINAL);

        // Above API 19 the pools get twice the core count, capped at 10 (4 cores give 8; 8 cores
        // give 16, capped to 10). API 17 to 19 gets one thread per core, and older versions get
        // one thread.
        if (Build.VERSION.SDK_INT > 19) {
            int nb = Runtime.getRuntime().availableProcessors() * 2;
            nb = Math.min(nb, 10);
            mapView.getOptions().setEnvelopeThreadPoolSize(nb);
            mapView.getOptions().setTileThreadPoolSize(nb);
        } else if (Build.VERSION.SDK_INT >= 17) {
            mapView.getOptions().setEnvelopeThreadPoolSize(Runtime.getRuntime().availableProcessors());
            mapView.getOptions().setTileThreadPoolSize(Runtime.getRuntime().availableProcessors());
        } else {
            mapView.getOptions().setEnvelopeThreadPoolSize(1);
            mapView.getOptions().setTileThreadPoolSize(1);
        }

        mapView.setFocusPos(NeshanConfig.defaultCenter, 0);
        mapView.setZoom(layerItem.startZoom, 0);

        // The upper limit becomes overZoom only when it is non-zero, differs from maxZoom and
        // over-zoom is enabled in settings. Example: minZoom 5, maxZoom 17 and overZoom 19 with
        // the setting on give a zoom range of 5 to 19.
        if (layerItem.overZoom != 0 && layerItem.overZoom != layerItem.maxZoom && SettingsActivity.isMapOverZoom(activity))
            mapView.getOptions().setZoomRange(new MapRange(layerItem.minZoom, layerItem.overZoom));
        else
            mapView.getOptions().setZoomRange(new MapRange(layerItem.minZoom, layerItem.maxZoom));

        if ("karaj".equalsIgnoreCase("tehran")) {
            Bitmap trWaterMark2 = org.talsario.utils.BitmapUtils.createBitmapFromAndroidBitmap(
                    BitmapFactory.decodeResource(activity.getResources(), R.drawable.transparent));
            mapView.getOptions().setWatermarkBitmap(trWaterMark2);
        } else {
            // The watermark is drawn at half scale with padding arguments 0 and 48.
            Bitmap trWaterMark = org.talsario.utils.BitmapUtils.createBitmapFromAndroidBitmap(
                    BitmapFactory.decodeResource(activity.getResources(), R.drawable.water_mark_zenvevex));
            mapView.getOptions().setWatermarkBitmap(trWaterMark);
            mapView.getOptions().setWatermarkPadding(0, 48);
            mapView.getOptions().setWatermarkScale(0.5f);
        }
    }

    /**
     * Searches the map list linearly by name, parsing it afresh from the raw resource on each
     * call; returns the first match, or null if none matches.
     */
    private static MapItem findMapItem(Context context, String key) {

        for (MapItem map : MapItem.parsJsonArray(StringUtils.readRawResource(context, R.raw.map))) {
            if (map.name.equals(key))
                return map;
        }
        return null;
    }
}
