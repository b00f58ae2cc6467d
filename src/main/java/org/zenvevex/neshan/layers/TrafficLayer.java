/*
 * Keeps live traffic lines on the map, refreshed from a remote color service on a timer.
 * RefreshTask calls fetchTraffic, which posts a request and passes the response stream to
 * parseTraffic. parseTraffic decodes an id-to-color map and hands it to loadTrafficLayers. That
 * method joins the colors with the line geometries in the local traffic table and builds one child
 * vector layer per zoom level, inserted into the MapView. The timer, the child-layer list and the
 * loading flag are shared between timer threads, network callbacks and lifecycle callbacks. Access
 * to them is guarded by this object's monitor and by the list's own lock.
 */
package org.zenvevex.neshan.layers;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.util.SparseArray;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.CompactMapReader;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.talsario.core.MapPos;
import org.talsario.core.MapRange;
import org.talsario.datasources.LocalSpatialIndexType;
import org.talsario.datasources.LocalVectorDataSource;
import org.talsario.graphics.Color;
import org.talsario.layers.TileLayer;
import org.talsario.layers.VectorLayer;
import org.talsario.projections.Projection;
import org.talsario.styles.LineEndType;
import org.talsario.styles.LineJointType;
import org.talsario.styles.LineStyle;
import org.talsario.styles.LineStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Line;
import org.talsario.wrappedcommons.MapPosVector;
import org.talsario.wrappedcommons.VectorElementVector;

@Deprecated
public class TrafficLayer extends VectorLayer implements LegacyListener, LegacyHandler {

    private final Context context;
    private final long refreshInterval;
    private final MapView mapView;
    /**
     * The task most recently given to refreshTimer; onStart cancels it.
     */
    private RefreshTask refreshTask = null;
    /**
     * Replaced on every reschedule, because a cancelled java.util.Timer cannot accept new tasks.
     */
    private Timer refreshTimer;
    /**
     * Child layers currently inserted into mapView; every add and remove is done while holding
     * this list's lock.
     */
    private final List<VectorLayer> trafficLayers = new ArrayList<>();
    /**
     * True while loadTrafficLayers is reading the database, so overlapping responses do not build
     * duplicate layers.
     */
    private AtomicBoolean loadingFlag = new AtomicBoolean(false);
    /**
     * Set only after a successful parse; it starts at 0, so the first onStop sees a large gap and
     * uses the 5 s initial delay.
     */
    private long lastRefreshTime;
    /**
     * Built line styles keyed by color value, so rows that share a color reuse one LineStyle.
     */
    private final SparseArray<LineStyle> styleCache = new SparseArray<>();

    /**
     * Only stores its arguments; no refresh is scheduled until setVisible(true) or onStop.
     */
    public TrafficLayer(Context context, long refreshInterval, MapView mapView, Projection proj) {
        super(new LocalVectorDataSource(proj));
        this.context = context;
        this.refreshInterval = refreshInterval;
        this.mapView = mapView;
    }

    private void scheduleInitialRefresh() {
        scheduleRefresh(5000);
    }

