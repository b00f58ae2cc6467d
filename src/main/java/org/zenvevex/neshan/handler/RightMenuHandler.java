/*
 * Turns a right-menu item being switched on or off into map changes. handleItem dispatches on the
 * item's type to one of several paths: layer toggles through LayerManager, camera moves, base-map
 * replacement, style parameters on styled tile layers, metro lines loaded from the spatial
 * database, or an image overlay fetched from a server. handleItemClick re-applies an item by
 * running the same helpers off and then on. Both entry points first record whether a user caused
 * the call, and enableMapStyle reads that flag later to decide whether to show a warning toast.
 */
package org.zenvevex.neshan.handler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Geometry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.model2.MapImageInfo;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.StyledTileLayer;
import org.zenvevex.neshan.map.markers.MetroLineLayer;
import org.zenvevex.neshan.layers.AbstractMapLayer;
import org.zenvevex.neshan.layers.LayerManager;
import org.zenvevex.neshan.layers.LayerRegistry;
import org.zenvevex.neshan.geometry.GeometryType;
import org.zenvevex.neshan.geometry.MapFeature;
import org.zenvevex.neshan.model.core.MapItemStyle;
import org.zenvevex.neshan.model.core.RightMenuItem;
import org.zenvevex.neshan.tools.ScreenId;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.zenvevex.neshan.util.MapLayers;
import org.zenvevex.neshan.util.PreferenceStore;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.MapPos;
import org.talsario.core.ScreenPos;
import org.talsario.datasources.BitmapOverlayRasterTileDataSource;
import org.talsario.layers.Layer;
import org.talsario.layers.RasterTileLayer;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.VectorElement;
import org.talsario.wrappedcommons.MapPosVector;
import org.talsario.wrappedcommons.ScreenPosVector;

public class RightMenuHandler {

    private MapView mapView;
    private MainActivity2 activity;
    /**
     * Set at the start of every handleItem and handleItemClick call and read only by
     * enableMapStyle, so it always reflects the most recent entry call.
     */
    private boolean fromUserTap;

    public RightMenuHandler(MainActivity2 activity) {
        this.activity = activity;
        this.mapView = activity.getMapView();
    }

    /**
     * Returns whether the change took effect. The plain layer toggles and the action type always
     * report true, while the other types return what their helper reports; a type matched by no
     * case also falls through to true.
     */
    public boolean handleItem(RightMenuItem item, boolean status, boolean isUser) {

        fromUserTap = isUser;

        switch (item.type) {
            case manual:
                LayerManager.getInstance(activity).toggleLayer(new MapFeature(item.tag, GeometryType.Custom, item.name, item.id, true), status);
                break;
            case polygon:
                LayerManager.getInstance(activity).toggleLayer(new MapFeature(item.tag, GeometryType.Polygon, item.name, item.id, true), status);
                break;
            case point:
                LayerManager.getInstance(activity).toggleLayer(new MapFeature(item.tag, GeometryType.Point, item.name, item.id, true), status);
                break;
            case online:
                LayerManager.getInstance(activity).toggleLayer(new MapFeature(item.tag, GeometryType.Online, item.name, item.id, true), status);
                break;
            // The camera moves only when switching on and only for a user tap, so restoring saved
            // menu state with isUser false leaves the view where it is.
            case action:
                if (status && isUser)
                    activity.getMapView().animateTo(new MapPos(item.x, item.y), item.zoom, 0.5f);
                break;
            case baseMap:
                return applyBaseMap(item, status);
            case mapStyle:
                return toggleMapStyle(item, status);
            case map:
                return toggleMap(item, status);
            case style:
                return toggleStyle(item, status);
            case manualStyle:
                // The layer is toggled first and the style afterwards, so the style change lands
                // on a layer that is already in its new state.
                LayerManager.getInstance(activity).toggleLayer(new MapFeature(item.tag, GeometryType.Custom, item.name, item.id, true), status);
                return toggleStyle(item, status);
            case actionStyle:
                if (status && isUser)
                    activity.getMapView().animateTo(new MapPos(item.x, item.y), item.zoom, 0.5f);
                return toggleStyle(item, status);
            case actionMap:
                if (status && isUser)
                    activity.getMapView().animateTo(new MapPos(item.x, item.y), item.zoom, 0.5f);
                return toggleMap(item, status);
            case metro:
                return toggleMetro(status);
            case imageOverlay:
                return toggleImageOverlay(item, status);
        }
        return true;

    }

