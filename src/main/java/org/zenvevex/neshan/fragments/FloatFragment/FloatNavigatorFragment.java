/*
 * Runs a turn-by-turn navigation screen laid over the shared map. It starts or reattaches to a
 * background navigator service, takes the service's broadcast updates, and shows them in the
 * header, the speed gauge, the bottom bar and the map camera. Most of the setters also store their
 * value in NavigatorDataSaverHandler, so refresh can rebuild the screen from that saved state
 * after a resume, a rotation or a day/night switch. RouteLoadTask parses route geometry into a
 * fresh vector data source. ZoneLayerTask and ZoneOverlayTask add zone polygons and zoom-banded
 * label balloons read from a spatial database. stopNavigator either asks whether to keep the
 * service running or, once isFinished is set, clears the zone and route sources and returns the
 * map and activity to their normal state.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.rahatarmanahmed.cpv.CircularProgressView;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.linearref.LengthIndexedLine;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.h2gis.utilities.SFSUtilities;
import org.h2gis.utilities.SpatialResultSet;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.fragments.FloatFragment.helper.FloatFragment;
import org.zenvevex.neshan.fragments.SoundBarFragment;
import org.zenvevex.neshan.fragments.bottomSheetDialogFragment.CrowdReportBottomSheetDialogFragment;
import org.zenvevex.neshan.fragments.bottomSheetDialogFragment.arguments.MapStateBundles;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.handler.NavigatorServiceResolver;
import org.zenvevex.neshan.handler.OptionDialog;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.layers.PolygonLayer;
import org.zenvevex.neshan.model.RouteSegment;
import org.zenvevex.neshan.routing.cache.RouteDetails;
import org.zenvevex.neshan.routing.cache.RoutingUtils;
import org.zenvevex.neshan.tools.LocationTracker;
import org.zenvevex.neshan.tools.ScreenId;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.BitmapUtils2;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.MapLayers;
import org.zenvevex.neshan.util.PreferenceStore;
import org.zenvevex.neshan.util.RoundUtils;
import org.zenvevex.neshan.util.StringUtils;
import org.zenvevex.neshan.util.ViewAnimator;
import org.talsario.core.MapPos;
import org.talsario.core.MapRange;
import org.talsario.core.ScreenPos;
import org.talsario.datasources.LocalVectorDataSource;
import org.talsario.geometry.PolygonGeometry;
import org.talsario.layers.VectorLayer;
import org.talsario.styles.BalloonPopupMargins;
import org.talsario.styles.BalloonPopupStyle;
import org.talsario.styles.BalloonPopupStyleBuilder;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.styles.PointStyle;
import org.talsario.styles.PointStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.BalloonPopup;
import org.talsario.vectorelements.Line;
import org.talsario.vectorelements.Marker;
import org.talsario.vectorelements.Point;
import org.talsario.wrappedcommons.MapPosVector;

/**
 * A floating fragment shown on top of the activity's map. createView builds the views and restores
 * preference-driven state. initViews, bindListeners and initData then style the views, wire them
 * and start navigation. The broadcast receiver registered in onStart feeds live updates until
 * onStop.
 */
public class FloatNavigatorFragment extends FloatFragment {

    private ImageView iconView;
    private TextView distanceView, distanceUnitView, nextPositionView;

    private TextView timeView, remainingDistanceView, remainingTimeView;

    private ImageView listButton;

    private ImageButton modeButton, followButton, soundButton, settingsButton;

    private View topView, bottomView;

    private TextView speedView, maxSpeedView;

    private ImageView speedCameraIcon;
    private CircularProgressView speedProgressView;

    private TextView floatMessageView;

    private TextView positionView;

    private TextView mapView;

    private View listView;

    private LinearLayout listLayout;

    private ImageView crowdReportButton;

    private View crowdMessageLayout;

    private TextView crowdMessageView;

    /**
     * Current position marker, stored in routeDataSource. A route load replaces that source, so
     * the marker is only visible again after updatePositionMarker adds a new one.
     */
    private Point positionMarker;

    private View speedLayout;

    /**
     * Holds the route lines, the destination flag, the speed camera markers and the position
     * marker. RouteLoadTask replaces it on every load, and stopNavigator clears and deletes it.
     */
    private LocalVectorDataSource routeDataSource;

    private VectorLayer routeLayer;

    /**
     * Degree used for the last marker style. updateMarkerDegree compares against it to skip
     * rebuilding the bitmap for small heading changes.
     */
    private float markerDegreeCache;

    /**
     * lastRouteTime is the saved route time as of the last startRouteLoad, and refresh reloads
     * only when the saved time differs. lastUpdateTime is when the last setMapStatus broadcast
     * arrived.
     */
    private long lastRouteTime = 0, lastUpdateTime;
    /**
     * Number of samples averaged into timeScale. createView starts it at 1, so the initial
     * 2-second value counts as one sample.
     */
    private int updateCount;

    private NavigatorDataSaverHandler dataSaver;

    /**
     * When true, position updates move the camera. When false, they only move the marker.
     */
    private boolean followMode;

    /**
     * Defaults to night, but createView overwrites it from the stored preference before any view
     * is styled.
     */
    private boolean nightMode = true;

    private boolean isSoundActive;

    /**
     * Camera tilt and zoom that setSpeed picks by speed band and updateMapPosition applies to each
     * camera move.
     */
    private float tilt = 45, zoom = 19;

    /**
     * Lazily decoded marker image for the current theme. It is reset to null on a theme switch so
     * the other drawable gets decoded.
     */
    private Bitmap markerBitmap;

    /**
     * Label balloon sources shown by ZoneOverlayTask in three zoom bands: polygonLayer at 0–14,
     * midZoomLayer at 14–17 and closeZoomLayer at 17–22.
     */
    private MarkerDataSource polygonLayer;
    private MarkerDataSource midZoomLayer;
    private MarkerDataSource closeZoomLayer;

    /**
     * Route step for which the list rows were last built. The starting value of -1 differs from
     * any real step, so the first updateRouteList call builds the list.
     */
    private int currentLineNumber = -1;

    /**
     * Polygon layers filled in by ZoneLayerTask. crowdZoneOverlay receives the traffic_zone layer
     * and oddEvenOverlay the odd_even one.
     */
    private PolygonLayer oddEvenOverlay;
    private PolygonLayer crowdZoneOverlay;

    /**
     * Last speed limit received. setSpeed compares against it to show the limit and pick the gauge
     * color.
     */
    private int maxSpeed;

    /**
     * Set once the stop has been handled, so a repeated stopNavigator broadcast does nothing.
     */
    private boolean navigatorStopped = false;

    /**
     * Steps of the loaded route in display order. RouteLoadTask appends to it on the main thread,
     * and updateRouteList builds list rows from it.
     */
    private List<RouteSegment> routeSteps;

    /**
     * Running average of the seconds between setMapStatus broadcasts. It multiplies the requested
     * animation scale so the camera glides for about one update interval.
     */
    private float timeScale = 2;  //report interval in second

    /**
     * Map layer key that was active before navigation, so stopNavigator can put it back.
     */
    private String mapKey;

    /**
     * Created at most once by initNavigatorReceiver. The same instance is registered in onStart
     * and unregistered in onStop.
     */
    private BroadcastReceiver navigatorReceiver;

    /**
     * When true, stopNavigator tears the screen down at once. When false, it first asks the user
     * whether to stop or keep running in the background.
     */
    boolean isFinished = false;