    /**
     * Cancels any running timer and starts a new one that fires after delay ms and then every
     * refreshInterval ms. Timer rejects a non-positive period or a negative delay, and that
     * exception is only printed.
     */
    private synchronized void scheduleRefresh(long delay) {
        try {
            refreshTask = new RefreshTask();
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            refreshTimer = new Timer();
            refreshTimer.schedule(refreshTask, delay, refreshInterval);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void fetchTraffic() {
        if(!isVisible()){
            return;
        }
        if (mapView != null && mapView.getLayers() != null) {
            // The response and error listeners run later on the client's thread, outside this
            // method's lock.
            ApiClient.getStream(ApiClient.HttpMethod.POST, "https://tiles.example/", buildRequestParams(), new ApiClient.ResponseListener() {
                @Override
                public void onResponse(Object inputStream) {
                    parseTraffic((InputStream) inputStream);
                }
            }, new ApiClient.ErrorListener() {
                @Override
                public void onErrorResponse(Exception error) {
                    error.printStackTrace();
                    // After a failure, polling restarts 20 s later and then continues at the
                    // normal interval.
                    scheduleRefresh(20000);
                }
            });
        } else {
            // Without a map to draw on, polling stops for good and this layer deletes itself.
            if (refreshTimer != null) {
                refreshTimer.purge();
                refreshTimer.cancel();
            }
            delete();
        }
    }

    private void parseTraffic(InputStream inputStream) {
        Log.d("trrafic-layer", "parseTraffic");
        if(!isVisible()){
            return;
        }
        CompactMapReader cmr = new CompactMapReader(inputStream);
        try {
            // The map reader's version value serves as the color for ids missing from the map.
            loadTrafficLayers(cmr.read(), cmr.getVersion());
            lastRefreshTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps one row per traffic segment, with columns data1 (geometry), id and level. The child
     * layers are replaced only after every row has been read, so a query failure leaves the
     * previous layers in place.
     */
    private void loadTrafficLayers(Map<Integer, Integer> idColorMap, Integer defaultColor) {
        if(!isVisible()){
            return;
        }
        // only one load at a time; a rejected call must not release the running load's flag
        if (!loadingFlag.compareAndSet(false, true)) {
            return;
        }
        Connection con = null;
        Statement st = null;
        SpatialResultSet rs = null;
        try {
            con = SFSUtilities.wrapConnection(ServiceFactory.getConnection(context));
            st = con.createStatement();
            rs = st.executeQuery(
                    "SELECT data1,id,LEVEL FROM traffic").unwrap(SpatialResultSet.class);
            Map<Integer, VectorElementVector> zoomGroups = new HashMap<>();
            while (rs.next()) {
                MapPosVector points = toMapPosVector(rs.getGeometry("data1"));
                if (points == null) {
                    continue;
                }
                // Color lookup: an id absent from the response uses defaultColor, and an explicit
                // 0 is swapped for a fixed color.
                Integer color = idColorMap.get(rs.getInt("id"));
                if (color == null) {
                    color = defaultColor;
                } else if (color == 0) {
                    color = 12597804;
                }
                // Rows are grouped by their level. For example, levels 12 and 15 yield two child
                // layers.
                int zoom = rs.getInt("level");
                if (zoomGroups.get(zoom) == null) {
                    zoomGroups.put(zoom, new VectorElementVector());
                }
                zoomGroups.get(zoom).add(new Line(points, getLineStyle(color, 0)));
            }
            // Old layers are removed only now, so the map is never left empty while rows are still
            // being read.
            clearTrafficLayers();
            for (Map.Entry<Integer, VectorElementVector> entry : zoomGroups.entrySet()) {
                LocalVectorDataSource dataSource = new LocalVectorDataSource(MapView.projection,
                        LocalSpatialIndexType.LOCAL_SPATIAL_INDEX_TYPE_KDTREE);
                dataSource.addAll(entry.getValue());
                VectorLayer trafficLayer = new VectorLayer(dataSource);
                // A group with level 14 is shown from zoom 14 through 21.
                trafficLayer.setVisibleZoomRange(new MapRange(entry.getKey(), 21));
                if(!isVisible()){
                    // This return still runs the finally block, so the flag is cleared and the
                    // result set, statement and connection are closed.
                    return;
                }
                synchronized (trafficLayers) {
                    // insert above the base tile layers
                    int index = 1;
                    // With an active map in MainActivity2, the index equals its map count.
                    // Otherwise the loop takes the first non-tile layer after index 0, and stays
                    // at 1 if all of them are tile layers.
                    if (context instanceof MainActivity2 && ((MainActivity2) context).getCurrentLayer() != null) {
                        index = ((MainActivity2) context).getCurrentLayer().maps.size();
                    } else {
                        for (int i = 1; i < mapView.getLayers().count(); i++) {
                            org.talsario.layers.Layer layer = mapView.getLayers().get(i);
                            if (layer instanceof TileLayer) {
                                continue;
                            }
                            index = i;
                            break;
                        }
                    }
                    mapView.getLayers().insert(index, trafficLayer);
                    trafficLayers.add(trafficLayer);
                }
            }
        } catch (OutOfMemoryError oom){
            // Any layers already inserted in this run are removed again, so a partial set is not
            // shown.
            oom.printStackTrace();
            clearTrafficLayers();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            ServiceFactory.closeQuietly(rs, st, con);
            loadingFlag.set(false);
        }
    }

    private void clearTrafficLayers(){
        synchronized (trafficLayers) {
            for (VectorLayer trafficLayer : trafficLayers) {
                mapView.getLayers().remove(trafficLayer);
            }
            trafficLayers.clear();
        }
    }

    /**
     * The color's alpha is forced to 255, so a translucent input is drawn opaque.
     */
    private LineStyle getLineStyle(Integer color, int zoomLevel) {
        if (styleCache.get(color) == null) {
            Color c = new Color(color);
            LineStyleBuilder builder = new LineStyleBuilder();
            if("karaj".equals("tehran")){
                builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.raster_traffic_1)));
            } else {
                builder.setWidth(2f);
            }
            builder.setLineJointType(LineJointType.LINE_JOINT_TYPE_ROUND);
            builder.setLineEndType(LineEndType.LINE_END_TYPE_STRAIGHT);
            builder.setColor(new Color((c.getR()), (c.getG()), (c.getB()), (short) 255));
            styleCache.put(color, builder.buildStyle());
        }
        return styleCache.get(color);
    }

    /**
     * Turns a line geometry into map positions. A MultiLineString contributes only its first part,
     * and any other geometry type returns null, which makes the caller skip that row.
     */
    private MapPosVector toMapPosVector(Geometry geometry) {
        if (geometry instanceof MultiLineString) {
            return toMapPosVector(geometry.getGeometryN(0));
        }
        if (!(geometry instanceof LineString)) {
            return null;
        }
        Coordinate[] coordinates = ((LineString) geometry).getCoordinates();
        MapPosVector mapPosVector = new MapPosVector();
        for (Coordinate coordinate : coordinates) {
            mapPosVector.add(new MapPos(coordinate.x, coordinate.y));
        }
        return mapPosVector;
    }

    /**
     * Form fields for the color request; the uuid comes from the stored login token.
     */
    private Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV6");
        params.put("method", "getColors");
        params.put("resName", "res");
        params.put("uuid", AppHelper.getLoginToken(context));
        return params;
    }