    /**
     * A null tag is passed when switching off, and it is left to MapLayers.replaceLayers to decide
     * what that means. Always reports true.
     */
    private boolean applyBaseMap(RightMenuItem item, boolean status) {
        if (status)
            MapLayers.replaceLayers(activity, mapView, item.tag);
        else
            MapLayers.replaceLayers(activity, mapView, null);
        return true;
    }

    /**
     * Switching on needs enableMapStyle to accept the item before any style is applied; switching
     * off needs enableMap to succeed before styles are reset. If that step fails, styles are left
     * unchanged and the result is false.
     */
    private boolean toggleMapStyle(RightMenuItem item, boolean status) {
        if (status) {
            if (enableMapStyle(item)) {
                activateStyle(item);
                return true;
            }
        } else {
            if (enableMap(item)) {
                deactivateStyle(item);
                return true;
            }
        }
        return false;
    }

    /**
     * Same as toggleMapStyle but without touching style parameters.
     */
    private boolean toggleMap(RightMenuItem item, boolean status) {
        if (status)
            return enableMapStyle(item);
        return enableMap(item);
    }

    private boolean toggleStyle(RightMenuItem item, boolean status) {
        if (status)
            activateStyle(item);
        else
            deactivateStyle(item);
        return true;
    }

    /**
     * Switching on reads every row of METRO_LINES, builds one MetroLineLayer per row, gathers
     * their stations into a single clickable layer and registers it under "__metro__". Any failure
     * during this, including a colour string that Color.parseColor cannot read, is caught and
     * reported as false. Switching off only removes the "__metro__" layer.
     */
    private boolean toggleMetro(boolean status) {

        if (status) {

            try {

                String sqlQuery = "SELECT * FROM METRO_LINES";
                List<MetroLineLayer> metroLines = new ArrayList<>();
                // try-with-resources closes the result set, the statement and the connection in
                // reverse order, even when a row throws.
                try (Connection connection = SFSUtilities.wrapConnection(ServiceFactory.getConnection(activity));
                     PreparedStatement ps = connection.prepareStatement(sqlQuery);
                     SpatialResultSet rs = ps.executeQuery().unwrap(SpatialResultSet.class)) {
                    while (rs.next()) {
                        int id = rs.getInt("LINENUMBER");
                        String title = String.format(Locale.US, "%s %s-%s", rs.getString("title"), rs.getString("origin"), rs.getString("DESTINATION"));
                        Geometry polyline = rs.getGeometry("GEOMETRY");
                        int color = Color.parseColor(rs.getString("color"));
                        metroLines.add(new MetroLineLayer(id, null, polyline, title, null, "metro", "METRO", color));
                    }
                }

                // One shared layer receives the stations of every line, so a single registry entry
                // controls the visibility of all of them.
                final AbstractMapLayer headMetroStations = new AbstractMapLayer() {
                    @Override
                    public boolean accept(final VectorElement element) {
                        // The detail screen is opened on the UI thread because accept may be
                        // called from another thread. Elements with an empty or missing "id"
                        // metadata entry are ignored.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String id = element.getMetaDataElement("id");
                                if (StringUtils.isNotEmpty(id)) {
                                    activity.showMetroStationDetail(Integer.parseInt(id));
                                }
                            }
                        });

                        return true;
                    }
                };

                for (MetroLineLayer metroLine : metroLines) {
                    metroLine.addStations(activity, headMetroStations);
                }

