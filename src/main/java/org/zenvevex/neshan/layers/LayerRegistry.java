/*
 * Names and tracks the layers placed on one MapView. The add and insert methods attach a layer
 * only when its name is new; otherwise they just make the existing layer visible, so a name maps
 * to at most one layer. Each name carries a keep-on-hide flag that makes removeLayer only hide it
 * unless forced. A forced or unflagged removal calls onUpdate on LegacyListener layers and
 * detaches them. The registry also holds a visibility snapshot for saveVisibility and
 * restoreVisibility, the set of names the user enabled, and a routing flag.
 */
package org.zenvevex.neshan.layers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.zenvevex.map.android.view.MapView;
import org.talsario.datasources.LocalVectorDataSource;
import org.talsario.layers.Layer;
import org.talsario.layers.VectorLayer;

public class LayerRegistry {
    private final Map<String, Layer> layers;
    // Layers marked here are only hidden, not removed, unless explicitly forced
    private final Map<String, Boolean> keepOnHide;
    private final Map<String, Boolean> savedVisibility;
    /**
     * Names of the map items the user has switched on, apart from what is currently shown.
     */
    private final Set<String> enabledLayers = new HashSet<>();
    /**
     * Route layers are registered under names starting with this prefix.
     */
    public static final String ROUTING_PREFIX = "routing";
    private boolean routingVisible;
    private MapView mapView;

    public LayerRegistry(MapView mapView) {
        this.layers = new HashMap<>();
        this.keepOnHide = new HashMap<>();
        this.savedVisibility = new HashMap<>();
        this.mapView = mapView;
    }

    /**
     * The flag is stored only when the name is new. Re-adding an existing name keeps its first
     * flag and ignores the new data source.
     */
    public synchronized void addVectorLayer(LocalVectorDataSource vds, String name, boolean keepOnHide) {
        if (layers.get(name) == null) {
            this.keepOnHide.put(name, keepOnHide);
            VectorLayer layer = new VectorLayer(vds);
            mapView.getLayers().add(layer);
            layers.put(name, layer);
        } else {
            layers.get(name).setVisible(true);
        }
    }

    public synchronized void addLayer(LocalVectorDataSource vds, String name, boolean keepOnHide) {
        addVectorLayer(vds, name, keepOnHide);
    }

    public synchronized void addLayer(Layer layer, String name, boolean keepOnHide) {
        if (layers.get(name) == null) {
            this.keepOnHide.put(name, keepOnHide);
            mapView.getLayers().add(layer);
            layers.put(name, layer);
        } else {
            layers.get(name).setVisible(true);
        }
    }

    /**
     * Places the new layer at index position of the map's layer list rather than using add; an
     * existing name is only made visible, and the position is ignored.
     */
    public synchronized void insertLayer(int position, Layer layer, String name, boolean keepOnHide) {
        if (layers.get(name) == null) {
            this.keepOnHide.put(name, keepOnHide);
            mapView.getLayers().insert(position, layer);
            layers.put(name, layer);
        } else {
            layers.get(name).setVisible(true);
        }
    }

    /**
     * With ignoreIgnoreList true every layer is hidden; with false, layers flagged keep-on-hide
     * stay visible. All layers stay registered either way.
     */
    public synchronized void hideLayers(boolean ignoreIgnoreList) {
        for (Map.Entry<String, Layer> entry : layers.entrySet()) {
            if (!keepOnHide.get(entry.getKey()) || ignoreIgnoreList) {
                entry.getValue().setVisible(false);
            }
        }
    }

    public synchronized boolean hasLayer(String layerName) {
        return layers.get(layerName) != null;
    }

