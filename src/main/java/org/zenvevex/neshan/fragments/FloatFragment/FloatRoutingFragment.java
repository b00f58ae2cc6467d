/*
 * Lets the user pick two ends and a routing type, then fetches, draws and lists a route. initData
 * reads the ends and the saved type, builds the type tabs and option boxes, and requests a route
 * unless the navigator is already running. Each change of an end, the type or an option goes
 * through requestRoute, which clears the shown route, bumps routeRequest and asks either the
 * server through ApiClient or the bus plugin's offline router. Replies land in onRouteLoaded,
 * which keeps them in routeJson and routeDetails and draws the first alternative through
 * selectRoute. Picking an end pushes the search screen and sets pickTarget, so handleIntent knows
 * which end the picked place fills.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.talsario.core.MapBounds;
import org.talsario.core.MapPos;
import org.talsario.core.ScreenBounds;
import org.talsario.core.ScreenPos;
import org.talsario.datasources.LocalVectorDataSource;
import org.talsario.vectorelements.Marker;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.ItemListAdapter;
import org.zenvevex.neshan.fragments.FloatFragment.helper.FloatFragment;
import org.zenvevex.neshan.fragments.FloatFragment.helper.FragmentArgs;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.NavigatorServiceResolver;
import org.zenvevex.neshan.handler.PluginManager;
import org.zenvevex.neshan.handler.RouteCache;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.layers.LayerRegistry;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.routing.cache.RouteDetails;
import org.zenvevex.neshan.routing.cache.RoutingOption;
import org.zenvevex.neshan.routing.cache.RoutingUtils;
import org.zenvevex.neshan.routing.cache.RoutingUtils.RoutingType;
import org.zenvevex.neshan.routing.instruction.CarInstruction;
import org.zenvevex.neshan.routing.instruction.RouteSegment;
import org.zenvevex.neshan.routing.offline.bus.RouteFinder;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.zenvevex.neshan.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routing screen. It holds an origin and a destination (from the arguments of
 * FragmentArgs.routeBundle, picked through FloatSearchFragment or FloatLocationSelectorFragment, or
 * taken from a saved route), the routing type with its options, and the route the server returns:
 * drawn on the map in layers named with LayerRegistry.ROUTING_PREFIX and listed as steps. The route
 * can be saved to handler.RouteCache and followed in FloatNavigatorFragment.
 */
public class FloatRoutingFragment extends FloatFragment {

    /**
     * Code that onActivityResult checks to accept a route chosen in SavedRouteActivity.
     */
    private static final int REQUEST_SAVED_ROUTE = 9898;
    /**
     * Name of the single vector layer selectRoute adds for the drawn route.
     */
    private static final String ROUTE_LAYER = LayerRegistry.ROUTING_PREFIX + "Route";

    /**
     * Which end a running pick will fill; with NONE, handleIntent lets every intent through.
     */
    private enum PickTarget {NONE, FROM, TO}

    /**
     * A null position means that end is not chosen; requestRoute does nothing until both are set.
     */
    private MapPos fromPos, toPos;
    private String fromTitle, toTitle;
    /**
     * From the AUTO_NAVIGATE argument; onRouteLoaded clears it after starting navigation once.
     */
    private boolean autoNavigate;
    private PickTarget pickTarget = PickTarget.NONE;

    private List<RoutingOption> routingOptions;
    /**
     * The chosen entry of routingOptions; showTypes compares by identity, so it must be one of
     * that list's objects.
     */
    private RoutingOption routingOption;

    /**
     * The last reply and its parsed alternatives; selectedRoute indexes both.
     */
    private JSONObject routeJson;
    private RouteDetails routeDetails;
    private int selectedRoute = 0;
    /**
     * Counts route requests; a reply to any but the latest one is dropped.
     */
    private int routeRequest = 0;

    private ImageButton backButton;
    private TextView fromView, toView;
    private Button swapButton, saveButton, navigateButton;
    private LinearLayout typesView, optionsView, alternativesView;
    private ProgressBar loadProgress;
    private TextView messageView;
    private ListView stepsView;

