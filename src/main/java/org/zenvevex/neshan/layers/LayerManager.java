/*
 * Turns map features on and off for MainActivity2, as a process-wide singleton. toggleLayer builds
 * a feature's layer according to its GeometryType: a database point table, a database polygon
 * table, a built-in layer chosen by name, or an online PointLayer. It registers that layer in one
 * LayerRegistry under the feature's name, and hiding goes through LayerRegistry.removeLayer. The
 * registry also records which names the user has enabled. getInstance keeps the singleton tied to
 * the latest activity and refreshes the profile level used as the order of custom point layers.
 */
package org.zenvevex.neshan.layers;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.DbMarkerItem;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.TrafficSettings;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.geometry.MapFeature;
import org.zenvevex.neshan.geometry.GeometryType;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.talsario.layers.VectorLayer;

public class LayerManager {

    private static LayerManager instance;
    private MainActivity2 activity;
    private final LayerRegistry layerRegistry;
    /**
     * Copy of the user's profile level, taken on each getInstance call that passes an activity; it
     * is used as the order argument of new custom point layers.
     */
    private int settingsValue;

    private LayerManager(MainActivity2 activity) {
        this.activity = activity;
        this.layerRegistry = new LayerRegistry(activity.getMapView());
    }

    public static void resetInstance() {
        LayerManager.instance = null;
    }

    /**
     * A null activity returns the existing instance, or null if none has been created yet. A
     * non-null activity creates the instance on first use and is rebound on every call.
     */
    public static LayerManager getInstance(final MainActivity2 activity) {
        if (instance == null) {
            if (activity != null)
                instance = new LayerManager(activity);
        }

        if (instance != null && activity != null) {
            instance.activity = activity;
            instance.settingsValue = UserProfile.getInstance(activity).getLevel();
        }
        return instance;
    }

    public LayerRegistry getLayerRegistry() {
        return layerRegistry;
    }

    /**
     * Returns false, with the enabled set unchanged, if building or removing a layer throws.
     * Otherwise it records the new enabled state, even for names that match no case below and so
     * get no layer.
     */
    public synchronized boolean toggleLayer(MapFeature feature, boolean visible) {
        try {
            if (visible) {
                if (!layerRegistry.hasLayer(feature.getName())) {
                    if (feature.getType() == GeometryType.Point)
                        addCustomPointLayer(feature.getName(), settingsValue);
                    else if (feature.getType() == GeometryType.Polygon)
                        addCustomPolygonLayer(feature.getName());
                    else if (feature.getType() == GeometryType.Custom)
                        addBuiltinLayer(feature);
                    else if (feature.getType() == GeometryType.Online)
                        addOnlineLayer(feature);
                } else {
                    // The name is already registered, so addLayer takes its else branch and only
                    // makes the existing layer visible again; the null layer is never added.
                    layerRegistry.addLayer((VectorLayer) null, feature.getName(), false);
                }
            } else {
                // The personal layer also owns the favorites layer
                switch (feature.getName()) {
                    // Hiding "__personal" also removes "__favorite", which addBuiltinLayer
                    // registers alongside it.
                    case "__personal":
                        layerRegistry.removeLayer("__favorite", false);
                        break;
                }
                // Every layer here is registered with keepOnHide false, so this call detaches the
                // layer and first calls onUpdate on LegacyListener layers such as
                // EventLayerManager.
                layerRegistry.removeLayer(feature.getName(), false);
            }
            layerRegistry.setLayerEnabled(feature.getName(), visible);
            return true;
        } catch (Exception ignored) {
            ignored.printStackTrace();
            return false;
        }
    }


    private void addOnlineLayer(MapFeature feature) {
        PointLayer pl = new PointLayer(activity, feature.getOrder(), feature.getName());
        layerRegistry.addLayer(pl, feature.getName(), false);
    }

    private void addBuiltinLayer(MapFeature feature) {
        switch (feature.getName()) {
            case "__favorite":
                FavoritesLayer favoritesLayer = new FavoritesLayer(activity);
                layerRegistry.addLayer(favoritesLayer, feature.getName(), false);
                break;
            case "__traffic":
                // The refresh setting is in minutes and is converted to milliseconds; for example,
                // 5 gives 5 * 60 * 1000 = 300000.
                TrafficLayer trafficLayer = new TrafficLayer(activity, TrafficSettings.getTrafficRefreshTime(activity) * 60 * 1000, activity.getMapView(), MapView.projection);
                trafficLayer.setVisible(true);
                // A forced removal (ignoreIgnoreList true) drops any entry under this name, even
                // one flagged keep-on-hide. The new traffic layer is then registered instead of an
                // old one being shown again.
                layerRegistry.removeLayer(feature.getName(), true);
                layerRegistry.addLayer(trafficLayer, feature.getName(), false);
                break;
            case "__metro":
                MetroLayer metroLayer = new MetroLayer(activity, feature.getOrder());
                layerRegistry.addLayer(metroLayer, feature.getName(), false);
                break;
            case "__personal":
                PersonalLayer pl = new PersonalLayer(activity, feature.getOrder());
                layerRegistry.addLayer(pl, feature.getName(), false);
                // The personal feature brings the favorites layer with it under the fixed name
                // "__favorite", and toggleLayer removes both when the feature is turned off.
                favoritesLayer = new FavoritesLayer(activity);
                layerRegistry.addLayer(favoritesLayer, "__favorite", false);
                break;
            case "__camera":
                CameraLayer cl = new CameraLayer(activity);
                layerRegistry.addLayer(cl, feature.getName(), false);
                break;
            case "__event":
                EventLayerManager lm = new EventLayerManager(activity);
                layerRegistry.addLayer(lm, feature.getName(), false);
                break;
            case "__culture_events":
                CultureEventsLayer cel = new CultureEventsLayer(activity);
                layerRegistry.addLayer(cel, feature.getName(), false);
                break;
            case "__pligrim":
                PilgrimLayer pilgrimLayer = new PilgrimLayer(activity, feature, "PLIGRIM_LINE", "PLIGRIM_STATIONS", "LINENUMBER", "mookeb.png");
                layerRegistry.addLayer(pilgrimLayer, feature.getName(), false);
                break;
        }
    }


    private void addCustomPointLayer(String tableName, int order) {
        if (tableName == null) {
            tableName = "";
        }
        // Taps on a database marker are passed to the map fragment's applyRoutingResult, and true
        // is returned for every tap.
        BaseDbMarkerLayer customPointLayer = new BaseDbMarkerLayer(activity, tableName, MapIcons.getIcon(activity, tableName), ServiceFactory.getConnection(activity), order) {
            @Override
            protected boolean onElementSelected(DbMarkerItem item) {
                ((MainActivity2) context).getMapFragment().applyRoutingResult(item);
                return true;
            }
        };
        layerRegistry.addLayer(customPointLayer, tableName, false);
    }


    private void addCustomPolygonLayer(String tableName) {


        if (tableName == null) {
            tableName = "";
        }

        String finalTableName = tableName;
        // Only the "traffic_zone" table gets the first fill colour; every other polygon table uses
        // the second constant.
        PolygonLayer polygonLayer = new PolygonLayer(activity, tableName) {
            @Override
            protected int getFillColor() {
                if (finalTableName.equals("traffic_zone")) {
                    return 0xFFFF7000;
                } else {
                    return 0xFF0000FF;
                }
            }
        };
        layerRegistry.addLayer(polygonLayer, tableName, false);
    }

}