    /**
     * A non-forced call on a flagged layer only hides it and keeps the entry, so a later add shows
     * the same object again. Otherwise onUpdate is called while the layer is still on the map,
     * then the layer is detached and its name dropped.
     */
    public synchronized void removeLayer(String layerName, boolean ignoreIgnoreList) {
        Layer oldLayer = layers.get(layerName);
        if (oldLayer != null) {
            if (keepOnHide.get(layerName) && !ignoreIgnoreList) {
                oldLayer.setVisible(false);
            } else {
                if (oldLayer instanceof LegacyListener) {
                    LegacyListener legacyListener = (LegacyListener) oldLayer;
                    legacyListener.onUpdate();
                }
                mapView.getLayers().remove(oldLayer);
                layers.remove(layerName);
            }
        }
    }

    public synchronized Layer getLayer(String layerName) {
        return layers.get(layerName);
    }

    /**
     * Overwrites any earlier snapshot with the current visibility of every registered layer.
     */
    public synchronized void saveVisibility() {
        savedVisibility.clear();
        for (Map.Entry<String, Layer> entry : layers.entrySet()) {
            savedVisibility.put(entry.getKey(), entry.getValue().isVisible());
        }
    }

    /**
     * Names removed since the snapshot are skipped, and layers added since keep their current
     * visibility. The snapshot is not cleared, so hasSavedVisibility stays true afterwards.
     */
    public synchronized void restoreVisibility() {
        for (Map.Entry<String, Boolean> entry : savedVisibility.entrySet()) {
            Layer oldLayer = layers.get(entry.getKey());
            if (oldLayer != null)
                oldLayer.setVisible(entry.getValue());
        }
    }

    public synchronized boolean hasSavedVisibility() {
        return !savedVisibility.isEmpty();
    }

    public synchronized boolean isLayerEnabled(String layerName) {
        return enabledLayers.contains(layerName);
    }

    public synchronized void setLayerEnabled(String layerName, boolean enabled) {
        if (enabled)
            enabledLayers.add(layerName);
        else
            enabledLayers.remove(layerName);
    }

    /**
     * Switching all on enables every registered name; switching all off takes every enabled layer off
     * the map and forgets the names.
     */
    public synchronized void setAllLayersEnabled(boolean enabled) {
        if (enabled)
            enabledLayers.addAll(layers.keySet());
        else {
            // removeLayer changes only the layers map, not enabledLayers, so iterating the set
            // here is not disturbed. Flagged layers are only hidden, not detached.
            for (String name : enabledLayers)
                removeLayer(name, false);
            enabledLayers.clear();
        }
    }

    public synchronized boolean isRoutingVisible() {
        return routingVisible;
    }

    public synchronized void setRoutingVisible(boolean visible) {
        routingVisible = visible;
    }

    /**
     * Removes the route layers (names starting with ROUTING_PREFIX) from the map.
     */
    public synchronized void hideRouting() {
        // An explicit iterator lets entries be removed while looping. Routing layers are detached
        // whatever their keep-on-hide flag, and their flag entry is dropped too.
        Iterator<Map.Entry<String, Layer>> it = layers.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Layer> entry = it.next();
            if (entry.getKey().startsWith(ROUTING_PREFIX)) {
                mapView.getLayers().remove(entry.getValue());
                keepOnHide.remove(entry.getKey());
                it.remove();
            }
        }
        routingVisible = false;
    }

    public synchronized boolean isLayerVisible(String layerName) {
        Layer layer = layers.get(layerName);
        return layer != null && layer.isVisible();
    }

    public synchronized void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * Calls onStart on every registered LegacyHandler layer.
     */
    public void pauseLayers() {
        for (Map.Entry<String, Layer> entry : layers.entrySet()) {
            if (entry.getValue() instanceof LegacyHandler) {
                ((LegacyHandler) entry.getValue()).onStart();
            }
        }
    }

    /**
     * Calls onStop only on LegacyHandler layers that are currently visible.
     */
    public void resumeLayers() {
        for (Map.Entry<String, Layer> entry : layers.entrySet()) {
            if (entry.getValue() instanceof LegacyHandler) {
                if (entry.getValue().isVisible())
                    ((LegacyHandler) entry.getValue()).onStop();
            }
        }
    }
}