    @Override
    protected View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_routing_fragment, null);
        backButton = view.findViewById(R.id.ibBack);
        fromView = view.findViewById(R.id.tvFrom);
        toView = view.findViewById(R.id.tvTo);
        swapButton = view.findViewById(R.id.btnSwap);
        typesView = view.findViewById(R.id.llTypes);
        optionsView = view.findViewById(R.id.llOptions);
        loadProgress = view.findViewById(R.id.pbLoad);
        messageView = view.findViewById(R.id.tvMessage);
        alternativesView = view.findViewById(R.id.llAlternatives);
        stepsView = view.findViewById(R.id.lvSteps);
        saveButton = view.findViewById(R.id.btnSave);
        navigateButton = view.findViewById(R.id.btnNavigate);
        return view;
    }

    /**
     * Nothing is set up here; the tabs and check boxes are built by showTypes and showOptions from
     * initData.
     */
    @Override
    protected void initViews() {
    }

    /**
     * A missing end comes as a null title at 0,0. While the navigator runs, the screen hands over to
     * it at once.
     */
    @Override
    protected void initData() {
        if (getArguments() != null) {
            fromTitle = getArguments().getString("FROM");
            // An end is read only when its title is present, so a missing FROM leaves fromPos null
            // and no route is requested.
            if (fromTitle != null)
                fromPos = new MapPos(getArguments().getDouble("FROM_X"), getArguments().getDouble("FROM_Y"));
            toTitle = getArguments().getString("TO");
            if (toTitle != null)
                toPos = new MapPos(getArguments().getDouble("TO_X"), getArguments().getDouble("TO_Y"));
            autoNavigate = getArguments().getBoolean("AUTO_NAVIGATE");
        }

        routingOptions = RoutingUtils.getRoutingOptions(getContext());
        // Prefs "NESHAN" key "routing_type_2" holds the type's enum name; car is the default.
        String savedType = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getString("routing_type_2", RoutingType.ROUTING_TYPE_CAR.name());
        for (RoutingOption option : routingOptions) {
            // The first option is taken as a fallback, then any option whose type matches replaces
            // it; with options [car, bus] and saved bus, car is taken and then bus. If none match,
            // the first stays; an empty list leaves routingOption null.
            if (routingOption == null || option.getType().name().equals(savedType))
                routingOption = option;
        }
        // showTypes and showOptions both read routingOption, so they run after it is chosen.
        showTypes();
        showOptions();
        showEnds();

        // While navigation runs no route is requested here; the push is posted so it runs after
        // this setup, and isViewReady skips it if the screen went away meanwhile.
        if (NavigatorServiceResolver.isNavigatorRunning(getActivity())) {
            new Handler().post(() -> {
                if (isViewReady())
                    ((MainActivity2) getActivity()).pushFragment(new FloatNavigatorFragment(), FragmentArgs.oldRouteBundle(), "navigator");
            });
        } else {
            requestRoute();
        }
    }

    @Override
    protected void bindListeners() {
        // Closing is sent as a CLOSE_ROUTING intent with this class name rather than done here.
        backButton.setOnClickListener(v -> ((MainActivity2) getActivity()).dispatchIntent(FloatRoutingFragment.class.getName(), new Intent("CLOSE_ROUTING")));
        fromView.setOnClickListener(v -> pick(PickTarget.FROM));
        toView.setOnClickListener(v -> pick(PickTarget.TO));
        swapButton.setOnClickListener(v -> swapEnds());
        saveButton.setOnClickListener(v -> saveRoute());
        navigateButton.setOnClickListener(v -> startNavigation());
    }

    /**
     * Consumes (returns false) the intents of the search and location selector opened for picking
     * an end, and CLOSE_SEARCH/SHOW_SEARCH while picking.
     */
    @Override
    public boolean handleIntent(Intent intent, Runnable runnable) {
        // Returning true leaves the intent unconsumed; outside a pick every intent passes.
        if (pickTarget == PickTarget.NONE || intent.getAction() == null)
            return true;
        // The target is copied because closePicker resets pickTarget to NONE before setEnd runs.
        PickTarget target = pickTarget;
        switch (intent.getAction()) {
            case "SELECT_POI":
                PoiItem poi = intent.getExtras() != null ? (PoiItem) intent.getExtras().getParcelable("poiNode") : null;
                // A POI without a position is ignored and the pick stays open.
                if (poi == null || poi.getPosition() == null)
                    return true;
                closePicker();
                setEnd(target, poi.getPosition(), poi.getTitle());
                return false;
            case "CHOOSE_MY_LOCATION":
                // The position can be null while the device is still locating; the picker closes
                // anyway and the end is left unchanged.
                MapPos myLocation = ((MainActivity2) getActivity()).getMapFragment().getUserPosition();
                closePicker();
                if (myLocation != null)
                    setEnd(target, myLocation, getString(R.string.your_location));
                else
                    Toast.makeText(getActivity(), R.string.location_searching, Toast.LENGTH_SHORT).show();
                return false;
            case "SHOW_CHOOSE_ON_MAP":
                closePicker();
                // closePicker cleared pickTarget, so it is set again for the selector's later
                // SELECT_LOCATION to fill the same end.
                pickTarget = target;
                ((MainActivity2) getActivity()).pushFragment(new FloatLocationSelectorFragment(),
                        FragmentArgs.titledMarkerBundle(getString(target == PickTarget.FROM ? R.string.routing_from_hint : R.string.routing_to_hint), 0),
                        "locationSelector");
                return false;
            case "SELECT_LOCATION":
                closePicker();
                // Missing x or y extras read as 0.
                setEnd(target, new MapPos(intent.getDoubleExtra("x", 0), intent.getDoubleExtra("y", 0)), intent.getStringExtra("title"));
                return false;
            case "CLOSE_LOCATION_SELECTOR":
            case "CLOSE_SEARCH":
                // Closing either picker keeps both ends as they were.
                closePicker();
                return false;
            case "SHOW_SEARCH":
                // Consumed with no action, so the search already open for the pick stays.
                return false;
        }
        // Any other action passes through even during a pick.
        return true;
    }

    /**
     * A route picked in SavedRouteActivity (started from the search opened here) gives both ends
     * and the type. The main screen clears its stacked screens when it resumes, right after this
     * result, so routing is opened again with them once it has resumed.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_SAVED_ROUTE || resultCode != Activity.RESULT_OK || data == null || !isViewReady())
            return;
        // A missing id extra looks up 0; a null entry ends here.
        org.zenvevex.neshan.routing.cache.RouteCache saved = RouteCache.getInstance(getContext()).get(data.getLongExtra("id", 0));
        if (saved == null)
            return;
        // The saved type is written first so that the reopened screen's initData picks it up from
        // "routing_type_2".
        getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putString("routing_type_2", saved.routeType).apply();
        MainActivity2 activity = (MainActivity2) getActivity();
        new Handler().post(() -> activity.openRouting(saved.posFrom, saved.fromName, saved.posTo, saved.toName, false, true, false));
    }

    /**
     * Removes the route layers this screen added to the map.
     */
    public void removeRouteLayers() {
        // Does nothing when the activity, its map fragment or the layer manager is absent, as
        // after the fragment is detached.
        if (getActivity() != null && ((MainActivity2) getActivity()).getMapFragment() != null
                && ((MainActivity2) getActivity()).getMapFragment().getLayerManager() != null)
            ((MainActivity2) getActivity()).getMapFragment().getLayerManager().hideRouting();
    }

    private void pick(PickTarget target) {
        // pickTarget is set before the push so the search's intents fill this end.
        pickTarget = target;
        ((MainActivity2) getActivity()).pushFragment(new FloatSearchFragment(),
                FragmentArgs.searchOptionsBundle(true, true, true, true, true, true, false, false), "routingSearch");
    }

    /**
     * Pops the search or location selector on top of this screen. The selector took over the map's
     * touch listener, so the map's own one is put back.
     */
    private void closePicker() {
        pickTarget = PickTarget.NONE;
        MainActivity2 activity = (MainActivity2) getActivity();
        // Only pops when another screen is above this one; with this on top nothing is popped.
        if (activity.getTopFragment() != this) {
            activity.popFragment(activity.getTopFragment());
            activity.restoreFragment(this);
        }
        // Returning false leaves the touch unconsumed, so the map still pans while following
        // stops.
        activity.getMapView().setOnTouchListener((View v, MotionEvent event) -> {
            activity.getMapFragment().stopFollowing();
            return false;
        });
    }

    private void setEnd(PickTarget target, MapPos pos, String title) {
        if (target == PickTarget.FROM) {
            fromPos = pos;
            fromTitle = title;
        } else {
            toPos = pos;
            toTitle = title;
        }
        // Every end change redraws the labels and requests a new route.
        showEnds();
        requestRoute();
    }

    private void swapEnds() {
        // Positions and titles swap together so each title stays with its position; with only a
        // destination set, it becomes the origin and requestRoute stops at the null check.
        MapPos pos = fromPos;
        fromPos = toPos;
        toPos = pos;
        String title = fromTitle;
        fromTitle = toTitle;
        toTitle = title;
        showEnds();
        requestRoute();
    }

    private void showEnds() {
        // A title is shown only when its position exists.
        fromView.setText(fromPos != null ? fromTitle : null);
        toView.setText(toPos != null ? toTitle : null);
    }

    /**
     * One tab per routing type, in the order of R.array.routing_types; the chosen one is tinted with
     * its colour and remembered in "routing_type_2".
     */
    private void showTypes() {
        // Rebuilt on every type change so the tint follows the selection.
        typesView.removeAllViews();
        for (final RoutingOption option : routingOptions) {
            TextView tab = new TextView(getContext());
            tab.setText(option.getTitle());
            tab.setGravity(android.view.Gravity.CENTER);
            tab.setPadding(8, 8, 8, 8);
            tab.setCompoundDrawablesWithIntrinsicBounds(0, option.getSmallIcon(), 0, 0);
            // The chosen tab takes the option's colour, the others R.color.text.
            int color = getResources().getColor(option == routingOption ? option.getColor() : R.color.text);
            tab.setTextColor(color);
            if (tab.getCompoundDrawables()[1] != null)
                tab.getCompoundDrawables()[1].mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            tab.setSelected(option == routingOption);
            tab.setOnClickListener(v -> {
                routingOption = option;
                // Saved first, then tabs and boxes are rebuilt for the new type before the route
                // is requested.
                getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putString("routing_type_2", option.getType().name()).apply();
                showTypes();
                showOptions();
                requestRoute();
            });
            // Width 0 with weight 1 gives every tab an equal share of the row.
            typesView.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * The chosen type's options as check boxes, stored in prefs "ROUTING" under the key of their
     * text (the key RouteFactory and NavigatorService read).
     */
    private void showOptions() {
        optionsView.removeAllViews();
        if (routingOption == null)
            return;
        final SharedPreferences settings = getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE);
        String[] texts = getResources().getStringArray(routingOption.getOptionTexts());
        TypedArray defaults = getResources().obtainTypedArray(routingOption.getOptionDefaults());
        for (int i = 0; i < texts.length; i++) {
            // Texts and defaults are matched by index; a default past the end of the array reads
            // as false.
            final String key = StringUtils.toKey(texts[i]);
            CheckBox box = new CheckBox(getContext());
            box.setText(texts[i]);
            box.setChecked(settings.getBoolean(key, defaults.getBoolean(i, false)));
            box.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> {
                // Each toggle is stored and then triggers a new route.
                settings.edit().putBoolean(key, checked).apply();
                requestRoute();
            });
            optionsView.addView(box);
        }
        // A TypedArray must be recycled after use.
        defaults.recycle();
    }

    /**
     * Asks the server for a route between the two ends with the chosen type; car and taxi requests
     * carry their options as NavigatorService sends the car ones.
     */
    private void requestRoute() {
        // The old route is cleared first, so it disappears even when the check below stops the
        // request.
        clearRoute();
        // The counter rises before the end check, so a reply still in flight is dropped even when
        // no new request goes out; with request 3 pending, clearing an end makes it 4 and reply 3
        // is ignored.
        final int request = ++routeRequest;
        if (fromPos == null || toPos == null || routingOption == null)
            return;
        final RoutingType type = routingOption.getType();
        // Bus routes go to the plugin only while it is active; otherwise they go to the server
        // like the others.
        if (type == RoutingType.ROUTING_TYPE_BUS && PluginManager.isPluginActive(getContext(), PluginManager.busPluginTag)) {
            findBusRoute();
            return;
        }
        Map<String, String> params = new HashMap<>();
        // Map positions are turned into WGS84, with x as longitude and y as latitude.
        params.put("p1[lng]", String.valueOf(MapView.projection.toWgs84(fromPos).getX()));
        params.put("p1[lat]", String.valueOf(MapView.projection.toWgs84(fromPos).getY()));
        params.put("p2[lng]", String.valueOf(MapView.projection.toWgs84(toPos).getX()));
        params.put("p2[lat]", String.valueOf(MapView.projection.toWgs84(toPos).getY()));
        params.put("uuid", AppHelper.getLoginToken(getContext()));
        params.put("resName", "res");
        params.put("module", "NativeV6");
        // getCarRoute is the name NavigatorService uses; the other types follow its pattern.
        String mode = type.name().substring("ROUTING_TYPE_".length());
        // ROUTING_TYPE_CAR gives "CAR", then "C" plus "ar", so "getCarRoute"; ROUTING_TYPE_TAXI
        // gives "getTaxiRoute".
        params.put("method", "get" + mode.charAt(0) + mode.substring(1).toLowerCase() + "Route");
        if (type == RoutingType.ROUTING_TYPE_CAR || type == RoutingType.ROUTING_TYPE_TAXI) {
            String[] keys = getResources().getStringArray(type == RoutingType.ROUTING_TYPE_CAR ? R.array.car_options : R.array.taxi_options);
            String[] texts = getResources().getStringArray(routingOption.getOptionTexts());
            TypedArray defaults = getResources().obtainTypedArray(routingOption.getOptionDefaults());
            SharedPreferences settings = getContext().getSharedPreferences("ROUTING", Context.MODE_PRIVATE);
            // The parameter keys drive the loop and take the stored flag of the option text at the
            // same index, as "1" or "0"; the texts array must have at least as many entries as the
            // keys.
            for (int i = 0; i < keys.length; i++)
                params.put(keys[i], settings.getBoolean(StringUtils.toKey(texts[i]), defaults.getBoolean(i, false)) ? "1" : "0");
            defaults.recycle();
        }
        // The progress bar is hidden only in onRouteLoaded when it accepts a reply, so it stays up
        // while a newer request is pending.
        loadProgress.setVisibility(View.VISIBLE);
        // Success and error both check the request number; an error passes null, which shows the
        // no-route message.
        ApiClient.getJsonOnMain(getActivity(), params,
                response -> {
                    if (request == routeRequest)
                        onRouteLoaded(response, type);
                },
                error -> {
                    if (request == routeRequest)
                        onRouteLoaded(null, type);
                });
    }

    /**
     * With the bus plugin installed, bus routes come from its offline router (RouteFinder on the
     * plugin's database), off the main thread, in the form of the server's bus reply.
     */
    private void findBusRoute() {
        loadProgress.setVisibility(View.VISIBLE);
        // The application context is taken now, because getContext returns null once the fragment
        // is detached.
        final Context context = getContext().getApplicationContext();
        final MapPos from = MapView.projection.toWgs84(fromPos), to = MapView.projection.toWgs84(toPos);
        // requestRoute has already raised the counter, so this only reads it for the later check.
        final int request = routeRequest;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            JSONObject response = null;
            try {
                // findRoutes takes latitude before longitude, so y comes first.
                List<Object> routes = new RouteFinder(context).findRoutes(from.getY(), from.getX(), to.getY(), to.getX());
                // The routes are wrapped as {"res":{"error":0,"data":[...]}} so parseRouteResponse
                // reads them as it reads a server reply.
                response = new JSONObject().put("res", new JSONObject().put("error", 0)
                        .put("data", new JSONArray(new ObjectMapper().writeValueAsString(routes))));
            } catch (Exception e) {
                // Any failure leaves the response null, which shows the no-route message.
                e.printStackTrace();
            }
            final JSONObject reply = response;
            // The result is posted to the main thread because onRouteLoaded touches views.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (request == routeRequest)
                    onRouteLoaded(reply, RoutingType.ROUTING_TYPE_BUS);
            });
        });
    }

    /**
     * A reply for a type that is no longer chosen is dropped.
     */
    private void onRouteLoaded(JSONObject response, RoutingType type) {
        // A reply is also dropped when the view is gone or no type is chosen.
        if (!isViewReady() || routingOption == null || routingOption.getType() != type)
            return;
        loadProgress.setVisibility(View.GONE);
        RouteDetails details = response != null ? RoutingUtils.parseRouteResponse(getContext(), response, type) : null;
        // A null reply, a failed parse or no alternatives all show the same message; clearRoute
        // has already disabled save and navigate.
        if (details == null || details.getRouteInstructions() == null || details.getRouteInstructions().isEmpty()) {
            messageView.setText(R.string.routing_no_route);
            messageView.setVisibility(View.VISIBLE);
            return;
        }
        // routeJson is kept for startNavigation, routeDetails for selectRoute and saveRoute.
        routeJson = response;
        routeDetails = details;
        selectRoute(0);
        saveButton.setEnabled(true);
        // Only car routes can be followed in the navigator.
        navigateButton.setEnabled(type == RoutingType.ROUTING_TYPE_CAR);
        showAlternatives();
        if (autoNavigate && navigateButton.isEnabled()) {
            // Cleared so later reloads, such as a type or option change, do not start navigation
            // again.
            autoNavigate = false;
            startNavigation();
        }
    }

    /**
     * Runs before every request so an old route is never shown beside a new one.
     */
    private void clearRoute() {
        routeJson = null;
        routeDetails = null;
        selectedRoute = 0;
        removeRouteLayers();
        messageView.setVisibility(View.GONE);
        alternativesView.removeAllViews();
        stepsView.setAdapter(null);
        saveButton.setEnabled(false);
        navigateButton.setEnabled(false);
    }

    /**
     * One button per alternative when the reply has more than one.
     */
    private void showAlternatives() {
        alternativesView.removeAllViews();
        List<List<RouteSegment>> routes = routeDetails.getRouteInstructions();
        // With a single alternative no buttons are shown.
        if (routes.size() < 2)
            return;
        for (int i = 0; i < routes.size(); i++) {
            final int index = i;
            Button button = new Button(getContext());
            // Buttons are labelled from 1, while index stays 0-based.
            button.setText(String.valueOf(i + 1));
            button.setOnClickListener(v -> selectRoute(index));
            alternativesView.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    /**
     * Draws the chosen alternative (its lines and markers; the other car alternatives in their
     * grey line), fits the map to it and lists its steps and prices.
     */
    private void selectRoute(int index) {
        selectedRoute = index;
        removeRouteLayers();
        List<List<RouteSegment>> routes = routeDetails.getRouteInstructions();
        LocalVectorDataSource source = new LocalVectorDataSource(MapView.projection);
        // Other alternatives add only the extra line of their CarInstruction segments, so for
        // non-car types only the chosen route is drawn.
        for (int i = 0; i < routes.size(); i++) {
            if (i == index)
                continue;
            for (RouteSegment segment : routes.get(i)) {
                if (segment instanceof CarInstruction && ((CarInstruction) segment).getAlterRoutingLine() != null)
                    source.add(((CarInstruction) segment).getAlterRoutingLine());
            }
        }
        List<Object> rows = new ArrayList<>();
        // Each segment of the chosen route adds its line and markers to the map and one row to the
        // list.
        for (RouteSegment segment : routes.get(index)) {
            if (segment.getLine() != null)
                source.add(segment.getLine());
            if (segment.getMarkers() != null) {
                for (Marker marker : segment.getMarkers())
                    source.add(marker);
            }
            rows.add(segment);
        }
        // Price lists are matched to alternatives by index; an alternative past the end of the
        // list gets no price rows.
        if (routeDetails.getPrices() != null && routeDetails.getPrices().size() > index)
            rows.addAll(routeDetails.getPrices().get(index));

        MainActivity2 activity = (MainActivity2) getActivity();
        // Everything goes into one layer; removeRouteLayers ran above, so the previous drawing is
        // gone.
        activity.getMapFragment().getLayerManager().addVectorLayer(source, ROUTE_LAYER, false);
        activity.getMapFragment().getLayerManager().setRoutingVisible(true);
        // An infinite min x is treated as an empty extent, and the camera is left where it is.
        if (!Double.isInfinite(source.getDataExtent().getMin().getX())) {
            MapView map = activity.getMapView();
            MapBounds bounds = new MapBounds(source.getDataExtent().getMin(), source.getDataExtent().getMax());
            // A 48-pixel margin is kept on each side; the max with 49 keeps the far corner beyond
            // the near one on tiny or unmeasured maps, so a width of 0 gives 49, not -48.
            map.moveToFitBounds(bounds, new ScreenBounds(new ScreenPos(48, 48), new ScreenPos(Math.max(map.getWidth() - 48, 49), Math.max(map.getHeight() - 48, 49))), false, 0.5f);
        }

        stepsView.setAdapter(new ItemListAdapter<Object>(rows) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused only when it is a TextView.
                TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                row.setPadding(16, 12, 16, 12);
                row.setTextColor(getResources().getColor(R.color.text));
                Object item = getItem(position);
                if (item instanceof RouteSegment) {
                    RouteSegment segment = (RouteSegment) item;
                    // Step descriptions are HTML; the step icon goes at the right.
                    row.setText(segment.getDescription() != null ? Html.fromHtml(segment.getDescription()) : "");
                    row.setCompoundDrawablesWithIntrinsicBounds(0, 0, segment.getIconResId(), 0);
                } else {
                    // Any row that is not a segment is a price array of at least two strings,
                    // label and value, so {"Toll","5000"} shows "Toll: 5000".
                    String[] price = (String[]) item;
                    row.setText(price[0] + ": " + price[1]);
                    row.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
                return row;
            }
        });
    }

    private void saveRoute() {
        if (routeDetails == null)
            return;
        // An empty title falls back to the formatted position.
        String from = StringUtils.isNotEmpty(fromTitle) ? fromTitle : StringUtils.formatPosition(fromPos);
        String to = StringUtils.isNotEmpty(toTitle) ? toTitle : StringUtils.formatPosition(toPos);
        // The fully qualified class is the stored entry and the imported RouteCache is the store;
        // the type name saved here is what onActivityResult writes back to "routing_type_2".
        RouteCache.getInstance(getContext()).save(new org.zenvevex.neshan.routing.cache.RouteCache(
                from + " - " + to, routingOption.getType().name(), from, fromPos, to, toPos));
        Toast.makeText(getActivity(), R.string.routing_saved, Toast.LENGTH_SHORT).show();
    }

    /**
     * The navigator starts its service from these arguments (LOAD_OLD false).
     */
    private void startNavigation() {
        // Only a route loaded for the current ends can be followed; the chosen alternative's index
        // goes with the reply.
        if (routeJson == null)
            return;
        ((MainActivity2) getActivity()).pushFragment(new FloatNavigatorFragment(),
                FragmentArgs.savedRouteBundle(fromPos, fromTitle, toPos, toTitle, routeJson, selectedRoute), "navigator");
    }
}