                LayerRegistry registry = LayerManager.getInstance(activity).getLayerRegistry();
                // Any layer already stored under "__metro__" is removed before the new one is
                // added, so enabling again replaces the stations instead of stacking a second
                // copy.
                registry.removeLayer("__metro__", false);
                registry.addLayer(headMetroStations, "__metro__", false);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            LayerManager.getInstance(activity).getLayerRegistry().removeLayer("__metro__", false);
        }
        return true;
    }

    /**
     * Switching on only sends the request and returns true at once; the overlay is added later in
     * the response callback. So a true result means the request went out, not that the image is
     * shown. Switching off removes the layer stored under item.key.
     */
    private boolean toggleImageOverlay(final RightMenuItem item, boolean status) {
        if (status) {

            try {

                ApiClient.postJson(item.url, null, new ApiClient.ResponseListener() {
                    @Override
                    public void onResponse(Object obj) {
                        handleResponse((JSONObject) obj);
                    }

                    public void handleResponse(JSONObject response) {

                        // The response may arrive after the user has turned the item off, so the
                        // stored check state in PreferenceStore, keyed by the normalized item
                        // name, is read again; if it is false, the response is dropped.
                        boolean itemEnabled = PreferenceStore.getInstance(activity).getBoolean(ScreenId.RightMenu5, StringUtils.normalize(item.name), false);

                        if (itemEnabled) {
                            try {
                                MapImageInfo imageInfo = MapImageInfo.parseJson(response);
                                // The server sends the image as Base64 text, which is decoded into
                                // bytes and then into an Android bitmap.
                                byte[] decodedString = Base64.decode(imageInfo.image, Base64.DEFAULT);
                                Bitmap imageBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                                MapPosVector positions = new MapPosVector();
                                ScreenPosVector screenPositions = new ScreenPosVector();

                                // Each geo-reference pairs a map position (longitude, latitude)
                                // with a pixel position in the image, and the two vectors are
                                // filled in step so that index i of one matches index i of the
                                // other for the bitmap layer.
                                for (MapImageInfo.GeoReference gr : imageInfo.imageGeoReferences) {
                                    positions.add(new MapPos(gr.lng, gr.lat));
                                    screenPositions.add(new ScreenPos(gr.x, gr.y));
                                }

                                // Raster tile layers backed by a BitmapOverlayRasterTileDataSource
                                // are removed straight from the map view before the new overlay is
                                // added, so an older overlay does not stay underneath the new one.
                                for (int i = 0; i < activity.getMapView().getLayers().count(); i++) {
                                    Layer layer = activity.getMapView().getLayers().get(i);
                                    if (layer instanceof RasterTileLayer && ((RasterTileLayer) layer).getDataSource() instanceof BitmapOverlayRasterTileDataSource) {
                                        activity.getMapView().getLayers().remove(layer);
                                    }
                                }

                                Layer overlayLayer = MapLayers.createBitmapLayer(imageInfo.minZoom, imageInfo.maxZoom, BitmapUtils.createBitmapFromAndroidBitmap(imageBitmap), positions, screenPositions);
                                // The layer is registered under item.key, which is the key the
                                // switch-off branch removes.
                                LayerManager.getInstance(activity).getLayerRegistry().addLayer(overlayLayer, item.key, false);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                }, new ApiClient.ErrorListener() {
                    @Override
                    public void onErrorResponse(Exception e) {
                        e.printStackTrace();
                        // The error listener posts to the UI thread because the toast and the
                        // drawer update touch views.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, R.string.server_access_error, Toast.LENGTH_LONG).show();
                                activity.getRightDrawerFragment().setItemChecked(item, true);
                            }
                        });
                    }
                });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            LayerManager.getInstance(activity).getLayerRegistry().removeLayer(item.key, false);
            return true;
        }
    }

    /**
     * Returns true when the key of the activity's current layer equals any entry in the list; an
     * empty list gives false.
     */
    private boolean isCurrentMapIn(List<String> map) {
        for (String mapKey : map) {
            if (activity.getCurrentLayer().key.equals(mapKey))
                return true;
        }
        return false;
    }

    /**
     * A null or empty validateLayer list means no restriction, so the item is applied whatever map
     * is current. Otherwise it is applied only when the current map is on the list. When it is
     * refused, a warning toast is shown only for a user tap with the current layer "hybrid" and
     * the item tag "3d"; other refusals are silent. Exceptions are logged and give false.
     */
    private boolean enableMapStyle(RightMenuItem item) {
        try {
            if (item.validateLayer == null || item.validateLayer.size() == 0 || isCurrentMapIn(item.validateLayer)) {
                MapLayers.clearLayers(activity, mapView, item.tag);
                return true;
            } else {
                if (fromUserTap) {
                    if (activity.getCurrentLayer().key.equals("hybrid") && item.tag.equals("3d"))
                        Toast.makeText(activity, "قابلیت فعال‌سازی «نمای سه بعدی شهر» بر روی «نقشه ماهواره‌ای» وجود ندارد", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Reports false only if MapLayers.enableMapItems throws.
     */
    private boolean enableMap(RightMenuItem item) {
        try {
            MapLayers.enableMapItems(activity, mapView, item.tag);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void activateStyle(RightMenuItem item) {
        setStyleActive(item, true);
    }

    private void deactivateStyle(RightMenuItem item) {
        setStyleActive(item, false);
    }

    /**
     * Does nothing unless the item lists at least one style. For each key in mapTarget that names
     * a registered StyledTileLayer, each style id is set to the active or the deactivate value of
     * that style's definition in the application's map item for the key. The layer is refreshed
     * once, after all of its styles are set.
     */
    private void setStyleActive(RightMenuItem item, boolean isActive) {
        if (item.style != null && item.style.size() > 0) {
            for (String s : item.mapTarget) {
                Layer mapLayer = LayerManager.getInstance(activity).getLayerRegistry().getLayer(s);
                if (mapLayer != null && mapLayer instanceof StyledTileLayer) {
                    for (String styleId : item.style) {
                        MapItemStyle styleDefinition = ((NeshanApplication) activity.getApplication()).getLayerMapItem(s).getStyle(styleId);
                        ((StyledTileLayer) mapLayer).applyStyleParameter(styleId, isActive ? styleDefinition.active : styleDefinition.deactivate);
                    }
                    mapLayer.refresh();
                }
            }
        }
    }

    // Re-applies the item by switching it off and then on again
    public boolean handleItemClick(RightMenuItem item) {
        // Counts as a user tap, so enableMapStyle may show its warning toast during the re-apply.
        fromUserTap = true;
        switch (item.type) {
            case manual:
                LayerManager.getInstance(activity).toggleLayer(new MapFeature(item.tag, GeometryType.Custom, item.name, item.id, true), false);
                LayerManager.getInstance(activity).toggleLayer(new MapFeature(item.tag, GeometryType.Custom, item.name, item.id, true), true);
                return true;
            case polygon:
                LayerManager.getInstance(activity).toggleLayer(new MapFeature(item.tag, GeometryType.Polygon, item.name, item.id, true), false);
                LayerManager.getInstance(activity).toggleLayer(new MapFeature(item.tag, GeometryType.Polygon, item.name, item.id, true), true);
                return true;
            case point:
                LayerManager.getInstance(activity).toggleLayer(new MapFeature(item.tag, GeometryType.Point, item.name, item.id, true), false);
                LayerManager.getInstance(activity).toggleLayer(new MapFeature(item.tag, GeometryType.Point, item.name, item.id, true), true);
                return true;
            case online:
                LayerManager.getInstance(activity).toggleLayer(new MapFeature(item.tag, GeometryType.Online, item.name, item.id, true), false);
                LayerManager.getInstance(activity).toggleLayer(new MapFeature(item.tag, GeometryType.Online, item.name, item.id, true), true);
                return true;
            // The action type is not re-applied: the camera does not move on a click.
            case action:
                return true;
            case baseMap:
                applyBaseMap(item, false);
                return applyBaseMap(item, true);
            case mapStyle:
                toggleMapStyle(item, false);
                return toggleMapStyle(item, true);
            case map:
                toggleMap(item, false);
                return toggleMap(item, true);
            case style:
                toggleStyle(item, false);
                return toggleStyle(item, true);
            // The layer and style are switched off, then the layer is switched on before the
            // style. If the style step reports failure, the layer is switched off again so it does
            // not stay on without its style.
            case manualStyle:
                LayerManager.getInstance(activity).toggleLayer(new MapFeature(item.tag, GeometryType.Custom, item.name, item.id, true), false);
                toggleStyle(item, false);
                LayerManager.getInstance(activity).toggleLayer(new MapFeature(item.tag, GeometryType.Custom, item.name, item.id, true), true);
                if (!toggleStyle(item, true)) {
                    LayerManager.getInstance(activity).toggleLayer(new MapFeature(item.tag, GeometryType.Custom, item.name, item.id, true), false);
                    return false;
                }
                return true;
            case actionStyle:
                toggleStyle(item, false);
                return toggleStyle(item, true);
            case actionMap:
                toggleMap(item, false);
                return toggleMap(item, true);
            // Switching off and on again reloads the metro lines from the database.
            case metro:
                toggleMetro(false);
                return toggleMetro(true);
            case imageOverlay:
                // Switching off and on again sends a new request; the returned true only means the
                // request was sent.
                toggleImageOverlay(item, false);
                return toggleImageOverlay(item, true);
        }
        // A type matched by no case gives false here, while handleItem gives true for the same
        // case.
        return false;
    }
}