    /**
     * Hidden and shown states are mirrored onto every child layer. Showing the layer cancels the
     * timer and fetches once at once; periodic polling resumes only after a later onStop or a
     * fetch error.
     */
    @Override
    public synchronized void setVisible(boolean visible) {
        synchronized (trafficLayers) {
            super.setVisible(visible);
            for (VectorLayer trafficLayer : trafficLayers) {
                trafficLayer.setVisible(visible);
            }
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
            if (visible) {
                fetchTraffic();
            }
        }
    }

    /**
     * Stops polling. The task and the timer are both cancelled, and any error from this is printed
     * rather than thrown.
     */
    @Override
    public void onStart() {
        try {
            if (refreshTask != null) {
                refreshTask.cancel();
            }
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        // The delay equals the time since the last successful refresh. For example, 20 s elapsed
        // schedules the next fetch after 20 s, while more than 60 s uses the 5 s initial delay.
        long timeElapsedAfterLastRequest = System.currentTimeMillis() - lastRefreshTime;
        if (timeElapsedAfterLastRequest > 60 * 1000) {//1min
            scheduleInitialRefresh();
        } else {
            scheduleRefresh(timeElapsedAfterLastRequest);
        }
    }

    /**
     * Removes the child layers from the map but keeps them in the list, then stops polling through
     * onStart.
     */
    @Override
    public synchronized void onUpdate() {
        synchronized (trafficLayers) {
            for (VectorLayer trafficLayer : trafficLayers) {
                mapView.getLayers().remove(trafficLayer);
            }
            onStart();
        }
    }

    /**
     * Timer task that runs fetchTraffic on the timer's thread each time it fires.
     */
    private class RefreshTask extends TimerTask {
        @Override
        public void run() {
            Log.d("DEVTAG", "run: time task traffic");
            fetchTraffic();
        }
    }
}
