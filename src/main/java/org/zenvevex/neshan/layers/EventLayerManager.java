/*
 * Keeps a set of event layers, one VectorLayer per MapEventZoomLevel, filled from the remote event
 * list. The constructor creates those layers, adds them to the map view and starts a Timer that
 * calls loadEvents after 5 seconds and then every 5 minutes. Each run empties every layer, fetches
 * the events and draws each still-running event as a marker, line or polygon in the layer for its
 * zoom level. If the fetch fails, a JSON copy kept in SharedPreferences is used instead. The
 * manager itself is the layer registered in LayerRegistry, and its own data source stays empty.
 * onUpdate, called when LayerRegistry removes it, stops the timer and takes the child layers off
 * the map.
 */
package org.zenvevex.neshan.layers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.ParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model2.MapEvent;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.talsario.core.MapPos;
import org.talsario.core.MapRange;
import org.talsario.datasources.LocalVectorDataSource;
import org.talsario.layers.VectorLayer;
import org.talsario.styles.CartoCSSParser;
import org.talsario.styles.LineStyleBuilder;
import org.talsario.styles.PointStyleBuilder;
import org.talsario.styles.PolygonStyleBuilder;
import org.talsario.vectorelements.Line;
import org.talsario.wrappedcommons.MapPosVector;
import org.talsario.wrappedcommons.MapPosVectorVector;

import retrofit2.Call;
import retrofit2.Response;

public class EventLayerManager extends VectorLayer implements LegacyListener {
    private MainActivity2 activity;

    /**
     * Keyed by MapEventZoomLevel.name(). Every draw looks up its target layer with
     * event.getZoomLevel().name(), so keys and lookups must use the same enum names.
     */
    private final HashMap<String, VectorLayer> layersByType = new HashMap<>();

    private final Timer timer;

