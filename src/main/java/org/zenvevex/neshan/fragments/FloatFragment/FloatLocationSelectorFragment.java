/*
 * Shows a floating picker over the map, where a fixed marker marks the map focus and a background
 * thread turns that point into a place title. The poll thread reads the focus every 500 ms. Once
 * the focus is unchanged across a lookup, it posts the resolved PointCache through UiHandler, and
 * displayLocation swaps the progress bar for the name. Touching the map hides the name and brings
 * the progress bar back until the next result. Cancel and select are reported through
 * MainActivity2.dispatchIntent with the CLOSE_LOCATION_SELECTOR or SELECT_LOCATION action, and
 * onStop interrupts the thread.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model2.Road;
import org.zenvevex.neshan.fragments.FloatFragment.helper.FloatFragment;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.RoadTypeHelper;
import org.zenvevex.neshan.handler.SearchHistoryCache;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.routing.cache.PointCache;
import org.zenvevex.neshan.util.StringUtils;
import org.zenvevex.neshan.util.ViewAnimator;
import org.talsario.core.MapPos;

public class FloatLocationSelectorFragment extends FloatFragment {

    /**
     * Holds the fragment only weakly, so a pending message does not keep a closed fragment alive.
     * Messages that arrive after it is gone, or while isAdded() is false, are dropped.
     */
    private static class UiHandler extends Handler {
        private WeakReference<FloatLocationSelectorFragment> fragmentRef;

        UiHandler(FloatLocationSelectorFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FloatLocationSelectorFragment fragment = fragmentRef.get();
            Object obj = msg.obj;

            if (fragment != null && fragment.isAdded()) {

                // A PointCache goes straight to displayLocation, and a Road goes through showPlace
                // to build one. Any other object, including null, falls back to the raw focus
                // coordinates.
                if (obj instanceof PointCache)
                    fragment.displayLocation((PointCache) obj);
                else if (obj instanceof Road)
                    fragment.showPlace((Road) obj);
                else
                    fragment.showFocusLocation();
            }
        }
    }
    /**
     * Polls the map focus on its own thread and resolves it to the nearest road; views are only
     * changed later, when uiHandler handles the posted message.
     */
    private class FocusPollThread extends Thread {

        private MapView mapView;
        private boolean enabled;
        /**
         * Coordinates of the last posted point, compared with the focus on each pass; null until
         * the first post, so the first pass always resolves.
         */
        private MapPos lastPos;

        FocusPollThread(MapView mapView, boolean enabled) {
            this.mapView = mapView;
            this.enabled = enabled;
        }

        public void run() {

            try {
                do {

                    MapPos focus = mapView.getFocusPos();
                    // The sleep sets the 500 ms poll rate. An interrupt from onStop during the
                    // sleep throws InterruptedException, which the outer catch absorbs, so the
                    // thread ends.
                    sleep(500);

                    // resolve only when the focus has moved and stayed put during the lookup
                    if (lastPos == null || focus.getX() != lastPos.getX() || focus.getY() != lastPos.getY()) {

                        MapPos pos = mapView.getFocusPos();
                        // A focus that moved during the sleep means the map is still moving, so
                        // this pass is skipped and the loop polls again.
                        if (focus.getX() != pos.getX() || focus.getY() != pos.getY())
                            continue;
                        // The lookup runs on this thread, so a slow answer only delays the next
                        // poll and never blocks the UI.
                        PointCache point = RoadTypeHelper.findNearestRoad(getActivity(), pos);

                        // An empty title is replaced by the formatted focus coordinates, so this
                        // point is not shown with a blank name.
                        if (!StringUtils.isNotEmpty(point.getTitle()))
                            point.setTitle(StringUtils.formatPosition(pos));

                        // The focus is read again after the lookup; if the user panned meanwhile,
                        // the result is stale and is dropped instead of posted.
                        focus = mapView.getFocusPos();

                        if (focus.getX() != pos.getX() || focus.getY() != pos.getY())
                            continue;

                        uiHandler.obtainMessage(0, point).sendToTarget();
                        // lastPos changes only after a post, so a dropped result is retried on a
                        // later pass while the focus still differs from it.
                        lastPos = new MapPos(point.getX(), point.getY());
                    }
                } while (!currentThread().isInterrupted());
            } catch (Exception ignored) {
            }
        }

    }

    private ImageButton selectButton;
    /**
     * Started in initData, then interrupted and cleared in onStop.
     */
    private FocusPollThread resolverThread;

    private ProgressBar loadProgress;
    private TextView title;
    private TextView locationName;
    private ImageView markerView;
    private View bottomHolder;
    private ImageButton cancelButton;
    private MapView mapView;
    /**
     * Created in initData with the no-argument Handler constructor, so it is bound to that
     * thread's looper and thread messages are handled there.
     */
    private UiHandler uiHandler;

    @Override
    protected void bindListeners() {
        // mapView is assigned in initData, so the map touch listener is set only if it is already
        // non-null when listeners are bound.
        if (mapView != null)
            mapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (isViewReady()) {
                        ((MainActivity2) getActivity()).getMapFragment().stopFollowing();
                        if (locationName.isShown()) {
                            new ViewAnimator(getContext(), locationName, R.anim.to_down_100, 200, 0).start();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    locationName.setText("");
                                    locationName.setVisibility(View.GONE);
                                    loadProgress.setVisibility(View.VISIBLE);
                                    new ViewAnimator(getContext(), loadProgress, R.anim.down_to_100, 200, 0).start();
                                }
                            }, 400);
                        }
                    }
                    // Returning false leaves the event to the map, so panning still works.
                    return false;
                }
            });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity2) getActivity()).dispatchIntent(FloatLocationSelectorFragment.class.getName(),
                        new Intent("CLOSE_LOCATION_SELECTOR"));
            }
        });
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel and marker animate out first; the result is sent 200 ms later, and
                // only if the view is still ready then.
                new ViewAnimator(getContext(), bottomHolder, R.anim.to_down_100, 200, 100).start();
                new ViewAnimator(getContext(), markerView, R.anim.fade_out, 150, 0).start();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isViewReady()) {
                            Intent intent = new Intent();
                            intent.setAction("SELECT_LOCATION");
                            // The position sent is the map focus at send time, not necessarily the
                            // point the shown title was resolved for.
                            MapPos pos = mapView.getFocusPos();
                            intent.putExtra("x", pos.getX());
                            intent.putExtra("y", pos.getY());
                            // A shown name is sent as the title and, when the tag holds the
                            // PointCache set by displayLocation, saved to search history;
                            // otherwise the title is the formatted coordinates.
                            if (StringUtils.isNotEmpty(locationName.getText().toString())) {
                                intent.putExtra("title", locationName.getText().toString());
                                if (locationName.getTag() != null && locationName.getTag() instanceof PointCache) {
                                    try {
                                        SearchHistoryCache.getInstance(getContext()).save((PointCache) locationName.getTag());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else
                                intent.putExtra("title", StringUtils.formatPosition(pos));

                            ((MainActivity2) getActivity()).dispatchIntent(FloatLocationSelectorFragment.class.getName(), intent);
                        }
                    }
                }, 200);

            }
        });
        markerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A release under 250 ms after the press counts as a tap, so the map receives it
                // as ACTION_CANCEL and selection runs. Example: down at 1000 ms, up at 1180 ms
                // gives 180, a tap; up at 1300 ms gives 300, and the event reaches the map
                // unchanged.
                if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getDownTime() - event.getEventTime()) < 250) {
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    mapView.dispatchTouchEvent(event);
                    selectButton.performClick();
                } else
                    mapView.dispatchTouchEvent(event);

                // Events are forwarded to mapView in both branches, so dragging on the marker
                // still pans the map.
                return false;
            }
        });
    }

    @Override
    protected void initData() {
        title.setText(getArguments().getString("title"));
        mapView = ((MainActivity2) getActivity()).getMapView();
        // A marker argument of 0 (also the result when it is absent) keeps the layout's own image.
        int marker = getArguments().getInt("marker");
        if (marker != 0)
            markerView.setImageResource(marker);
        new ViewAnimator(getContext(), loadProgress, R.anim.down_to_100, 200, 200).start();
        // uiHandler must exist before the thread starts, because the thread posts to it.
        uiHandler = new UiHandler(this);
        // The thread runs until onStop() interrupts it.
        resolverThread = new FocusPollThread(mapView, AppHelper.hasNetworkConnection(getActivity()));
        resolverThread.start();
        // Following is stopped and map action controls get a 70 dp bottom margin, but only while
        // attached to a MainActivity2.
        if (getActivity() != null && getActivity() instanceof MainActivity2 && isAdded()) {
            ((MainActivity2) getActivity()).getMapFragment().stopFollowing();
            ((MainActivity2) getActivity()).getMapFragment().setMapActionBottomMarginDp(70);
        }
    }

    @Override
    protected void initViews() {
        new ViewAnimator(getContext(), bottomHolder, R.anim.down_to_100, 150, 0).start();
        new ViewAnimator(getContext(), markerView, R.anim.fade_in, 200, 100).start();
    }

    @Override
    protected View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_point_selector_fragment, null);
        loadProgress = view.findViewById(R.id.pbLoad);
        locationName = view.findViewById(R.id.tvLocationName);
        title = view.findViewById(R.id.tvTitle);
        selectButton = view.findViewById(R.id.ibSelect);
        cancelButton = view.findViewById(R.id.ibCancel);
        markerView = view.findViewById(R.id.ivMarker);
        bottomHolder = view.findViewById(R.id.vBottomHolder);

        return view;
    }

    /**
     * Results with a null title are ignored. If the progress bar is showing, it slides down and
     * after 200 ms the name slides in; if neither is showing, the name slides in at once. Text and
     * tag are set immediately either way.
     */
    private void displayLocation(PointCache res1) {
        if (res1.getTitle() != null) {
            if (loadProgress.isShown()) {
                new ViewAnimator(getContext(), loadProgress, R.anim.to_down_100, 200, 0).start();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached during the 200 ms, so the delayed
                        // step checks it first.
                        if (getActivity() != null && getContext() != null && isAdded()) {
                            loadProgress.setVisibility(View.GONE);
                            locationName.setVisibility(View.VISIBLE);
                            new ViewAnimator(getContext(), locationName, R.anim.down_to_100, 200, 0).start();
                        }
                    }
                }, 200);
            } else if (!locationName.isShown()) {
                locationName.setVisibility(View.VISIBLE);
                new ViewAnimator(getContext(), locationName, R.anim.down_to_100, 200, 0).start();
            }
            locationName.setText(res1.getTitle());
            locationName.setTag(res1);
        }
    }

    /**
     * A bridge or tunnel flag of 1 picks a fixed label; otherwise the highway value is mapped
     * through RoadTypeHelper. An unnamed road gets that label plus a fixed suffix. A named road
     * gets the label prefixed unless the name already contains it or one of three listed words.
     */
    private void showPlace(Road place) {
        String type;
        if (place.bridge != null && place.bridge == 1)
            type = "پل";
        else if (place.tunnel != null && place.tunnel == 1)
            type = "تونل";
        else
            type = RoadTypeHelper.toPersianRoadType(place.highway);

        if (!place.hasName(getActivity()))
            place.name = type + " بدون نام";
        else {
            // Arabic yeh is replaced by the Persian form before the contains checks, so names
            // written with either match.
            String name = place.name.replace("ي", "ی");
            if (!name.contains("میدان") && !name.contains(type)
                    && !name.contains("بلوار") && !name.contains("بولوار"))
                place.name = type + " " + name;
            else
                place.name = name;
        }

        PointCache res1 = new PointCache();
        res1.setTitle(place.name);
        res1.setX(place.x);
        res1.setY(place.y);
        res1.setRoad(true);
        // The road id is negated; example: road id 42 is stored as -42.
        res1.setId(place.id * -1);
        if (StringUtils.isNotEmpty(place.icon))
            res1.setIcon(place.icon);
        else
            res1.setIcon("street");

        displayLocation(res1);
    }

    /**
     * Fallback for messages without a usable object: titles the current focus with its formatted
     * coordinates.
     */
    private void showFocusLocation() {
        if (isViewReady()) {
            PointCache res1 = new PointCache();
            MapPos pos = ((MainActivity2) getActivity()).getMapView().getFocusPos();
            res1.setTitle(StringUtils.formatPosition(pos));
            res1.setX(pos.getX());
            res1.setY(pos.getY());
            displayLocation(res1);
        }
    }

    /**
     * Interrupting ends the poll loop at its next sleep or loop check; clearing the field makes a
     * second onStop skip the interrupt.
     */
    @Override
    public void onStop() {

        super.onStop();
        if (resolverThread != null) {
            resolverThread.interrupt();
            resolverThread = null;
        }
    }
}