    @Override
    protected void bindListeners() {

        /*
        ib_mode
         */
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggles the theme and stores it so createView picks it up next time.
                nightMode = !nightMode;
                PreferenceStore.getInstance(getContext()).putBoolean(ScreenId.Navigator, "nightMode", nightMode);

                // initViews reapplies all theme colors for the new mode.
                initViews();
                // Clearing the cached bitmap makes the next createMarkerStyle decode the marker
                // drawable for the new theme.
                markerBitmap = null;

                // Reloads the saved navigator state so the index and route read below are current.
                dataSaver.load();

                // Swaps the base map style to the dark or light navigator layer.
                MapLayers.replaceLayers(getActivity(), ((MainActivity2) getActivity()).getMapView(), nightMode ? "navigatorDark" : "navigatorLight", true, false);

                String savedTo = PreferenceStore.getInstance(getContext()).getString(ScreenId.Navigator, "savedTo", null);
                int index = dataSaver.getIndex();
                String route = dataSaver.getRoute();

                // The route is drawn again because RouteLoadTask picks different line variants for
                // night and day. Centering and rotation are off, so the camera stays where it is.
                if (StringUtils.isNotEmpty(savedTo) && StringUtils.isNotEmpty(route) && index > -1) {

                    // executeOnExecutor runs onPreExecute on this thread before returning, so the
                    // new routeDataSource already exists when updatePositionMarker adds the marker
                    // to it below.
                    startRouteLoad(route, index, savedTo, false, false);
                    dataSaver.load();
                    updatePositionMarker(dataSaver.pos, dataSaver.markerDegree);
                }
            }
        });

        /*
        ib_following
         */
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores camera following at the last saved position.
                enableFollowMode();
            }
        });

        /*
        ib_sound
         */
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SoundBarFragment soundBarFragment = new SoundBarFragment();
                soundBarFragment.show(getActivity().getSupportFragmentManager(),soundBarFragment.getTag());
            }
        });

        /*
        ib_setting
         */
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings dialog is a plain Dialog with a transparent background and no
                // title. The feature request must come before setContentView or Android throws.
                final Dialog openDialog = new Dialog(getActivity());
                Window window = openDialog.getWindow();

                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                openDialog.setCanceledOnTouchOutside(true);
                openDialog.setCancelable(true);
                openDialog.setContentView(R.layout.dialog_navigator_settings);
                View baseView = openDialog.findViewById(R.id.vBase);
                FontManager.applyFontToViews(getActivity(), (ViewGroup) baseView);
                openDialog.show();
            }
        });

        /*
        disable following mode
         */
        if (getMapView() != null) {

            getMapView().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // The touch is ignored until the view is ready, which avoids reaching into the
                    // activity's map fragment too early.
                    if (isViewReady()) {
                        ((MainActivity2) getActivity()).getMapFragment().stopFollowing();

                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            disableFollowMode();
                        }
                    }

                    // Returning false leaves the event to the map so panning and zooming still
                    // work.
                    return false;
                }
            });

            getMapView().setOnMapMovedListener(new MapView.OnMapMovedListener() {
                @Override
                public void onMapMoved(MapView sender) {

                    // In follow mode the camera itself is moved to each position, so pinning the
                    // marker to the focus point keeps it under the camera while the move animates.
                    if (followMode && positionMarker != null) {
                        positionMarker.setPos(sender.getFocusPos());
                    }
                }
            });
        }

        /*
        vTop
         */
        topView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Tapping the header toggles the upcoming-steps list, rebuilding it first if
                // needed.
                if (listView.isShown()) {

                    listView.setVisibility(View.GONE);
                    listButton.setVisibility(View.VISIBLE);

                } else {

                    updateRouteList();

                    // When no rows could be built the list stays hidden and the list button stays
                    // visible, so an empty panel never opens.
                    listView.setVisibility(listLayout.getChildCount() > 0 ? View.VISIBLE : View.GONE);
                    listButton.setVisibility(listLayout.getChildCount() > 0 ? View.GONE : View.VISIBLE);
                }
            }
        });
        crowdReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrowdReportBottomSheetDialogFragment bottomSheet = new CrowdReportBottomSheetDialogFragment();

                LocationTracker locationTracker = LocationTracker.getInstance(getContext(), MapView.projection);

                Bundle data = new Bundle();


                // The report needs both the navigator's saved position and the tracker's current
                // position. If either is null, only a toast is shown.
                if (dataSaver.getPos()!=null && locationTracker.getPosition()!=null) {
                    Bundle bundle = MapStateBundles.create(
                            dataSaver.getPos().getX(),
                            dataSaver.getPos().getY(),
                            locationTracker.getPosition().getX(),
                            locationTracker.getPosition().getY(),
                            dataSaver.getSpeed(),
                            dataSaver.getDegree()
                    );

                    data.putBundle("SEND_DATA_BUNDLE_TAG", bundle);

                    bottomSheet.setArguments(data);
                    bottomSheet.show(getFragmentManager(), "bottom_sheet_dialog_fragment_crowd_report");
                }else{
                    Toast.makeText(getContext(), "موقعیت یافت نشد.", Toast.LENGTH_LONG).show();
                }
            }

        });
    }

    /**
     * Syncs the sound button icon with the saved sound flag. It is public so other components can
     * call it after changing the setting.
     */
    public void updateSoundIcon() {
        isSoundActive = dataSaver.isActiveSound();

        if (isSoundActive) {
            soundButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
        } else {
            soundButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
        }
    }

    /**
     * Order matters: the map is prepared and the zone tasks started first, then the location and
     * distance are cleared, the receiver is created, and finally navigation is either started
     * fresh or restored from saved state.
     */
    @Override
    protected void initData() {

        setupMap();

        startBackgroundTasks();

        AppHelper.requestLocationPermission(getActivity());

        setLocation("");
        setDistance(0);

        initNavigatorReceiver();

        // A fresh start happens only when no navigator service is running and the caller did not
        // ask for LOAD_OLD. Otherwise the saved session is resumed.
        if (!NavigatorServiceResolver.isNavigatorRunning(getActivity()) && !getArguments().getBoolean("LOAD_OLD")) {

            Intent navigatorServiceIntent = new Intent(getActivity(), NavigatorServiceResolver.getNavigatorClass());

            navigatorServiceIntent.putExtra("toX", getArguments().getDouble("TO_X"));
            navigatorServiceIntent.putExtra("toY", getArguments().getDouble("TO_Y"));

            String to = getArguments().getString("TO");
            navigatorServiceIntent.putExtra("to", to);

            int index = getArguments().getInt("INDEX");
            navigatorServiceIntent.putExtra("index", index);

            String route = getArguments().getString("ROUTE");
            navigatorServiceIntent.putExtra("route", route);

            // Only a positive FROM_X counts as an explicit origin. Then the from coordinates go to
            // the service and are saved as the source, and otherwise no from extras are sent.
            if (getArguments().getDouble("FROM_X") > 0) {

                navigatorServiceIntent.putExtra("fromX", getArguments().getDouble("FROM_X"));
                navigatorServiceIntent.putExtra("fromY", getArguments().getDouble("FROM_Y"));

                dataSaver.setSrc(new MapPos(getArguments().getDouble("FROM_X"),
                        getArguments().getDouble("FROM_Y")));
            }

            // The zone keys and display names are paired by array index, and both arrays must stay
            // the same length.
            navigatorServiceIntent.putExtra("zone", new String[]{"traffic_zone", "odd_even"});
            navigatorServiceIntent.putExtra("zoneName", new String[]{"طرح ترافیک", "طرح زوج و فرد"});

            getActivity().startService(navigatorServiceIntent);

            // The time is saved before startRouteLoad so lastRouteTime records this route, and the
            // next refresh(true) does not load it a second time.
            if (StringUtils.isNotEmpty(route)) {

                dataSaver.setRoute(route);
                dataSaver.setTime(Calendar.getInstance().getTimeInMillis());

                startRouteLoad(route, index, to, true, true);
            }

            // The destination label is persisted for later route loads triggered by reroute,
            // refresh or a theme switch.
            PreferenceStore.getInstance(getContext()).putString(ScreenId.Navigator, "savedTo", to);

            dataSaver.setIndex(index);

        } else {

            // Resume path: rebuilds the route and UI from the navigator state saved by the running
            // service or an earlier session.
            String savedTo = PreferenceStore.getInstance(getContext()).getString(ScreenId.Navigator, "savedTo", null);
            int index = dataSaver.getIndex();
            String route = dataSaver.getRoute();

            // An index of -1 or an empty route means there is nothing to restore.
            if (StringUtils.isNotEmpty(route) && index > -1) {

                startRouteLoad(route, index, savedTo, false, true);
                dataSaver.load();

                setNextPosition(dataSaver.nextLocation);
                setIcon(dataSaver.icon);
                updatePositionMarker(dataSaver.pos, dataSaver.markerDegree);
                // A scale of 0 makes realScale 0, so the camera jumps to the saved position
                // without animating.
                updateMapPosition(dataSaver.pos, dataSaver.degree, dataSaver.markerDegree, 0, false);

                refresh(true);

            } else {

                // Nothing to resume, so the screen closes without asking.
                isFinished = true;
                stopNavigator();
            }
        }
    }

    /**
     * Decodes each navigator broadcast by its action extra and routes it to the matching setter.
     * Messages that arrive before the view is ready, or without an action, are dropped.
     */
    private void initNavigatorReceiver() {
        if(navigatorReceiver == null)
            navigatorReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    String action = intent.getExtras().getString("action");

                    if (StringUtils.isNotEmpty(action)) {

                        if (isViewReady()) {

                            switch (action) {

                                case "distance":
                                    setDistance(intent.getExtras().getInt("distance"));
                                    break;
                                case "location":
                                    setLocation(intent.getExtras().getString("location"));
                                    break;
                                case "setIcon":
                                    setIcon(intent.getExtras().getInt("resId"));
                                    break;
                                case "setMapStatus":

                                    // Running average of the update interval: the old total is
                                    // timeScale*updateCount seconds. Example: with timeScale 2,
                                    // updateCount 1 and 3 s elapsed, the total is 2 + 3 = 5, the
                                    // count becomes 2, and timeScale becomes 2.5. The elapsed time
                                    // uses integer division, so 2900 ms counts as 2 s.
                                    float currentTimeScale = timeScale * updateCount + ((System.currentTimeMillis() - lastUpdateTime) / 1000);

                                    updateCount++;
                                    lastUpdateTime = System.currentTimeMillis();
                                    timeScale = currentTimeScale / updateCount;

                                    // A scale of 2 asks for a glide of 2*timeScale seconds, capped
                                    // at 4 in updateMapPosition. With timeScale 2.5 this gives
                                    // min(5, 4) = 4.
                                    updateMapPosition(
                                            new MapPos(
                                                    intent.getExtras().getDouble("x"),
                                                    intent.getExtras().getDouble("y")
                                            ),
                                            intent.getExtras().getFloat("degree"),
                                            intent.getExtras().getFloat("markerDegree"),
                                            2,
                                            false
                                    );

                                    break;
                                case "setDegree":
                                    updateMarkerDegree(intent.getExtras().getFloat("degree"));
                                    break;

                                case "setSpeed":
                                    setSpeed(intent.getExtras().getInt("speed"));
                                    break;

                                case "remainingDistance":
                                    setRemainingDistance(intent.getExtras().getDouble("distance"));
                                    break;

                                case "nextLocation":
                                    setNextPosition(intent.getExtras().getString("location"));
                                    // A new next-step name means the current step changed, so the
                                    // list is rebuilt from the new position.
                                    updateRouteList();
                                    break;

                                case "remainingTime":
                                    setRemainingTime(intent.getExtras().getLong("time"));
                                    break;

                                case "maxSpeed":
                                    setMaxSpeed(intent.getExtras().getInt("speed"));
                                    break;

                                case "showMessage":
                                    showMessage(
                                            intent.getExtras().getString("message"),
                                            intent.getExtras().getInt("duration"),
                                            intent.getExtras().getInt("delay")
                                    );
                                    break;

                                case "reroute":

                                    // A reroute starts at alternative 0 and reuses the persisted
                                    // destination. It re-centers and rotates the camera on the new
                                    // route's first segment.
                                    startRouteLoad(
                                            intent.getExtras().getString("route"),
                                            0,
                                            PreferenceStore.getInstance(getContext()).getString(ScreenId.Navigator, "savedTo", null),
                                            true,
                                            true);

                                    break;

                                case "showSpeedCameraIcon":
                                    showSpeedCameraIcon();
                                    break;

                                case "stopNavigator":

                                    // Only the first stop broadcast is acted on. isFinished makes
                                    // stopNavigator tear down directly instead of showing the
                                    // dialog.
                                    if (!navigatorStopped) {

                                        navigatorStopped = true;

                                        isFinished = true;

                                        stopNavigator();
                                    }

                                    break;
                                case "message":
                                    showFloatMessage(
                                            intent.getExtras().getString("message"),
                                            intent.getExtras().getBoolean("transparent")
                                    );
                                    break;
                            }
                        }
                    }
                }
            };
    }

    /**
     * An empty message hides the banner. A transparent message is drawn at 60% opacity.
     */
    private void showFloatMessage(String message, boolean transparent) {
        if (StringUtils.isNotEmpty(message)) {
            floatMessageView.setVisibility(View.VISIBLE);
            floatMessageView.setText(message);
            floatMessageView.setAlpha(transparent ? 0.6f : 1.0f);
        } else {
            floatMessageView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the rows only when the saved step differs from the one the list was built for, or
     * the list is empty. The rows start two steps past the current one. Example: with 10 steps and
     * current step 3, rows are built for steps 5 to 9, and step 9 gets the end icon.
     */
    private void updateRouteList() {

        if (routeSteps!=null && routeSteps.size() > 0 && (currentLineNumber != dataSaver.getCurrentLineNumber() || listLayout.getChildCount() == 0)) {

            currentLineNumber = dataSaver.currentLineNumber;

            listLayout.removeAllViews();

            for (int i = currentLineNumber + 2; i < routeSteps.size(); i++) {

                RouteSegment routeSegment = routeSteps.get(i);

                addRow(routeSegment, i == routeSteps.size() - 1);
            }
        }
    }

    /**
     * Both tasks run on the thread pool, so the polygon layers and the label balloons load in
     * parallel.
     */
    private void startBackgroundTasks() {

        new ZoneLayerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        new ZoneOverlayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "traffic_zone", "odd_even");
    }

    /**
     * lastRouteTime is recorded before the load, so refresh can tell whether the saved route
     * changed since. The current nightMode is copied into the task so a later theme toggle does
     * not affect a load already running.
     */
    private void startRouteLoad(String route, int index, String savedTo, boolean centerMap, boolean rotateMap) {

        lastRouteTime = dataSaver.getTime();

        new RouteLoadTask(route, index, savedTo, centerMap, rotateMap, nightMode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Steps without a name get no row. Row colors alternate by the number of rows already added,
     * so skipped steps do not break the alternation.
     */
    private void addRow(RouteSegment routeSegment, boolean lastRow) {

        if (StringUtils.isNotEmpty(routeSegment.getLineName())) {

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View row = inflater.inflate(R.layout.float_navigator_frament_row, null, false);
            FontManager.applyFontToViews(getActivity(), (ViewGroup) row);

            row.setBackgroundColor(listLayout.getChildCount() % 2 == 0 ?
                    getResources().getColor(R.color.navigator_list_row_a) : getResources().getColor(R.color.navigator_list_row_b));

            ImageView icon = (ImageView) row.findViewById(R.id.ivIcon);
            TextView distanceUnitText = (TextView) row.findViewById(R.id.tvDistanceUnit);
            TextView distanceText = (TextView) row.findViewById(R.id.tvDistance);
            TextView title = (TextView) row.findViewById(R.id.tvTitle);

            if (lastRow) {
                icon.setImageResource(R.drawable.ic_end);
            } else {
                icon.setImageResource(routeSegment.getIconResId());
            }
            title.setText(routeSegment.getLineName());

            // Distances are rounded up to whole meters before formatting.
            int distance = (int) Math.ceil(routeSegment.getLineDistance());

            // From 1000 m the value is shown in kilometers to one decimal via RoundUtils, and a
            // whole result drops its decimal. Example: 3000 m gives 3.0, shown as 3.
            if (distance >= 1000) {

                double r = RoundUtils.roundTo(distance / 1000D, 1);

                if ((r - (int) r) == 0) {
                    distanceText.setText(String.valueOf((int) r));
                } else {
                    distanceText.setText(String.valueOf(r));
                }

                distanceUnitText.setText("کیلومتر");
            } else if (distance >= 100) {
                // Between 100 and 999 m the value is rounded to the nearest hundred, then moved by
                // 50 when the remainder is 26–49 (+50) or 50–74 (−50). Examples: 430 → 400 + 50 =
                // 450; 260 → 300 − 50 = 250; 150 → 200 − 50 = 150; 180 → 200.
                int distanceValue = distance % 100;
                int offset = 0;
                int r = (int) (Math.round(distance / 100D) * 100);

                if (distanceValue >= 50 && distanceValue < 75) {
                    offset = -50;
                } else if (distanceValue < 50 && distanceValue > 25) {
                    offset = 50;
                }

                distanceText.setText(String.valueOf(r + offset));
                distanceUnitText.setText("متر");
            } else {
                // Below 100 m the value is rounded half-up to the nearest ten. Example: 47 →
                // round(4.7) * 10 = 50.
                distanceText.setText(String.valueOf((int) (Math.round(distance / 10D) * 10)));
                distanceUnitText.setText("متر");
            }

            listLayout.addView(row);
        }
    }

    /**
     * Applies the day or night color set. Theme-independent tints follow. The map controls' bottom
     * margin is then set for the current orientation.
     */
    @Override
    protected void initViews() {

        if (nightMode) {
            modeButton.setImageDrawable(getResources().getDrawable(R.drawable.navigator_night));
            bottomView.setBackgroundColor(getResources().getColor(R.color.navigator_dark_bg));
            timeView.setTextColor(getResources().getColor(R.color.navigator_text_dark));
            remainingTimeView.setTextColor(getResources().getColor(R.color.navigator_text_dark));
            remainingDistanceView.setTextColor(getResources().getColor(R.color.navigator_text_dark));
            soundButton.setColorFilter(getResources().getColor(R.color.navigator_sound_dark), PorterDuff.Mode.SRC_ATOP);
            settingsButton.setColorFilter(getResources().getColor(R.color.navigator_sound_dark), PorterDuff.Mode.SRC_ATOP);
            positionView.getBackground().setColorFilter(getResources().getColor(R.color.navigator_position_dark), PorterDuff.Mode.SRC_ATOP);
            crowdMessageLayout.setBackgroundColor(getResources().getColor(R.color.navigator_header_bg));
            crowdMessageView.setTextColor(getResources().getColor(R.color.white));
        } else {
            modeButton.setImageDrawable(getResources().getDrawable(R.drawable.navigator_day));
            bottomView.setBackgroundColor(getResources().getColor(R.color.white));
            timeView.setTextColor(getResources().getColor(R.color.navigator_time));
            remainingTimeView.setTextColor(getResources().getColor(R.color.navigator_detail));
            remainingDistanceView.setTextColor(getResources().getColor(R.color.navigator_detail));
            soundButton.setColorFilter(getResources().getColor(R.color.navigator_sound), PorterDuff.Mode.SRC_ATOP);
            settingsButton.setColorFilter(getResources().getColor(R.color.navigator_sound), PorterDuff.Mode.SRC_ATOP);
            positionView.getBackground().setColorFilter(getResources().getColor(R.color.navigator_position), PorterDuff.Mode.SRC_ATOP);
            crowdMessageLayout.setBackgroundColor(getResources().getColor(R.color.white));
            crowdMessageView.setTextColor(getResources().getColor(R.color.navigator_header_bg));
        }

        floatMessageView.getBackground().setColorFilter(getResources().getColor(R.color.navigator_header_bg), PorterDuff.Mode.SRC_ATOP);

        iconView.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        listButton.getBackground().setColorFilter(getResources().getColor(R.color.navigator_header_bg), PorterDuff.Mode.SRC_ATOP);
        distanceView.setTextColor(getResources().getColor(R.color.white));
        distanceUnitView.setTextColor(getResources().getColor(R.color.white));
        speedCameraIcon.setColorFilter(getResources().getColor(R.color.black), PorterDuff.Mode.SRC_ATOP);

        // Index 2 of getCompoundDrawables is the right-hand drawable. The layout must supply one,
        // or this dereference fails.
        crowdMessageView.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);

        // An empty position label is hidden but keeps its space, matching setLocation.
        if (!StringUtils.isNotEmpty(positionView.getText().toString())) {
            positionView.setVisibility(View.INVISIBLE);
        }

        if (isSoundActive) {
            soundButton.setImageResource(R.drawable.ic_volume_up_white_24dp);
        } else {
            soundButton.setImageResource(R.drawable.ic_volume_off_white_24dp);
        }

        ((MainActivity2) getActivity()).getMapFragment().setMapActionBottomMarginDp(96);

        // The margin set just above is replaced with a smaller one in landscape, where the bottom
        // bar is shorter.
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {

            ((MainActivity2) getActivity()).getMapFragment().setMapActionBottomMarginDp(56);
        }
    }

    /**
     * Inflates with building false, so fonts, theming, refresh and listeners are not applied here.
     * It creates the route data source and the data saver, and restores the sound flag and theme
     * before any other hook reads them.
     */
    @Override
    protected View createView(LayoutInflater inflater) {

        View view = inflateView(inflater, null, false);

        routeDataSource = new LocalVectorDataSource(MapView.projection);

        dataSaver = new NavigatorDataSaverHandler(getContext());

        isSoundActive = dataSaver.isActiveSound();

        nightMode = PreferenceStore.getInstance(getContext()).getBoolean(ScreenId.Navigator, "nightMode", true);

        // Seeds the interval average: updateCount 1 makes the initial timeScale of 2 count as one
        // sample, measured from now.
        lastUpdateTime = System.currentTimeMillis();
        updateCount = 1;

        return view;
    }

    /**
     * Looks up every view field. When container is non-null, the two-argument inflate attaches the
     * layout to it and returns the container, so the lookups search it. building true is used on
     * rotation to reapply fonts, theme, state and listeners to the new views.
     */
    private View inflateView(LayoutInflater inflater, ViewGroup container, boolean building) {

        View view = inflater.inflate(R.layout.float_navigator_frament_2, container);

        topView = view.findViewById(R.id.vTop);
        bottomView = view.findViewById(R.id.vBottom);
        iconView = (ImageView) view.findViewById(R.id.ivIcon);
        distanceView = (TextView) view.findViewById(R.id.tvDistance);
        distanceUnitView = (TextView) view.findViewById(R.id.tvDistanceUnit);
        nextPositionView = (TextView) view.findViewById(R.id.tvNextPosition);


        listButton = (ImageView) view.findViewById(R.id.ivList);
        timeView = (TextView) view.findViewById(R.id.tvTime);
        remainingDistanceView = (TextView) view.findViewById(R.id.tvRemainingDistance);
        remainingTimeView = (TextView) view.findViewById(R.id.tvRemainingTime);

        followButton = (ImageButton) view.findViewById(R.id.ibFallow);
        soundButton = (ImageButton) view.findViewById(R.id.ibSound);
        settingsButton = (ImageButton) view.findViewById(R.id.ibSetting);
        modeButton = (ImageButton) view.findViewById(R.id.ibMode);

        speedLayout = view.findViewById(R.id.vSpeed);
        speedProgressView = (CircularProgressView) view.findViewById(R.id.cpvSpeed);
        speedView = (TextView) view.findViewById(R.id.tvSpeed);
        maxSpeedView = (TextView) view.findViewById(R.id.tvMaxSpeed);

        floatMessageView = (TextView) view.findViewById(R.id.tvFloatMessage);

        speedCameraIcon = (ImageView) view.findViewById(R.id.ivSpeedCamera);

        positionView = (TextView) view.findViewById(R.id.tvPosition);

        mapView = (TextView) view.findViewById(R.id.tvMessage);

        listView = view.findViewById(R.id.vList);
        listLayout = (LinearLayout) view.findViewById(R.id.llMain);

        crowdReportButton = (ImageView) view.findViewById(R.id.crowdReportButton);
        crowdMessageLayout = view.findViewById(R.id.vCrowdReportMessage);
        crowdMessageView = (TextView) view.findViewById(R.id.tvCrowdReportMessage);

        // Every inflation, including after rotation, starts in follow mode.
        followMode = true;

        if (building) {

            FontManager.applyFontToViews(getContext(), (ViewGroup) view);

            initViews();

            refresh(true);

            bindListeners();
        }

        return view;
    }

    /**
     * Pushes all saved navigator values back into the views and camera. With reroute true, it also
     * reloads the route when the saved route time differs from the one last loaded.
     */
    private void refresh(boolean reroute) {

        dataSaver.load();

        setNextPosition(dataSaver.nextLocation);
        setIcon(dataSaver.icon);
        setDistance(dataSaver.distance);
        setRemainingDistance(dataSaver.remainingDistance);
        setRemainingTime(dataSaver.remainingTime);
        setMaxSpeed(dataSaver.maxSpeed);
        setSpeed(dataSaver.speed);
        setLocation(dataSaver.location);
        updateMapPosition(dataSaver.pos, dataSaver.degree, dataSaver.markerDegree, 0, false);

        // Loads again after the setters wrote their values, so updateRouteList sees the stored
        // current step.
        dataSaver.load();

        updateRouteList();

        // RouteLoadTask calls refresh(false) when it finishes, so a reload never triggers another
        // reload.
        if (reroute && lastRouteTime != dataSaver.time) {
            startRouteLoad(dataSaver.getRoute(), dataSaver.getIndex(), PreferenceStore.getInstance(getContext()).getString(ScreenId.Navigator, "savedTo", null), true, true);
        }

        ((MainActivity2) getActivity()).getMapFragment().setMapActionBottomMarginDp(96);

        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE) {

            ((MainActivity2) getActivity()).getMapFragment().setMapActionBottomMarginDp(56);
        }
    }

    /**
     * Moves the map focus point away from the screen center so the vehicle sits toward the bottom.
     * The offset is half the screen height minus 165 dp in portrait or 150 dp in landscape.
     * Example: a 1920 px tall screen at 3 px/dp gives 960 − 495 = 465, applied as −465.
     */
    private void updateFocusOffset() {

        DisplayMetrics displayMetrics = new DisplayMetrics();

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        float yOffset = (displayMetrics.heightPixels / 2f) -
                DimenUtils.dpToPx(getActivity(), getResources().getConfiguration().orientation !=
                        Configuration.ORIENTATION_LANDSCAPE ? 165f : 150f);

        getMapView().getOptions().setFocusPointOffset(new ScreenPos(0, -1 * yOffset));
    }

    /**
     * Prepares the map for navigation and remembers the current layer key for restoring later. Any
     * exception is printed and the remaining steps are skipped.
     */
    private void setupMap() {

        try {

            updateFocusOffset();

            ((MainActivity2) getActivity()).hideMainUi();

            ((MainActivity2) getActivity()).hideUpdateBanner();

            DimenUtils.setFullScreen(getActivity().getWindow());

            mapKey = ((MainActivity2) getActivity()).getCurrentLayer().key;

            MapLayers.addLayer(getActivity(), ((MainActivity2) getActivity()).getMapView(),
                    nightMode ? "navigatorDark" : "navigatorLight", true, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two modes. When finished, it clears and deletes the overlay and route sources and restores
     * the map and activity. Otherwise it shows a dialog whose buttons set isFinished and call back
     * into this method to do the teardown.
     */
    private void stopNavigator() {

        if (isFinished) {

            if (crowdZoneOverlay != null) {
                crowdZoneOverlay.removeAll();
                crowdZoneOverlay.delete();
            }

            if (oddEvenOverlay != null) {
                oddEvenOverlay.removeAll();
                oddEvenOverlay.delete();
            }

            if (polygonLayer != null) {
                polygonLayer.removeAll();
                polygonLayer.delete();
            }

            if (closeZoomLayer != null) {
                closeZoomLayer.removeAll();
                closeZoomLayer.delete();
            }

            if (midZoomLayer != null) {
                midZoomLayer.removeAll();
                midZoomLayer.delete();
            }

            // routeDataSource is always non-null here because createView creates it and
            // RouteLoadTask only ever replaces it.
            routeDataSource.removeAll();
            routeDataSource.delete();

            if (isViewReady()) {
                try {
                    // Resets the focus offset, tilt and rotation with zero duration, puts back the
                    // pre-navigation layer, and tells the activity to close this screen.
                    getMapView().getOptions().setFocusPointOffset(new ScreenPos(0, 0));

                    ((MainActivity2) getActivity()).restoreMainUi();

                    ((MainActivity2) getActivity()).getMapFragment().getMapView().setTilt(90, 0);
                    ((MainActivity2) getActivity()).getMapFragment().getMapView().setMapRotation(0, 0);
                    DimenUtils.clearFullScreen(getActivity().getWindow());
                    MapLayers.addLayer(getActivity(), ((MainActivity2) getActivity()).getMapView(), mapKey, true, false);


                    ((MainActivity2) getActivity()).dispatchIntent(FloatNavigatorFragment.class.getName(), new Intent("CLOSE_NAVIGATOR"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {

            // The first button keeps the service running in the background. The second stops the
            // service and also sets navigatorStopped, so its later stop broadcast is ignored.
            new OptionDialog(
                    getActivity(),
                    null,
                    "آیا مسیریابی متوقف شود؟",
                    null,
                    null,
                    new OptionDialog.DialogButton(
                            "مسیریابی در پس\u200cزمینه",
                            R.color.theme_color,
                            new OptionDialog.DialogAction() {
                                @Override
                                public void run() {
                                    PreferenceStore.getInstance(getContext()).putBoolean(ScreenId.Navigator, "navigatorRunInBackground", true);
                                    getDialog().dismiss();

                                    isFinished = true;
                                    stopNavigator();
                                }
                            }
                    ),
                    new OptionDialog.DialogButton(
                            "توقف",
                            new OptionDialog.DialogAction() {
                                @Override
                                public void run() {
                                    PreferenceStore.getInstance(getContext()).putBoolean(ScreenId.Navigator, "navigatorRunInBackground", false);
                                    NavigatorServiceResolver.stopNavigator(getActivity());

                                    getDialog().dismiss();

                                    isFinished = true;
                                    navigatorStopped = true;
                                    stopNavigator();
                                }
                            }
                    ),
                    null
            );
        }
    }

    /**
     * Returns the activity's map view. Callers check it for null before using it.
     */
    private org.zenvevex.map.android.view.MapView getMapView() {

        return ((MainActivity2) getActivity()).getMapView();
    }

    /**
     * The value is saved even when empty. An empty location hides the label but keeps its layout
     * space.
     */
    private void setLocation(String location) {

        dataSaver.setLocation(location);

        if (StringUtils.isNotEmpty(location)) {
            positionView.setVisibility(View.VISIBLE);
            positionView.setText(location);
        } else {
            positionView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A distance of zero or less hides the number and animates the maneuver icon. From 1000 m it
     * shows kilometers to one decimal, for example 1530 becomes 1.5 km by RoundUtils, and below
     * that it shows whole meters.
     */
    private void setDistance(int meters) {

        dataSaver.setDistance(meters);

        if (meters > 0) {

            if (distanceView.getVisibility() == View.GONE) {
                distanceView.setVisibility(View.VISIBLE);
                distanceUnitView.setVisibility(View.VISIBLE);
            }

            if (meters >= 1000) {

                distanceView.setText(String.valueOf(RoundUtils.roundTo(meters / 1000D, 1)));
                distanceUnitView.setText("کیلومتر");
            } else {

                distanceView.setText(String.valueOf(meters));
                distanceUnitView.setText("متر");
            }

        } else {

            startIconAnimation();

            distanceUnitView.setVisibility(View.GONE);
            distanceView.setVisibility(View.GONE);
        }
    }

    private void startIconAnimation() {

        new ViewAnimator(
                getActivity(),
                iconView,
                R.anim.navigator_icon
        ).start();
    }

    /**
     * Shows the camera icon for 7 seconds. Each call posts its own hide, so overlapping calls hide
     * it 7 s after the first.
     */
    private void showSpeedCameraIcon() {

        speedCameraIcon.setVisibility(View.VISIBLE);

        (new android.os.Handler()).postDelayed(
                new Runnable() {
                    public void run() {

                        speedCameraIcon.setVisibility(View.GONE);
                    }
                }, 7000);
    }

    /**
     * The limit is also the gauge maximum, so the progress arc fills when speed reaches the limit.
     */
    private void setMaxSpeed(int speed) {

        dataSaver.setMaxSpeed(speed);

        maxSpeed = speed;

        speedProgressView.setMaxProgress(speed);
        maxSpeedView.setText(String.valueOf(speed));
    }

    /**
     * Above 1 km the raw double is printed with the kilometer unit. At 1 km or less it is
     * converted to truncated meters. Example: 0.8437 km gives 843.
     */
    private void setRemainingDistance(double kiloMeters) {

        dataSaver.setRemainingDistance(kiloMeters);

        if (kiloMeters > 1) {
            remainingDistanceView.setText(String.format("%s کیلومتر", kiloMeters));
        } else {
            remainingDistanceView.setText(String.format("%d متر", (int) (kiloMeters * 1000)));
        }
    }

    /**
     * An empty name leaves the previous text in place rather than clearing it.
     */
    private void setNextPosition(String nextPosition) {

        if (StringUtils.isNotEmpty(nextPosition)) {
            nextPositionView.setText(nextPosition);
        }
    }

    /**
     * time is in seconds. The arrival clock is now plus time, shown as hour:minute. Example: 1800
     * s at 14:50 shows 15:20.
     */
    private void setRemainingTime(long time) {

        dataSaver.setRemainingTime(time);

        remainingTimeView.setText(StringUtils.formatDuration(time));

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, (int) time);

        timeView.setText(String.format("%d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
    }

    /**
     * Expands the message bar to 48 dp in landscape or 88 dp in portrait over duration ms. Once
     * expanded, it waits delay ms and collapses over the same duration.
     */
    private void showMessage(String message, final int duration, final int delay) {

        mapView.setText(message);

        DimenUtils.expandView(mapView, duration, DimenUtils.dpToPx(getActivity(), getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 48 : 88), new Runnable() {
            @Override
            public void run() {

                (new Handler()).postDelayed(
                        new Runnable() {
                            public void run() {

                                DimenUtils.collapseView(mapView, duration);
                            }
                        }, delay);
            }
        });
    }

    /**
     * A new marker bitmap is built only when the heading moved more than 2 degrees from the cached
     * one. Example: cached 90 and new 91.5 keep the old style.
     */
    private void updateMarkerDegree(float markerDegree) {

        if (positionMarker != null) {

            if (Math.abs(markerDegreeCache - markerDegree) > 2f) {
                positionMarker.setStyle(createMarkerStyle(markerDegree));
            }
        }
    }

    /**
     * Rotates the theme's marker bitmap to the given heading and records that heading as the cache
     * value. The point is drawn at size 55.
     */
    private PointStyle createMarkerStyle(float markerDegree) {

        if (markerBitmap == null) {

            if (nightMode) {
                markerBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.navigator_marker_night);

            } else {

                markerBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.navigator_marker_day);
            }
        }

        markerDegreeCache = markerDegree;

        Bitmap rotatedMarkerBitmap = BitmapUtils2.rotate(markerBitmap, markerDegree);

        PointStyleBuilder markerStyleBuilder = new PointStyleBuilder();
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(rotatedMarkerBitmap));
        markerStyleBuilder.setSize(55);

        return markerStyleBuilder.buildStyle();
    }

    /**
     * Stores the heading. In follow mode, or when ignoreDegree forces it, it moves, rotates and
     * tilts the camera. Otherwise only the marker moves. The marker heading is updated in both
     * cases.
     */
    private void updateMapPosition(MapPos pos, float degree, float markerDegree, float scale, boolean ignoreDegree) {

        if (getMapView() != null && pos != null) {

            dataSaver.setDegree(degree);

            if (followMode || ignoreDegree) {

                // The glide time is capped at 4. Example: scale 0.5 with timeScale 2 gives 1, and
                // scale 0 gives an instant jump.
                float realScale = Math.min(scale * timeScale, 4);

                getMapView().moveTo(pos, zoom, realScale);
                getMapView().setMapRotation(degree, 1.5f);
                getMapView().setTilt(tilt, 1.5f);
            } else {

                if (positionMarker != null) {
                    positionMarker.setPos(pos);
                }
            }

            updateMarkerDegree(markerDegree);
        }
    }

    /**
     * -1 means no icon. Errors from an invalid resource id are printed and the old icon stays.
     */
    private void setIcon(int res) {

        if (res != -1) {

            try {
                iconView.setImageResource(res);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Saves the speed, then lowers tilt and zoom as speed rises so more road ahead is visible.
     * Example: 75 gives tilt 35 and zoom 17, and 5 gives tilt 45 and zoom 19.
     */
    private void setSpeed(int speed) {

        dataSaver.setSpeed(speed);

        if (speed > 100) {
            tilt = 35;
            zoom = 16f;
        } else if (speed > 90) {
            tilt = 35;
            zoom = 16.5f;
        } else if (speed > 70) {
            tilt = 35;
            zoom = 17f;
        } else if (speed > 50) {
            tilt = 37.5f;
            zoom = 17.5f;
        } else if (speed > 30) {
            tilt = 40;
            zoom = 18;
        } else if (speed > 10) {
            tilt = 42.5f;
            zoom = 18.50f;
        } else {
            tilt = 45;
            zoom = 19;
        }

        // Speeds from 1 to 9 show a fixed below-threshold label instead of the number. Zero is
        // shown as is.
        if ((speed < 10) && (speed != 0)) {
            speedView.setText("< \u06f1\u06f0");
        } else {
            speedView.setText(String.valueOf(speed));
        }

        // The limit appears and the gauge turns the over-limit color only when speed is strictly
        // above maxSpeed. Example: limit 60 and speed 72 shows it, and speed 60 does not.
        maxSpeedView.setVisibility(maxSpeed < speed ? View.VISIBLE : View.GONE);

        speedProgressView.setProgress(speed);

        if (speed > maxSpeed) {
            speedProgressView.setColor(getResources().getColor(R.color.navigator_over_max_speed));
        } else {
            speedProgressView.setColor(getResources().getColor(R.color.navigator_progress));
        }
    }

    /**
     * Synchronized because RouteLoadTask calls it from its background thread as well as from the
     * main thread. It removes the old marker from the current source before adding a new one.
     */
    private synchronized void updatePositionMarker(MapPos pos, float degree) {

        if (positionMarker != null && routeDataSource != null) {
            routeDataSource.remove(positionMarker);
        }

        if (getMapView() != null && pos != null) {

            positionMarker = new Point(pos, createMarkerStyle(degree));
            routeDataSource.add(positionMarker);

        }
    }

    /**
     * Wraps an angle into the range (−180, 180]. Examples: 370 → 10; 200 → −160; −90 → 270 → −90;
     * 360 → 0.
     */
    private float normalizeDegree(float rawRotation) {

        if (rawRotation > 0) {

            while (rawRotation > 360) {
                rawRotation -= 360;
            }

        } else {

            while (rawRotation < 0) {
                rawRotation += 360;
            }
        }

        if (rawRotation <= 180) {

            return rawRotation;
        } else {

            return rawRotation - 360;
        }
    }

    /**
     * Runs only on the first call while following: it hides the speed gauge and shows the follow
     * button.
     */
    private void disableFollowMode() {

        if (followMode) {
            followMode = false;

            speedLayout.setVisibility(View.GONE);
            followButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The UI switches at once and the camera moves right away because ignoreDegree is true.
     * followMode itself turns on only 1.5 s later, so until then onMapMoved leaves the marker
     * alone and updates move only the marker.
     */
    private void enableFollowMode() {

        (new android.os.Handler()).postDelayed(
                new Runnable() {
                    public void run() {

                        followMode = true;
                    }
                }, 1500);

        speedLayout.setVisibility(View.VISIBLE);
        followButton.setVisibility(View.GONE);

        updateMapPosition(dataSaver.getPos(), dataSaver.degree, dataSaver.markerDegree, .5f, true);
    }

    /**
     * Back-press handling: an open list closes first, and an active navigation shows the stop
     * prompt. Leaving is allowed only once navigation is finished.
     */
    @Override
    public boolean isNavigationAllowed() {

        if (listView.isShown()) {
            listView.setVisibility(View.GONE);
            listButton.setVisibility(View.VISIBLE);
            return false;
        } else if (!isFinished) {
            stopNavigator();
            return false;
        }

        return true;
    }

    /**
     * Rotation rebuilds the layout into the existing root with building true, which reapplies
     * fonts, theme, saved state and listeners to the new views. It then recomputes the focus
     * offset for the new screen size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getView() != null) {
            ((ViewGroup) getView()).removeAllViewsInLayout();

            inflateView(LayoutInflater.from(getActivity()), (ViewGroup) getView(), true);
        }

        updateFocusOffset();
    }

    /**
     * The receiver listens for the navigatorBroadcast action only while the fragment is started.
     * Registration errors are printed.
     */
    @Override
    public void onStart() {
        super.onStart();

        try {
            initNavigatorReceiver();
            getActivity().registerReceiver(navigatorReceiver, new IntentFilter("navigatorBroadcast"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregistering an unregistered receiver throws, so the exception is caught and printed.
     */
    @Override
    public void onStop() {
        super.onStop();

        try {
            getActivity().unregisterReceiver(navigatorReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On every resume the screen catches up on state saved while it was away. If the service has
     * ended, the screen closes.
     */
    @Override
    public void onResume() {
        super.onResume();

        refresh(true);

        if (!NavigatorServiceResolver.isNavigatorRunning(getActivity())) {

            isFinished = true;
            stopNavigator();
        }
    }

    /**
     * A MAP_MOVE intent from the activity leaves follow mode and returns false. Any other action
     * goes to the base class.
     */
    @Override
    public boolean handleIntent(Intent intent, Runnable postProcess) {

        switch (intent.getAction()) {

            case "MAP_MOVE":

                disableFollowMode();

                return false;
            default:

                return super.handleIntent(intent, postProcess);
        }
    }

    /**
     * Slides the crowd-report notice open to 64 dp over 300 ms, keeps it for 1.5 s, then collapses
     * it over 300 ms.
     */
    public void showCrowdReportMessage() {

        DimenUtils.expandView(crowdMessageLayout, 300, DimenUtils.dpToPx(getActivity(), 64), new Runnable() {
            @Override
            public void run() {

                (new Handler()).postDelayed(
                        new Runnable() {
                            public void run() {

                                DimenUtils.collapseView(crowdMessageLayout, 300);
                            }
                        }, 1500);
            }
        });
    }

    /**
     * Parses one route alternative off the main thread into routeDataSource and routeSteps.
     * centerMap and rotateMap act on the first usable segment only and are then cleared.
     */
    private class RouteLoadTask extends AsyncTask<Void, RouteSegment, Void> {

        private String routeJson;
        private String savedTo;
        private int routeIndex;
        private boolean centerMap, rotateMap, nightMode;

        public RouteLoadTask(String routeJson, int routeIndex, String savedTo, boolean centerMap, boolean rotateMap, boolean nightMode) {

            this.routeJson = routeJson;
            this.routeIndex = routeIndex;
            this.savedTo = savedTo;
            this.centerMap = centerMap;
            this.nightMode = nightMode;
            this.rotateMap = rotateMap;
        }

        /**
         * Runs on the calling thread before the work starts. It empties the step list, replaces
         * the data source and its map layer, and clears the list rows, so each load starts from an
         * empty route.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (routeSteps != null) {
                routeSteps.clear();
            }

            // A new list is assigned so the cleared old instance is no longer used.
            routeSteps = null;
            routeSteps = new ArrayList<RouteSegment>();

            routeDataSource.removeAll();
            routeDataSource.delete();

            routeDataSource = new LocalVectorDataSource(MapView.projection);

            try {

                // The old route layer is removed before the new one is added, so only one route
                // layer is ever on the map.
                if (getMapView() != null && getMapView().getLayers() != null) {
                    if (routeLayer != null) {
                        getMapView().getLayers().remove(routeLayer);
                    }
                    routeLayer = new VectorLayer(routeDataSource);
                    getMapView().getLayers().add(routeLayer);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            listLayout.removeAllViews();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                if (StringUtils.isNotEmpty(routeJson)) {

                    // The JSON is parsed as a car route. routeIndex selects which alternative in
                    // the instruction lists is drawn.
                    RouteDetails routeDetails = RoutingUtils.parseRouteResponse(getActivity(), new JSONObject(routeJson), RoutingUtils.RoutingType.ROUTING_TYPE_CAR);

                    if (routeDetails != null && routeDetails.getRouteInstructions() != null && routeDetails.getRouteInstructions().size() > 0) {

                        List<List<org.zenvevex.neshan.routing.instruction.RouteSegment>> routeInstruction = routeDetails.getRouteInstructions();

                        // The destination flag uses the first marker of the alternative's last
                        // instruction, and only when there is more than one instruction and that
                        // instruction has markers.
                        if (routeInstruction.get(routeIndex).size() > 1 && routeInstruction.get(routeIndex).get(routeInstruction.get(routeIndex).size() - 1).getMarkers() != null) {

                            MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                            markerStyleBuilder.setSize(16);
                            markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.navigator_destination_flag)));

                            Marker marker = routeInstruction.get(routeIndex).get(routeInstruction.get(routeIndex).size() - 1).getMarkers().get(0);
                            marker.setStyle(markerStyleBuilder.buildStyle());

                            routeDataSource.add(marker);
                        }

                        // First pass: each instruction's next line is drawn, using the night
                        // variant or the day overlay variant.
                        for (int i = 0; i < routeInstruction.get(routeIndex).size(); i++) {

                            if (routeInstruction.get(routeIndex).get(i).getNextLine() != null) {

                                Line line;

                                if(nightMode){
                                    line = routeInstruction.get(routeIndex).get(i).getNextLine();

                                } else {
                                    line= routeInstruction.get(routeIndex).get(i).getOverlayLine();
                                }

                                routeDataSource.add(line);
                            }
                        }

                        // Second pass: previous lines, or walk lines by day, are drawn. Each line
                        // with at least two positions becomes one RouteSegment in the step list.
                        for (int i = 0; i < routeInstruction.get(routeIndex).size(); i++) {

                            if (routeInstruction.get(routeIndex).get(i).getPreviousLine() != null) {

                                Line line;

                                if(nightMode){
                                    line = routeInstruction.get(routeIndex).get(i).getPreviousLine();

                                } else {
                                    line= routeInstruction.get(routeIndex).get(i).getWalkLine();
                                }

                                routeDataSource.add(line);

                                if (line.getPoses().size() > 1) {

                                    RouteSegment segment = new RouteSegment(
                                            i,
                                            line,
                                            routeDetails.getRouteInstructions().get(routeIndex), savedTo);

                                    // publishProgress hands the segment to onProgressUpdate, which
                                    // appends it to routeSteps on the main thread.
                                    publishProgress(segment);

                                    try {
                                        // A sorting failure is printed, but the cameras are still
                                        // added in their existing order.
                                        segment.sortSpeedCamerasByDistance();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // Adds one speed camera marker of size 18 for each camera
                                    // position on the segment.
                                    for (MapPos pos : segment.getSpeedCameras()) {

                                        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
                                        markerStyleBuilder.setSize(18);
                                        markerStyleBuilder.setBitmap(
                                                BitmapUtils.createBitmapFromAndroidBitmap(
                                                        BitmapFactory.decodeResource(
                                                                getResources(),
                                                                R.drawable.ic_speed_camera)));

                                        Marker marker = new Marker(pos, markerStyleBuilder.buildStyle());

                                        routeDataSource.add(marker);
                                    }

                                    if (centerMap) {

                                        updatePositionMarker(segment.getFirstPoint(), segment.getFirstDegree());
                                        centerMap = false;
                                    }

                                    // The map heading is the negated tangent, wrapped, plus 180.
                                    // Example: tangent 30 → normalize(−30) = −30 → 180 − 30 = 150.
                                    if (rotateMap) {

                                        float degree = segment.getTangentDegree(segment.getFirstPoint());
                                        degree = normalizeDegree(-1 * degree);
                                        degree = 180 + degree;

                                        updateMapPosition(segment.getFirstPoint(), degree, segment.getFirstDegree(), .2f, false);
                                        rotateMap = false;
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Only one segment is published per call, so only the first value is read.
         */
        @Override
        protected void onProgressUpdate(RouteSegment... values) {
            routeSteps.add(values[0]);
        }

        /**
         * refresh(false) reapplies saved state and builds the list without starting another load.
         * The list background takes the color the next row would have.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            if (isViewReady()) {

                refresh(false);

                listView.setBackgroundColor(
                        listLayout.getChildCount() % 2 == 0 ?
                                getResources().getColor(R.color.navigator_list_row_a) : getResources().getColor(R.color.navigator_list_row_b)
                );
            }
        }
    }

    /**
     * Builds the two zone polygon layers off the main thread with fixed fill colors, each in its
     * own try so one failure does not skip the other. Each is published with its zone key for the
     * main thread to add.
     */
    private class ZoneLayerTask extends AsyncTask<Void, Object, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            try {

                publishProgress(
                        new PolygonLayer(getActivity(), "traffic_zone") {
                            @Override
                            protected int getFillColor() {
                                return 0xFFFF7000;
                            }
                        },
                        "traffic_zone"
                );

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                publishProgress(
                        new PolygonLayer(getActivity(), "odd_even") {
                            @Override
                            protected int getFillColor() {
                                return 0xFF0000FF;
                            }
                        },
                        "odd_even"
                );

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Object... values) {

            // The layer is added to the map and kept under the field for its zone key, so
            // stopNavigator can clear it.
            if (values[0] != null && values[1] != null && isViewReady()) {

                getMapView().getLayers().add(new VectorLayer((PolygonLayer) values[0]));

                switch ((String) values[1]) {

                    case "traffic_zone":

                        crowdZoneOverlay = (PolygonLayer) values[0];
                        break;
                    case "odd_even":

                        oddEvenOverlay = (PolygonLayer) values[0];
                        break;
                }
            }
        }
    }

    /**
     * Reads zone polygons from the spatial database and turns them into label balloons in three
     * zoom bands. Label styles are cached per label pair and color.
     */
    private class ZoneOverlayTask extends AsyncTask<String, Void, Void> {

        private Map<String, BalloonPopupStyle> styleCache;
        private int trafficColor = 0xFFC2763C;
        private int oddEvenColor = 0xFF4555E8;

        /**
         * The three sources are created on the main thread before the background work fills them,
         * so stopNavigator finds them even if the query fails.
         */
        @Override
        protected void onPreExecute() {

            polygonLayer = new MarkerDataSource(MapView.projection);
            midZoomLayer = new MarkerDataSource(MapView.projection);
            closeZoomLayer = new MarkerDataSource(MapView.projection);
        }

        /**
         * One prepared statement is reused for each zone key passed in. It selects polygons whose
         * layer's table column matches the key. Geometries that are not a single Polygon are
         * skipped.
         */
        @Override
        protected Void doInBackground(String... zones) {

            PreparedStatement pst = null;

            try {

                pst = SFSUtilities.wrapConnection(ServiceFactory.getConnection(getActivity()))
                        .prepareStatement("SELECT * from polygons join layers on(layers.id=polygons.layer_id) where `table`=?");

                for (String zone : zones) {

                    pst.setString(1, zone);

                    SpatialResultSet rs = pst.executeQuery().unwrap(SpatialResultSet.class);

                    while (rs.next()) {

                        Geometry g = rs.getGeometry("GEOMETRY");

                        if (g instanceof Polygon) {

                            Polygon p = (Polygon) g;

                            PolygonGeometry polygonGeometry = toPolygonGeometry(p);
                            LineString line = toLineString(p);

                            switch (zone) {

                                case "traffic_zone":

                                    addPolygonLabel(polygonGeometry, trafficColor, getString(R.string.traffic), getString(R.string.tarh));
                                    addLineLabels(line, trafficColor, getString(R.string.traffic), getString(R.string.tarh));
                                    break;
                                case "odd_even":

                                    addPolygonLabel(polygonGeometry, oddEvenColor, getString(R.string.odd_even), getString(R.string.tarh));
                                    addLineLabels(line, oddEvenColor, getString(R.string.odd_even), getString(R.string.tarh));
                                    break;
                            }
                        }
                    }

                    // Each zone's result set is closed before the next query. The statement is
                    // closed in finally.
                    rs.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (pst != null) {
                    try {
                        pst.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            return null;
        }

        /**
         * Turns all of the polygon's coordinates, in order, into one LineString so labels can be
         * spaced along the outline by length.
         */
        private LineString toLineString(Polygon polygon) {
            Coordinate[] coordinates = polygon.getCoordinates();
            GeometryFactory fac = new GeometryFactory();
            return fac.createLineString(coordinates);
        }

        /**
         * Copies the JTS coordinates one by one into map positions for a polygon geometry.
         */
        private PolygonGeometry toPolygonGeometry(Polygon polygon) {

            Coordinate[] coordinates = polygon.getCoordinates();

            MapPosVector mapPosVector = new MapPosVector();

            for (Coordinate c : coordinates) {
                mapPosVector.add(new MapPos(c.x, c.y));
            }

            return new PolygonGeometry(mapPosVector);
        }

        /**
         * Puts one low-zoom label 800 map units below and left of the polygon's bounding box
         * maximum corner.
         */
        private void addPolygonLabel(PolygonGeometry geometry, int color, String label1, String label2) {
            MapPos max = geometry.getBounds().getMax();

            addBalloon(
                    new MapPos(max.getX() - 800, max.getY() - 800),
                    polygonLayer,
                    color, label1, label2
            );
        }

        /**
         * Adds a close-zoom label every 1000 map units along the outline, and also a mid-zoom
         * label every 5000. Example: an outline 12300 long gets labels at 0, 1000 … 12000 (13
         * close) and at 0, 5000, 10000 (3 mid).
         */
        private void addLineLabels(LineString line, int color, String label1, String label2) {

            LengthIndexedLine indexedLine = new LengthIndexedLine(line);

            for (int i = 0; i < indexedLine.getEndIndex(); i += 1000) {

                Coordinate coordinate = indexedLine.extractPoint(i);

                MapPos mapPos = new MapPos(coordinate.x, coordinate.y);

                addBalloon(mapPos, closeZoomLayer, color, label1, label2);

                if (i % 5000 == 0) {

                    addBalloon(mapPos, midZoomLayer, color, label1, label2);
                }
            }
        }

        /**
         * The labels are passed to getBalloonStyle in swapped order, so label1 is drawn as the
         * left image and label2 as the right. The balloon's own texts are empty, so only these
         * images show text.
         */
        private void addBalloon(MapPos pos, MarkerDataSource layer, int cl, String label1, String label2) {

            BalloonPopupStyle style = getBalloonStyle(label2, label1, cl);
            BalloonPopup balloon = new BalloonPopup(pos, style, "", "");

            layer.add(balloon);
        }

        /**
         * The cache key is a hash of both labels plus the color. Balloons of one zone share a
         * single style, and the text bitmaps are rendered only once.
         */
        private BalloonPopupStyle getBalloonStyle(String label1, String label2, int cl) {

            if (styleCache == null)
                styleCache = new HashMap<String, BalloonPopupStyle>();

            String key = StringUtils.hashKey(label1 + label2 + cl);

            if (styleCache.get(key) != null)
                return styleCache.get(key);

            BalloonPopupStyleBuilder styleBuilder = new BalloonPopupStyleBuilder();

            org.talsario.graphics.Color color = new org.talsario.graphics.Color(cl);

            styleBuilder.setColor(color);
            styleBuilder.setStrokeColor(new org.talsario.graphics.Color(0xFFFFFFFF));
            styleBuilder.setStrokeWidth(1);
            styleBuilder.setCornerRadius(10);
            styleBuilder.setLeftColor(color);
            styleBuilder.setRightColor(color);
            styleBuilder.setCausesOverlap(true);
            styleBuilder.setTriangleHeight(3);
            styleBuilder.setTriangleWidth(4);
            styleBuilder.setLeftMargins(new BalloonPopupMargins(4, 1, 1, 1));
            styleBuilder.setRightMargins(new BalloonPopupMargins(1, 1, 4, 1));
            styleBuilder.setRightImage(BitmapUtils.createBitmapFromAndroidBitmap(BitmapUtils2.textToBitmap(
                    label1, DimenUtils.dpToPx(getActivity(), 8), getResources().getColor(R.color.white),
                    FontManager.getInstance(getActivity()).getLightTypeface()))
            );
            styleBuilder.setLeftImage(BitmapUtils.createBitmapFromAndroidBitmap(BitmapUtils2.textToBitmap(
                    label2, DimenUtils.dpToPx(getActivity(), 8), getResources().getColor(R.color.white),
                    FontManager.getInstance(getActivity()).getLightTypeface()))
            );

            BalloonPopupStyle balloonPopupStyle = styleBuilder.buildStyle();

            styleCache.put(key, balloonPopupStyle);

            return balloonPopupStyle;
        }

        /**
         * If the view is gone, the filled sources are never added to the map. Otherwise each
         * becomes a vector layer visible only in its zoom band.
         */
        @Override
        protected void onPostExecute(Void aVoid) {

            if (!isViewReady())
                return;

            VectorLayer polygonVectorLayer = new VectorLayer(polygonLayer);
            polygonVectorLayer.setVisibleZoomRange(new MapRange(0, 14));
            getMapView().getLayers().add(polygonVectorLayer);

            VectorLayer midZoomVectorLayer = new VectorLayer(midZoomLayer);
            midZoomVectorLayer.setVisibleZoomRange(new MapRange(14, 17));
            getMapView().getLayers().add(midZoomVectorLayer);

            VectorLayer closeZoomVectorLayer = new VectorLayer(closeZoomLayer);
            closeZoomVectorLayer.setVisibleZoomRange(new MapRange(17, 22));
            getMapView().getLayers().add(closeZoomVectorLayer);
        }
    }
}