    public EventLayerManager(MainActivity2 activity) {
        super(new LocalVectorDataSource(MapView.projection));

        this.activity = activity;
        addEventLayers();

        timer = new Timer();
        // The first run is after 5000 ms, then one every 5 * 60000 = 300000 ms (five minutes). The
        // task runs on the Timer's own thread, so loadEvents and its blocking network call stay
        // off the UI thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                loadEvents();
            }
        }, 5000, 5 * 60000);
    }

    /**
     * Each level gets its own EventClickListener as data source, and the layer is visible only
     * between that level's min and max zoom. Events of a level therefore appear only in that zoom
     * range.
     */
    private void addEventLayers() {
        for (final MapEvent.MapEventZoomLevel level : MapEvent.MapEventZoomLevel.values()) {
            final EventClickListener markerListener = new EventClickListener(activity);
            VectorLayer layer = new VectorLayer(markerListener);
            layer.setVisibleZoomRange(new MapRange(level.getMinZoom(), level.getMaxZoom()));
            activity.getMapView().getLayers().add(layer);
            layersByType.put(level.name(), layer);
        }
    }

    public void loadEvents() {
        // Clearing first makes every run redraw from scratch; without it, the same events would be
        // added again on each five-minute tick.
        clearLayers();

        List<MapEvent> events = null;
        Call<List<MapEvent>> call = ServiceFactory.getNeshanService().getEvents();
        try {
            // This is a synchronous call. A null body or an IOException both fall back to the list
            // cached by the last successful fetch.
            Response<List<MapEvent>> response = call.execute();
            if (response.body() != null) {
                events = response.body();
                // The fresh list is stored as JSON under "event_cache" in the "CACHE" preferences,
                // which is where loadCachedEvents reads it back.
                SharedPreferences.Editor e = activity.getSharedPreferences("CACHE", Context.MODE_PRIVATE).edit();
                e.putString("event_cache", new Gson().toJson(events));
                e.apply();
            } else {
                events = loadCachedEvents();
            }
        } catch (IOException e) {
            events = loadCachedEvents();
            e.printStackTrace();
        }
        try {
            Date now = new Date();
            // Any exception other than ParseException thrown while drawing ends the whole loop
            // through the outer catch, so events after it are not drawn in that run.
            for (MapEvent event : events) {
                // Only events whose end date is still in the future are drawn; ended events may
                // stay in the cache but are skipped.
                if(now.before(event.getEndDate())) {
                    try {
                        Geometry geometry = event.getShape();
                        if (geometry instanceof Point) {
                            addEventPoint(event, geometry);
                        }

                        if (geometry instanceof LineString) {
                            MapPosVector coordinateList = toLinePosVector(geometry);
                            if (coordinateList != null) {
                                // The event's own CartoCSS style wins when it is non-empty;
                                // otherwise the type's default line style is used. Polygons and
                                // points follow the same rule.
                                LineStyleBuilder builder = CartoCSSParser.createLineStyleBuilder((event.getStyle().isEmpty()) ? event.getType().getLineStyle() : event.getStyle());
                                Line line = new Line(coordinateList, builder.buildStyle());
                                ((LocalVectorDataSource) layersByType.get(event.getZoomLevel().name()).getDataSource()).add(line);
                            }
                            // Lines and polygons also get a tappable marker at an interior point
                            // of the shape, except CustomType events, which are drawn as the shape
                            // only.
                            if (event.getType() != MapEvent.MapEventType.CustomType) {
                                addEventPoint(event, geometry.getInteriorPoint());
                            }
                        }

                        if (geometry instanceof Polygon) {
                            MapPosVector coordinateList = toPolygonPosVector(geometry);
                            if (coordinateList != null) {
                                PolygonStyleBuilder builder = CartoCSSParser.createPolygonStyleBuilder((event.getStyle().isEmpty()) ? event.getType().getPolygonStyle() : event.getStyle());
                                Polygon shape = (Polygon) geometry;
                                // Each interior ring is a LinearRing, a LineString subtype, so
                                // toLinePosVector can convert it. The holes are passed beside the
                                // shell ring taken by toPolygonPosVector.
                                MapPosVectorVector holes = new MapPosVectorVector();
                                for (int i = 0; i < shape.getNumInteriorRing(); i++) {
                                    holes.add(toLinePosVector(shape.getInteriorRingN(i)));
                                }
                                org.talsario.vectorelements.Polygon polygon = new org.talsario.vectorelements.Polygon(coordinateList, holes, builder.buildStyle());
                                ((LocalVectorDataSource) layersByType.get(event.getZoomLevel().name()).getDataSource()).add(polygon);
                            }
                            if (event.getType() != MapEvent.MapEventType.CustomType) {
                                addEventPoint(event, geometry.getInteriorPoint());
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The metadata written here is what EventClickListener reads back: "__class_name" marks the
     * point as an event, and "Type" holds the enum name passed to MapEventType.valueOf.
     */
    private void addEventPoint(MapEvent event, Geometry geometry) {
        PointStyleBuilder builder = CartoCSSParser.createPointStyleBuilder((event.getStyle().isEmpty()) ? event.getType().getPointStyle() : event.getStyle());
        // The geometry's coordinate is read as x = longitude and y = latitude in WGS84, then
        // converted into the map projection.
        MapPos coordinate = MapView.projection.fromWgs84(new MapPos(geometry.getCoordinate().x, geometry.getCoordinate().y));
        org.talsario.vectorelements.Point point = new org.talsario.vectorelements.Point(coordinate, builder.buildStyle());
        // An empty event title falls back to the title of its type.
        point.setMetaDataElement("Title", (event.getTitle().length() > 0) ? event.getTitle() : event.getType().getTitle());
        point.setMetaDataElement("Description", event.getDescription());
        point.setMetaDataElement("Type", event.getType().toString());
        point.setMetaDataElement("__class_name", "EventLayer");
        ((LocalVectorDataSource) layersByType.get(event.getZoomLevel().name()).getDataSource()).add(point);
    }

    /**
     * Returns null for anything that is not a LineString; loadEvents then skips drawing the line
     * but still adds the marker.
     */
    private MapPosVector toLinePosVector(Geometry geometry) {
        if (!(geometry instanceof LineString)) {
            return null;
        }
        Coordinate[] coordinates = ((LineString) geometry).getCoordinates();
        MapPosVector list = new MapPosVector();

        for (Coordinate coordinate : coordinates) {
            list.add(MapView.projection.fromWgs84(new MapPos(coordinate.x, coordinate.y)));
        }
        return list;
    }

    private MapPosVector toPolygonPosVector(Geometry geometry) {
        if (!(geometry instanceof Polygon)) {
            return null;
        }
        // Only the shell ring is taken here. The holes are converted separately.
        Coordinate[] coordinates = ((Polygon) geometry).getExteriorRing().getCoordinates();
        MapPosVector list = new MapPosVector();

        for (Coordinate coordinate : coordinates) {
            list.add(MapView.projection.fromWgs84(new MapPos(coordinate.x, coordinate.y)));
        }
        return list;
    }

    /**
     * Only the child layers' data sources are emptied; the layers themselves stay on the map.
     */
    private void clearLayers() {
        for (VectorLayer layer : layersByType.values()) {
            ((LocalVectorDataSource) layer.getDataSource()).removeAll();
        }
    }

    /**
     * Returns an empty list when nothing has been cached yet, so the draw loop draws nothing.
     */
    private List<MapEvent> loadCachedEvents() {
        SharedPreferences p = activity.getSharedPreferences("CACHE", Context.MODE_PRIVATE);
        String t = p.getString("event_cache", null);
        List<MapEvent> mapEvents = new ArrayList<>();
        if (t != null) {
            Type type = new TypeToken<ArrayList<MapEvent>>() {
            }.getType();
            mapEvents = new Gson().fromJson(t, type);
        }
        return mapEvents;
    }


    @Override
    public void onUpdate() {
        // Cancelling the timer first stops future loadEvents runs, which would otherwise keep
        // writing into child layers that are no longer on the map.
        timer.cancel();
        for (Map.Entry<String, VectorLayer> entry : layersByType.entrySet()) {
            activity.getMapView().getLayers().remove(entry.getValue());
        }
        layersByType.clear();
    }
}
