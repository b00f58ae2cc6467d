/*
 * Hosts the main map and ties it to the host activity, which it casts to MainActivity2 throughout.
 * It wires map gestures, map buttons, the orientation sensor and location tracking. It keeps named
 * vector layers in the shared LayerRegistry ("__PIN", "__POI", "__RESULT", "__ACCURACY",
 * "__POLYGON", "__MARKERS", "__user_layer"), and callers use its public methods to draw or clear
 * them. createView assigns every view and layer field, so it must run before initViews, initData
 * and bindListeners. onResume starts the sensor, location tracking and the layers, and onPause
 * stops them. The flags followUser, firstLocationPending, compassMode and signalResult are shared
 * between the touch, location and sensor callbacks and decide when the camera moves or rotates.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.DbMarkerItem;
import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.map.utils.BitmapHelper;
import org.zenvevex.neshan.NeshanConfig;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.IntentLauncher;
import org.zenvevex.neshan.handler.NavigatorServiceResolver;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.geometry.GeometryType;
import org.zenvevex.neshan.geometry.MapFeature;
import org.zenvevex.neshan.layers.AbstractMapLayer;
import org.zenvevex.neshan.layers.LayerManager;
import org.zenvevex.neshan.layers.LayerRegistry;
import org.zenvevex.neshan.layers.LocationMarker;
import org.zenvevex.neshan.layers.UserMarkerLayer;
import org.zenvevex.neshan.map.markers.BusLineLayer;
import org.zenvevex.neshan.map.markers.MapMarker;
import org.zenvevex.neshan.map.markers.MetroLineLayer;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.core.NeshanFragment;
import org.zenvevex.neshan.model.core.LayerMapItem;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.tools.GeoParser;
import org.zenvevex.neshan.tools.LocationTracker;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.MapLayers;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.MapBounds;
import org.talsario.core.MapPos;
import org.talsario.core.ScreenBounds;
import org.talsario.core.ScreenPos;
import org.talsario.datasources.LocalVectorDataSource;
import org.talsario.graphics.Color;
import org.talsario.layers.VectorLayer;
import org.talsario.styles.LineStyle;
import org.talsario.styles.LineStyleBuilder;
import org.talsario.styles.MarkerStyle;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.styles.PointStyle;
import org.talsario.styles.PointStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Line;
import org.talsario.vectorelements.Marker;
import org.talsario.vectorelements.Point;
import org.talsario.vectorelements.Polygon;
import org.talsario.vectorelements.VectorElement;
import org.talsario.wrappedcommons.MapPosVector;

public class FloatMapFragment extends NeshanFragment implements SensorEventListener, View.OnClickListener {

    /**
     * Set on every location fix in onLocationUpdate to the fix's projected map position. It stays
     * null until the first fix arrives.
     */
    private MapPos userPosition = null; // Receive the location from gps
    /**
     * Makes sure loadPointsAround runs once, on the first fix that arrives while the view is
     * ready.
     */
    private boolean userPositionSent = false;
    /**
     * When true, the next fix centres the map even if followUser is false. handleIntent clears it
     * so the first fix does not pan away from a target opened by an intent.
     */
    private boolean firstLocationPending = true;
    /**
     * Set by the GPS button and cleared by any touch on the map. While true, every fix recentres
     * the map.
     */
    private boolean followUser = false;
    /**
     * Holds the last rotation applied to the compass button or to the map. onSensorChanged
     * compares against it to choose between an animated and an instant rotation.
     */
    private float signalResult = 0;
    private float newRotationTo = 0;
    /**
     * When true, the map rotation follows the orientation sensor. onCompassClick sets it only
     * after its 600 ms delay and clears it on the next click.
     */
    private boolean compassMode = false;

    private MapView map;
    private ImageButton ibCompass;
    private ImageButton ibGPS;
    private ImageButton ibConnectionStatus;
    private View vZoom;
    private View vMapAction;
    private ImageButton ibZoomIn;
    private ImageButton ibZoomOut;
    private TextView tvCopyright;
    /**
     * Holds the location marker, and is removed and re-added to keep it above other layers. A tap
     * on one of its Point elements opens the road detail at that point.
     */
    private VectorLayer vectorLayer;
    private LocationMarker locationOverlay;
    private SensorManager mSensorManager;
    /**
     * Collects rounded azimuth readings until there are two; it is cleared after each averaged
     * pair.
     */
    private ArrayList<Float> mSensorEventBuffer;

    /**
     * This is a LayerRegistry, despite the field name. Every "__" layer in this class is added,
     * checked and removed through it by name.
     */
    private LayerRegistry layerManager;
    private AbstractMapLayer poiLayer;

    /**
     * Built once, lazily, in ensurePinLayer and reused for every pin.
     */
    private MarkerStyle pinStyle;
    /**
     * Also holds the route line built by addRoutePoint, so clearPin removes both pins and route.
     */
    private MarkerDataSource pinCollection;

    private LineStyle routeLineStyle;
    /**
     * Accumulates every point passed to addRoutePoint until clearPin deletes it.
     */
    private MapPosVector routePositions;
    private Line routeLine;

    /**
     * Layer names queued by addPendingLayer; flushPendingLayers removes them from the registry and
     * empties the list.
     */
    private List<String> pending_layers;
    private LocationTracker locationTracker;
    private AbstractMapLayer clickablePinLayer;
    /**
     * Lines (bus, metro, taxi) that the detail sheets draw, with their stations.
     */
    private LocalVectorDataSource markerLayer;

    @Override
    protected void bindListeners() {
        // A long press opens the road detail at the pressed position, but only when the activity's
        // canNavigateBack returns true. The activity call is made through runOnUiThread, and
        // returning true marks the press as handled.
        map.setOnLongPressListener(new MapView.OnMapClickListener() {
            @Override
            public boolean onMapClick(final MapPos pos,
                           MapView mapView) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (((MainActivity2) getActivity()).canNavigateBack()) {
                            ((MainActivity2) getActivity()).showRoadDetailByPos(pos);
                        }
                    }
                });
                return true;
            }
        });

        map.setOnTapListener(new MapView.OnMapClickListener() {
            @Override
            public boolean onMapClick(MapPos pos,
                           MapView mapView) {
                // Taps on the map itself are not acted on; element taps go through the vector
                // layers' accept listeners instead.
                return false;
            }
        });

        map.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v,
                                    MotionEvent event) {
                // Any touch stops follow mode so the next location fix does not pull the map back
                // while the user drags. Returning false leaves the event unconsumed, so the map
                // still pans and zooms.
                stopFollowing();
                return false;   //continue
            }
        });

        map.setOnMapMovedListener(new MapView.OnMapMovedListener() {
            @Override
            public void onMapMoved(MapView mapView) {
                // Keeps the compass button's rotation and the location marker's zoom-dependent
                // drawing in step with every camera change.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setCompassRotation(map.getMapRotation());
                        if (locationOverlay != null)
                            locationOverlay.setZoom(map.getZoom());
                    }
                });
            }
        });

        ibCompass.setOnClickListener(this);
        ibGPS.setOnClickListener(this);
        ibConnectionStatus.setOnClickListener(this);
        ibZoomIn.setOnClickListener(this);
        ibZoomOut.setOnClickListener(this);
    }

    public void stopFollowing() {
        followUser = false;
    }

    public void setCompassRotation(float rotation) {
        // Also records the value in signalResult, so the sensor path compares against what is
        // actually shown.
        ibCompass.setRotation(rotation);
        signalResult = rotation;
    }

    @Override
    protected void initData() {
        // The base map is configured from the first entry of the application's layer list.
        // vectorLayer is added only afterwards, which places it after the base map's layers.
        MapLayers.configureMapView(getActivity(), map,
                ((NeshanApplication) getActivity().getApplication()).getLayers().get(0));

        map.getLayers().add(vectorLayer);

        layerManager.setMapView(map);

        if (StringUtils.isNotEmpty(NeshanConfig.reservedTextB)) {
            tvCopyright.setVisibility(View.VISIBLE);
            tvCopyright.setText(NeshanConfig.reservedTextB);
        } else {
            tvCopyright.setVisibility(View.GONE);
        }

        ibCompass.setVisibility(View.VISIBLE);

        scheduleConnectionCheck();
    }

    private void scheduleConnectionCheck() {
        // Waits 5000 ms before checking. If the ping state is online, the status button is hidden.
        // Otherwise it is shown, and a ping is started only when a network connection exists.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppHelper.isPingOnline(getActivity())) {
                    hideConnectionStatus();
                } else {
                    if (AppHelper.hasNetworkConnection(getActivity())) {
                        showConnectionStatus();
                        PingService.ping(getActivity());
                    } else {
                        showConnectionStatus();
                    }
                }
            }
        }, 5000);
    }

    @Override
    protected void initViews() {
        // mutate() gives each button its own drawable state, so the tint does not spread to other
        // users of the same drawable.
        ibGPS.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        ibConnectionStatus.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        ibZoomIn.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        ibZoomOut.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        if (!StringUtils.isNotEmpty("http://tiles.example/"))
            hideConnectionStatus();
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        // Registers this fragment with the activity before any field is assigned, so the activity
        // must not use the map until createView returns.
        View view = inflater.inflate(R.layout.float_map_fragment, null);

        ((MainActivity2) getActivity()).setMapFragment(this);
        map = (MapView) view.findViewById(R.id.mvMain);
        ibCompass = (ImageButton) view.findViewById(R.id.ibCompass);
        ibGPS = (ImageButton) view.findViewById(R.id.ibGPS);
        ibConnectionStatus = (ImageButton) view.findViewById(R.id.ibConnectionStatus);
        vZoom = view.findViewById(R.id.vZoom);
        vMapAction = view.findViewById(R.id.vMapAction);
        ibZoomIn = (ImageButton) view.findViewById(R.id.ibZoomIn);
        ibZoomOut = (ImageButton) view.findViewById(R.id.ibZoomOut);
        tvCopyright = (TextView) view.findViewById(R.id.tvCopyright);
        mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        mSensorEventBuffer = new ArrayList<>();
        // The accept listener opens the road detail at the centre of a tapped Point when
        // canNavigateBack allows it. It returns true only for Points, and false for every other
        // element type.
        vectorLayer = new VectorLayer(new AbstractMapLayer() {
            @Override
            public boolean accept(final VectorElement element) {
                if (element instanceof Point) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (((MainActivity2) getActivity()).canNavigateBack()) {
                                ((MainActivity2) getActivity()).showRoadDetailByPos(element.getGeometry().getCenterPos());
                            }
                        }
                    });

                    return true;
                }

                return false;
            }
        });
        // The location marker draws into vectorLayer, so hiding or reordering vectorLayer also
        // hides or reorders the marker.
        locationOverlay = new LocationMarker(getActivity(), vectorLayer);
        // The registry comes from the activity-wide LayerManager singleton, so layers added here
        // are shared with other users of that registry.
        layerManager = LayerManager.getInstance((MainActivity2) getActivity()).getLayerRegistry();
        layerManager.setMapView(map);
        pending_layers = new ArrayList<>();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity2) getActivity()).resetFragments();
        // Registered here and unregistered in onPause(), so sensor events arrive only between the two
        // calls.
        mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_FASTEST);
        // Runs on every resume, so a new location listener is added each time. onPause calls
        // LocationTracker.reset.
        startLocationTracking();
        // Zoom buttons follow the setting each time the fragment resumes;
        // updateZoomControlVisibility applies the same rule on demand.
        if (!SettingsActivity.isZoomEnabled(getActivity()))
            vZoom.setVisibility(View.INVISIBLE);
        else {
            vZoom.setVisibility(View.VISIBLE);
        }
        // Layers resume here and pause in onPause().
        layerManager.resumeLayers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Reverses each step of onResume: it unregisters the sensor, resets the tracker and pauses
        // the layers.
        mSensorManager.unregisterListener(this);
        LocationTracker.reset();
        layerManager.pauseLayers();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibCompass:
                onCompassClick();
                break;
            case R.id.ibConnectionStatus:
                // With no network at all, only the dialog is shown and the ping state is not
                // checked.
                if (!AppHelper.hasNetworkConnection(getActivity())) {
                    AppHelper.showNoInternetDialog(getActivity());
                    break;
                }
                if (!AppHelper.isPingOnline(getActivity())) {
                    IntentLauncher.startPingService(getActivity());
                    // A toast is shown only when a ping time is already stored. A stored 0, or no
                    // value at all, means no ping has been recorded yet, so no message appears.
                    Long lastPing = Long.valueOf(getActivity().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getLong("ping_time", 0L));
                    if (lastPing != 0)
                        Toast.makeText(getActivity(), getString(R.string.no_ping), Toast.LENGTH_LONG).show();
                } else {
                    hideConnectionStatus();
                }
                break;
            case R.id.ibGPS:
                // Runs only when requestLocationPermission returns true. Follow mode is switched
                // on even when startLocating fails and the GPS dialog is shown, so the first later
                // fix recentres the map.
                if (AppHelper.requestLocationPermission(getActivity())) {
                    if (!locationTracker.startLocating()) {
                        AppHelper.showGpsDialog(getActivity());
                    } else {
                        Toast.makeText(getActivity(), R.string.location_searching, Toast.LENGTH_SHORT).show();
                    }
                    followUser = true;
                    // Brings the location marker's layer above any layer added since, so the
                    // marker stays visible.
                    moveVectorLayerToTop();
                }
                break;
            case R.id.ibZoomIn:
                // Zooms in by 1.5 levels; the zoom-out case below uses the negative delta.
                map.zoom(1.5f, 0.4f);
                break;
            case R.id.ibZoomOut:
                map.zoom(-1.5f, 0.4f);
                break;
        }
    }

    public void addPendingLayer(String layerName) {
        // Created lazily because callers may queue names before createView runs. Duplicates are
        // kept.
        if (pending_layers == null)
            pending_layers = new ArrayList<>();
        pending_layers.add(layerName);
    }

    public void flushPendingLayers() {
        if (pending_layers == null)
            pending_layers = new ArrayList<>();
        // The removal runs only when the map and its layer list exist. The list is cleared in
        // every case, so names queued before the map exists are dropped without being removed.
        if (map != null && map.getLayers() != null && (pending_layers != null) && (pending_layers.size() > 0)) {
            for (String name : pending_layers) {
                LayerManager.getInstance((MainActivity2) getActivity()).getLayerRegistry().removeLayer(name, true);
            }
        }
        pending_layers.clear();
    }

    public void handleIntent(final Intent intent) {
        // Stops the first GPS fix from pulling the camera away from the place the intent opens.
        firstLocationPending = false;
        NavigatorServiceResolver.stopNavigator(getActivity());
        // Parsing starts 1500 ms later, after the navigator has been asked to stop.
        new Handler().postDelayed(() -> routeFromIntent(intent), 1500);
    }

    private void routeFromIntent(Intent intent) {
        // GeoParser delivers its result through the callback, which passes the parsed fields on to
        // handleGeoParser.
        new GeoParser(getActivity(), intent, parser -> handleGeoParser(parser));
    }

    private void handleGeoParser(GeoParser parser) {
        FloatRoutingFragment routing_fragment = (FloatRoutingFragment) getActivity().getSupportFragmentManager().findFragmentByTag("routing");
        if (routing_fragment != null) {
            // Routes drawn by an earlier routing screen are removed before any new result is
            // shown.
            routing_fragment.removeRouteLayers();
        }
        // Direction mode opens routing from A to B only when B is in bounds; otherwise it shows an
        // out-of-range toast. A is not checked in this branch.
        if (parser.mode == GeoParser.Mode.direction) {
            if (parser.isPointBInBounds()) {
                ((MainActivity2) getActivity()).openRouting(parser.pointA, parser.titleA, parser.pointB, parser.titleB, false, false, true);
            } else {
                Toast.makeText(getActivity(), "مکان مورد نظر خارج از محدوده است", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (parser.isPointAInBounds()) {
                // In point mode with no index, the nearest database point becomes the index. A
                // non-zero index is looked up on the server and replaced by the returned item's
                // id, or by 0 if nothing comes back. For example, a point intent near stored point
                // 42 ends with a marker and the detail for 42. A point with no stored point nearby
                // ends with 0 and the road detail at A.
                if (parser.index == 0 && parser.mode == GeoParser.Mode.point) {
                    parser.index = addPointMarkerByPos(parser.pointA);
                } else if (parser.index != 0) {
                    PoiItem item = MapIcons.loadPointsByServer(getActivity(), parser.index);
                    if (item != null) {
                        parser.index = item.getId();
                    } else {
                        parser.index = 0;
                    }
                }
                if (parser.index != 0) {
                    addPointMarker(parser.index);
                    getActivity().runOnUiThread(() -> showRouteResult(parser));
                } else {
                    getActivity().runOnUiThread(() -> showPointResult(parser));
                }
                // The camera moves to A at zoom 17.5 in both the marker case and the road case.
                map.moveToPosition(parser.pointA, 17.5f, 0.5f);
            } else {
                Toast.makeText(getActivity(), "مکان مورد نظر خارج از محدوده است", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void showRouteResult(GeoParser parser) {
        ((MainActivity2) getActivity()).resetFragments();
        ((MainActivity2) getActivity()).showPointDetail(parser.index, true);
    }

    private void showPointResult(GeoParser parser) {
        ((MainActivity2) getActivity()).resetFragments();
        ((MainActivity2) getActivity()).showRoadDetailByPos(parser.pointA);
    }

    private int addPointMarkerByPos(MapPos pos) {
        // Binds the WKT point as ?1, which is used twice: once in a buffer of 5 (in the geometry's
        // units) for the bounding-box overlap (&&) prefilter, and once to order by exact distance.
        // LIMIT 1 keeps only the nearest row.
        try (PreparedStatement pst = ServiceFactory.getConnection(getContext()).prepareStatement("SELECT id FROM points WHERE ST_BUFFER(ST_GEOMFROMTEXT(?1),5) && GEOMETRY order by st_distance(ST_GEOMFROMTEXT(?1),GEOMETRY) LIMIT 1")) {
            // Locale.UK makes %f use '.' as the decimal separator, so the WKT is built the same
            // way under every device locale.
            pst.setString(1, String.format(Locale.UK, "POINT(%f %f)", pos.getX(), pos.getY()));
            ResultSet result = pst.executeQuery();
            if (result.next()) {
                return result.getInt("id");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Returns 0 when no point is within the buffer or when the query fails; handleGeoParser
        // treats 0 as "no point".
        return 0;
    }

    private void addPointMarker(int index) {
        PoiItem item = MapIcons.loadPointById(getActivity(), index);
        if (item != null) {
            // Only one result marker exists at a time, since "__RESULT" is removed before it is
            // rebuilt. If the id is not found, the previous result marker stays.
            layerManager.removeLayer("__RESULT", false);

            MarkerDataSource vectorElements = new MarkerDataSource(MapView.projection);
            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
            markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapHelper.toBitmap(MapIcons.getIcon(getActivity(), item.getType()))));
            markerStyleBuilder.setSize(15);
            // The result marker is drawn at size 15 with its type's icon and is not hidden by
            // overlapping markers.
            markerStyleBuilder.setHideIfOverlapped(false);
            vectorElements.add(new Marker(item.getPosition(), markerStyleBuilder.buildStyle()));

            layerManager.addVectorLayer(vectorElements, "__RESULT", false);
        }
    }

    public void hideConnectionStatus() {
        // Hides the button only while the ping state is online, or when the tile address constant
        // is empty.
        if (AppHelper.isPingOnline(getActivity()) || !StringUtils.isNotEmpty("http://tiles.example/")) {
            ibConnectionStatus.setVisibility(View.GONE);
        }
    }

    public void showConnectionStatus() {
        if (StringUtils.isNotEmpty("http://tiles.example/")) {
            ibConnectionStatus.setVisibility(View.VISIBLE);
        }
    }

    public void hideGpsButton() {
        if (ibGPS != null)
            ibGPS.setVisibility(View.GONE);
    }

    public void showGpsButton() {
        if (ibGPS != null)
            ibGPS.setVisibility(View.VISIBLE);
    }

    public void setMapActionBottomMarginDp(int height) {
        if (vMapAction != null) {
            ((RelativeLayout.LayoutParams) vMapAction.getLayoutParams()).setMargins(0, 0, DimenUtils.dpToPx(getContext(), 18), DimenUtils.dpToPx(getContext(), height));
            vMapAction.requestLayout();
        }
    }

    public void setMapActionBottomMargin(int height) {
        if (vMapAction != null) {
            ((RelativeLayout.LayoutParams) vMapAction.getLayoutParams()).setMargins(0, 0, DimenUtils.dpToPx(getContext(), 18), height);
            vMapAction.requestLayout();
        }
    }

    public void resetMapActionMargin() {
        if (vMapAction != null) {
            ((RelativeLayout.LayoutParams) vMapAction.getLayoutParams()).setMargins(0, 0, DimenUtils.dpToPx(getContext(), 18), DimenUtils.dpToPx(getContext(), StringUtils.isNotEmpty(NeshanConfig.reservedTextB) ? 68 : 60));
            vMapAction.requestLayout();
        }
    }

    public void setCompassTopMarginDp(int height) {
        if (ibCompass != null) {
            ((RelativeLayout.LayoutParams) ibCompass.getLayoutParams()).setMargins(DimenUtils.dpToPx(getContext(), 18), DimenUtils.dpToPx(getContext(), height), 0, 0);
            ibCompass.requestLayout();
        }
    }

    public void resetCompassMargin() {
        if (ibCompass != null) {
            ((RelativeLayout.LayoutParams) ibCompass.getLayoutParams()).setMargins(DimenUtils.dpToPx(getContext(), 18), DimenUtils.dpToPx(getContext(), 68), 0, 0);
            ibCompass.requestLayout();
        }
    }

    public void hideZoomControls() {
        vZoom.setVisibility(View.INVISIBLE);
    }

    public void updateZoomControlVisibility() {
        if (!SettingsActivity.isZoomEnabled(getActivity()))
            vZoom.setVisibility(View.INVISIBLE);
        else {
            vZoom.setVisibility(View.VISIBLE);
        }
    }

    public MapView getMapView() {
        return map;
    }

    public LayerRegistry getLayerManager() {
        return layerManager;
    }

    public LocationTracker getLocationTracker() {
        return locationTracker;
    }

    public AbstractMapLayer getPoiLayer() {
        // Creates and registers the POI layer on first use, so callers never see null.
        ensurePoiLayer();
        return poiLayer;
    }

    public MapPos getUserPosition() {
        return userPosition;
    }

    public void addPin(MapPos pos) {
        // Adds a pin without removing earlier ones; replacePin clears them first.
        ensurePinLayer();

        pinCollection.add(new Marker(pos, pinStyle));
    }

    public void replacePin(MapPos pos) {
        clearPin();
        addPin(pos);
    }

    public void clearPin() {
        if (routePositions != null) {
            // The route points and the pin collection are deleted and nulled, so the next addPin
            // or addRoutePoint builds new ones.
            routePositions.delete();
            routePositions = null;
        }
        if (pinCollection != null) {
            pinCollection.removeAll();
            pinCollection.delete();
            pinCollection = null;
        }
        if (getLayerManager() != null) {
            getLayerManager().removeLayer("__PIN", false);
        }
    }

    public void addRoutePoint(MapPos pos) {
        // Requires pinCollection to exist already, for example after addPin, because
        // ensureRouteLayer does not create it.
        ensureRouteLayer();

        routePositions.add(pos);
        // Each call builds a new Line over all points so far, and ensureRouteLayer has already
        // removed the previous one. The collection therefore always holds a single line through
        // every point.
        routeLine = new Line(routePositions, routeLineStyle);
        pinCollection.add(routeLine);
    }

    public void clearClickablePin() {
        if (clickablePinLayer != null) {
            clickablePinLayer.removeAll();
            clickablePinLayer.delete();
            clickablePinLayer = null;
        }
        if (getLayerManager() != null) {
            getLayerManager().removeLayer("__PIN_CLICKABLE", false);
        }
    }

    public void showAccuracyCircle(MapPos pos, int radius) {
        // Only one accuracy circle exists, because the old "__ACCURACY" layer is removed before
        // the new one is added. The polygon is the buffer of radius around pos.
        layerManager.removeLayer("__ACCURACY", false);

        Polygon polygon = MapLayers.createPolygon(0x99FFBA7A, MapLayers.bufferToPositions(pos, radius));
        MarkerDataSource vectorElements = new MarkerDataSource(MapView.projection);
        vectorElements.add(polygon);
        layerManager.addVectorLayer(vectorElements, "__ACCURACY", false);
    }

    public void clearAccuracyCircle() {
        getLayerManager().removeLayer("__ACCURACY", false);
    }

    public void hideVectorLayer() {
        vectorLayer.setVisible(false);
    }

    public void showVectorLayer() {
        vectorLayer.setVisible(true);
        moveVectorLayerToTop();
    }

    public void moveVectorLayerToTop() {
        // Removing and re-adding the layer moves it to the end of the map's layer list.
        map.getLayers().remove(vectorLayer);
        map.getLayers().add(vectorLayer);
    }

    public void showPolygon(Polygon polygon) {
        // Replaces any earlier polygon, so at most one is shown.
        layerManager.removeLayer("__POLYGON", false);

        MarkerDataSource vectorElements = new MarkerDataSource(MapView.projection);
        vectorElements.add(polygon);
        layerManager.addVectorLayer(vectorElements, "__POLYGON", false);
    }

    public void clearPolygon() {
        getLayerManager().removeLayer("__POLYGON", false);
    }

    public void addItemToLayer(MapFeature mapFeature, boolean bool) {
        // Switches the feature's layer on or off through the shared LayerManager, the same call
        // the layers screen uses.
        LayerManager.getInstance((MainActivity2) getActivity()).toggleLayer(mapFeature, bool);
    }

    public void showPlaceResult(final PoiItem item) {
        ((MainActivity2) getActivity()).hideTopFragment(false);
        // The POI layer is emptied before the null check, so a null item still clears the previous
        // selection.
        clearPoiLayer();
        if (item == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Nothing is opened for an item with an empty type. openDetail decides whether the
                // item is drawn on the POI layer: every case except a non-road point with a
                // positive id draws it.
                if (StringUtils.isNotEmpty(item.getType())) {
                    boolean openDetail = true;
                    switch (item.getType()) {
                        case "bus":
                            String num = "";
                            MapPos pos = null;
                            // A "bus" item that is a BusLineLayer supplies its line number and
                            // position. Any other "bus" item supplies its number, and the detail
                            // is opened with a null position.
                            try {
                                num = ((BusLineLayer) item).getLineNumber();
                                pos = item.getPosition();
                            }catch (ClassCastException e){
                                num = item.getNumber();
                            }
                            ((MainActivity2) getActivity()).showBusLineDetail(item.getId(), num, pos);
                            break;

                        case "taxi":
                            ((MainActivity2) getActivity()).showTaxiDetail(item.getId());
                            break;

                        case "busstations":
                            ((MainActivity2) getActivity()).showBusStationDetail(item.getId());
                            break;

                        case "metro":
                            ((MainActivity2) getActivity()).showMetroLineDetail(item.getId());
                            break;


                        default:
                            // A non-road item with a positive id opens the point detail and is not
                            // drawn here. A road item, or one with id 0 or less, opens the road
                            // detail by node.
                            if (!item.isRoad() && item.getId() > 0) {
                                openDetail = false;
                                ((MainActivity2) getActivity()).showPointDetail(item.getId(), true);
                            } else {
                                ((MainActivity2) getActivity()).showRoadDetailByNode(item);
                            }
                            break;
                    }
                    if (openDetail)
                        item.addToLayer(getActivity(), poiLayer);
                }
            }
        });
        // The camera moves only when canNavigateBack allows it or the item is a bus or metro line.
        if (((MainActivity2) getActivity()).canNavigateBack() || item.getType().equals("bus") || item.getType().equals("metro")) {
            float zoom = item.getZoom();
            // Zoom 0 becomes 15, zoom below 14 gains 1.5 (12 becomes 13.5), and zoom from 14 up to
            // 16 is kept. At 16 or more the current zoom is kept if it is higher, so the map never
            // zooms out, for example 16.5 with the map at 18 stays at 18.
            if (zoom == 0) {
                zoom = 15;
            } else if (zoom < 14) {
                zoom += 1.5f;
            }
            // Matches the exact class, so subclasses of these types take the moveToPosition
            // branch.
            if (item.getClass() == BusLineLayer.class || item.getClass() == MapMarker.class || item.getClass() == MetroLineLayer.class) {
                fitToDataExtent();
            } else {
                map.moveToPosition(item.getPosition(), zoom < 16 ? zoom : Math.max(zoom, map.getZoom()), 0.5f);
            }
        }
    }

    private void fitToDataExtent() {
        fitToDataExtent(poiLayer);
    }

    private void fitToDataExtent(LocalVectorDataSource layer) {
        // An infinite minimum X is taken as an empty data source, and the camera is not moved.
        if (Double.isInfinite(layer.getDataExtent().getMin().getX())) {
            return;
        }

        // Two points at the layer extent's corners are put into a new source, and that source's
        // extent is used as the bounds to fit.
        PointStyleBuilder pointsStyle = new PointStyleBuilder();
        PointStyle pointStyle = pointsStyle.buildStyle();
        LocalVectorDataSource vectorDataSource = new LocalVectorDataSource(MapView.projection);
        vectorDataSource.add(new Point(layer.getDataExtent().getMin(), pointStyle));
        vectorDataSource.add(new Point(layer.getDataExtent().getMax(), pointStyle));

        MapBounds bounds = new MapBounds(vectorDataSource.getDataExtent().getMin(), vectorDataSource.getDataExtent().getMax());

        // The fit area is inset 12 dp on each side, 32 dp at the top and 16 dp at the bottom.
        ScreenBounds screenBounds = new ScreenBounds(new ScreenPos(DimenUtils.dpToPx(getContext(), 12), DimenUtils.dpToPx(getContext(), 32)), new ScreenPos(map.getWidth() - DimenUtils.dpToPx(getContext(), 12), map.getHeight() - DimenUtils.dpToPx(getContext(), 16)));
        map.moveToFitBounds(bounds, screenBounds, false, false, true, 0.5f);

    }

    public void clearPoiLayer() {
        // The layer is emptied, then removed and re-added, so "__POI" stays registered exactly
        // once and holds nothing.
        ensurePoiLayer();
        poiLayer.removeAll();
        layerManager.removeLayer("__POI", false);
        layerManager.addVectorLayer(poiLayer, "__POI", false);
    }

    private void ensurePoiLayer() {
        if (poiLayer == null) {
            poiLayer = new AbstractMapLayer() {
                @Override
                public boolean accept(final VectorElement element) {
                    // An element is acted on only when it has both "id" and "type" metadata. Bus
                    // stations reopen through showPlaceResult, points open their detail, and other
                    // types are ignored. A non-numeric id is caught and printed.
                    final String id = element.getMetaDataElement("id");
                    final String type = element.getMetaDataElement("type");
                    if (StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(type)) {
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        int id_int = Integer.parseInt(id);
                                        switch (type) {
                                            case "busstations":
                                                showPlaceResult(new PoiItem(id_int, element.getGeometry().getCenterPos(), "", "", "busstations", ""));
                                                break;

                                            case "point":
                                                ((MainActivity2) getActivity()).showPointDetail(id_int, false);
                                                break;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Returns true for every element, including those without metadata.
                    return true;
                }
            };
            layerManager.addVectorLayer(poiLayer, "__POI", false);
        } else {
            // Registers the existing layer again if something removed "__POI" from the registry.
            if (!layerManager.hasLayer("__POI"))
                layerManager.addVectorLayer(poiLayer, "__POI", false);
        }
    }

    public LocalVectorDataSource getMarkerLayer() {
        // Created lazily and registered under "__MARKERS" when the registry lacks it, so addLayer
        // and showMarker always draw into a registered layer.
        if (markerLayer == null)
            markerLayer = new LocalVectorDataSource(MapView.projection);
        if (!layerManager.hasLayer("__MARKERS"))
            layerManager.addVectorLayer(markerLayer, "__MARKERS", false);
        return markerLayer;
    }

    /**
     * Draws the line (and a bus or metro line's stations) over what is already there.
     */
    public void addLayer(MapMarker marker) {
        // The marker draws its line, and a bus or metro line's stations, into the shared marker
        // layer.
        marker.addStations(getActivity(), getMarkerLayer());
    }

    /**
     * Replaces the drawn lines with this one and fits the map to it.
     */
    public void showMarker(MapMarker marker) {
        clearMarkers();
        addLayer(marker);
        fitToDataExtent(markerLayer);
    }

    public void clearMarkers() {
        // Does nothing if the marker layer has never been created.
        if (markerLayer != null)
            markerLayer.removeAll();
    }

    /**
     * Removes what a detail sheet put on the map: the shown place, the pin and the drawn lines.
     */
    public void clearSelection() {
        // Clears the shown place, the pin with its route, and the drawn lines; the accuracy circle
        // and the polygon stay.
        clearPoiLayer();
        clearPin();
        clearMarkers();
    }

    /**
     * A place without its own details is shown with the places of its layer, under the layer name: the layer is
     * switched on as in the layers screen.
     */
    public void showPoi(String layerName) {
        ((MainActivity2) getActivity()).showMessageFragment(layerName, "", R.color.theme_color);
        // The layer's table and id are read by its name. When a row exists, a Point feature for
        // that table is switched on; when none exists, only the title message has been shown.
        try (PreparedStatement pst = ServiceFactory.getConnection(getContext()).prepareStatement("SELECT `table`, id FROM layers WHERE name=?")) {
            pst.setString(1, layerName);
            ResultSet result = pst.executeQuery();
            if (result.next())
                addItemToLayer(new MapFeature(result.getString(1), GeometryType.Point, layerName, result.getInt(2), true), true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the current base map's layers before another one is set.
     */
    public void closeLayers() {
        // Removes each map key of the activity's current layer with the flag true, as
        // flushPendingLayers does.
        for (LayerMapItem item : ((MainActivity2) getActivity()).getCurrentLayer().maps)
            layerManager.removeLayer(item.key, true);
    }

    /**
     * Synchronized on this fragment; the point detail itself is opened through runOnUiThread.
     */
    public synchronized void applyRoutingResult(final DbMarkerItem item) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity2) getActivity()).showPointDetail(item.getDataId(), false);
            }
        });
    }

    public void showSearchResults(List<PoiItem> items, String query) {
        String type;
        ((MainActivity2) getActivity()).hideTopFragment(false);

        // items must not be empty, since the first item's type is read first. Its layer name
        // becomes the title, with built-in names for metro, taxi and bus when the layer name is
        // empty. Other unnamed types keep an empty title.
        type = MapIcons.getLayerName(getActivity(), items.get(0).getType());
        if (type.isEmpty()) {
            switch (items.get(0).getType()) {
                case "metro":
                    type = getString(R.string.metroLine);
                    break;
                case "taxi":
                    type = getString(R.string.taxiLine);
                    break;
                case "bus":
                    type = getString(R.string.busLine);
                    break;
            }
        }
        // An empty query adds the "near" string; otherwise the query is appended. For example, a
        // bus item with query "12" gives the bus line string followed by " - 12".
        if (!StringUtils.isNotEmpty(query)) {
            type = type + " - " + getActivity().getString(R.string.near);
        } else {
            type = type + " - " + query;
        }

        ((MainActivity2) getActivity()).showMessageFragment(type, items.get(0).getType(), R.color.theme_color);

        clearPoiLayer();
        for (PoiItem item : items) {
            item.addToLayer(getActivity(), poiLayer);
        }
        // Returns when the results added nothing with a finite extent.
        if (Double.isInfinite(poiLayer.getDataExtent().getMin().getX())) {
            return;
        }
        MapBounds bounds = new MapBounds(poiLayer.getDataExtent().getMin(), poiLayer.getDataExtent().getMax());
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;
        // Uses the display size in raw pixels with a fixed 48-pixel inset and 92 pixels at the
        // bottom, unlike the dp insets in fitToDataExtent.
        ScreenBounds screenBounds = new ScreenBounds(new ScreenPos(48,48), new ScreenPos(width-48,height-92));
        map.moveToFitBounds(bounds, screenBounds,true, 0.5f);

    }

    public void addUserLayer(int user_id) {
        // A user id of 0 is ignored. Otherwise "__user_layer" is replaced by a layer for that
        // user.
        if (user_id != 0) {
            UserMarkerLayer item = new UserMarkerLayer(getActivity(), user_id);
            layerManager.removeLayer("__user_layer", false);
            layerManager.addVectorLayer(item, "__user_layer", false);
        }
    }

    private void ensurePinLayer() {
        if (pinCollection == null) {
            pinCollection = new MarkerDataSource(MapView.projection);
        }
        // The style is built once, at size 20 with the ic_marker drawable, and is not hidden by
        // overlapping markers.
        if (pinStyle == null) {
            MarkerStyleBuilder pinStyleBuilder = new MarkerStyleBuilder();
            pinStyleBuilder.setSize(20);
            pinStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapHelper.toBitmap(getResources().getDrawable(R.drawable.ic_marker))));
            pinStyleBuilder.setHideIfOverlapped(false);
            pinStyle = pinStyleBuilder.buildStyle();
        }
        // Registers "__PIN" again when clearPin or anything else has removed it.
        if (!layerManager.hasLayer("__PIN"))
            layerManager.addVectorLayer(pinCollection, "__PIN", false);
    }

    private void ensureRouteLayer() {
        if (routeLineStyle == null) {
            LineStyleBuilder routeStyleBuilder = new LineStyleBuilder();
            routeStyleBuilder.setColor(new Color(0xA0FFBA7A));
            routeStyleBuilder.setWidth(3.2f);
            routeLineStyle = routeStyleBuilder.buildStyle();
        }
        if (routePositions == null) {
            routePositions = new MapPosVector();
        }

        // Removes the previous line so addRoutePoint can add a rebuilt one without leaving copies
        // behind.
        if (routeLine != null)
            pinCollection.removeElement(routeLine);
    }

    private void startLocationTracking() {
        // The tracker is a shared instance in the map's projection; its listener forwards each fix
        // with its projected position.
        locationTracker = LocationTracker.getInstance(getActivity(), MapView.projection);
        locationTracker.addListener((location, mapPos) -> onLocationUpdate(location, mapPos));
        locationTracker.start();
    }

    private boolean onLocationUpdate(Location location, MapPos mapPos) {
        // The camera moves on the first fix or in follow mode, to a zoom of at least 16. For
        // example, the map at zoom 12 goes to 16, and at 18 it stays at 18.
        if (firstLocationPending || followUser) {
            map.moveToPosition(mapPos, Math.max(16f, map.getZoom()), 0.5f);
        }
        firstLocationPending = false;
        userPosition = mapPos;
        // The marker is redrawn with the fix's accuracy on every fix, whether or not the camera
        // moves.
        locationOverlay.update(mapPos, location.getAccuracy(), map.getZoom(), true);
        // If the view is not ready, the flag stays false, so the next fix tries again.
        if (!userPositionSent && isViewReady()) {
            userPositionSent = true;
            ((MainActivity2) getActivity()).loadPointsAround(mapPos);
        }
        return false;
    }

    @Override
    public void onSensorChanged(final SensorEvent sensorEvent) {
        // Only values[0], the azimuth, is used, rounded to whole degrees before buffering.
        float rawValue = Math.round(sensorEvent.values[0]);
        mSensorEventBuffer.add(rawValue);
        // The first reading of each pair is only stored; work happens on the second.
        if (mSensorEventBuffer.size() < 2f) return;
        // average the buffered pair of readings
        // Readings on the other side of 0/360 from the first are unwrapped before summing.
        float first = mSensorEventBuffer.get(0);
        float sum = 0;
        for (int i = 0; i < mSensorEventBuffer.size(); i++) {
            float value = mSensorEventBuffer.get(i);
            // A reading more than 180 degrees from the first is moved by 360, so the pair is
            // averaged across the 0/360 seam and not the long way round.
            if (value - first > 180) {
                value -= 360;
            } else if (first - value > 180) {
                value += 360;
            }
            sum += value;
        }
        // Adding 360 and taking % 360 brings the mean back into 0 to 360. Example: 359 and 1 make
        // 1 into 361, the sum is 720, the mean is 360, and the result is 0. For 10 and 20 the
        // result is 15.
        float smoothedAzimuth = ((sum / 2f) + 360) % 360;
        mSensorEventBuffer.clear();
        // The location marker takes the smoothed bearing even when compass mode is off.
        locationOverlay.setBearing(smoothedAzimuth);
        // The map rotates only in compass mode and while the activity's stack is empty.
        if (compassMode && ((MainActivity2) getActivity()).getStackSize() <= 0) {

            newRotationTo = -smoothedAzimuth;
            final WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            final Display defaultDisplay = windowManager.getDefaultDisplay();
            int displayRotation = defaultDisplay.getOrientation();
            // The map rotation is the negated azimuth, shifted by the display rotation so it stays
            // aligned in landscape. Example: azimuth 30 at ROTATION_90 gives -30 - 90 = -120.
            switch (displayRotation) {
                case Surface.ROTATION_0:
                    break;
                case Surface.ROTATION_90:
                    newRotationTo += -90;
                    break;
                case Surface.ROTATION_180:
                    newRotationTo += 180;
                    break;
                case Surface.ROTATION_270:
                    newRotationTo += 90;
                    break;
            }
            // A change of more than 10 degrees from the last applied rotation is animated with
            // 210; smaller changes are applied at once to avoid jitter.
            if (Math.abs(signalResult - newRotationTo) > 10) {
                map.setMapRotation(newRotationTo, 210);
            } else {
                map.setMapRotation(newRotationTo, 0);
            }

            signalResult = newRotationTo;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    private void onCompassClick() {
        ((MainActivity2) getActivity()).handleIntent(new Intent("MAP_MOVE"));
        // Leaving compass mode makes the map rotatable again, then falls through to reset the
        // rotation to north.
        if (compassMode) {
            map.getOptions().setRotatable(true);
            compassMode = false;
        } else if (map.getMapRotation() == 0.0F && ((MainActivity2) getActivity()).getStackSize() == 0) {
            map.setTilt(50f, 0.6f);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    compassMode = true;
                }
            }, 600);
            return;
        }
        // Any other click turns the map back to north and sets signalResult to 0 so the next
        // comparison starts from north.
        map.setMapRotation(0.f, 0.5f);
        signalResult = 0;
    }
}
