/*
 * Drives a floating search panel over the map. Its default view offers shortcut buttons, personal
 * points and search history, and it switches to live search results as the user types. Keystrokes
 * are debounced through a Timer, and each search runs in a SearchTask that queries PointSearcher,
 * sorts the hits around the map's focus point and streams them back to the UI thread one by one.
 * The searching and dirty flags, compared with the query and filters each task captured, let a
 * finishing search start another for input that changed meanwhile. Every layout change goes
 * through setSearchState and ends in showOnly. A selection becomes a POI sent to MainActivity2
 * through dispatchIntent.
 */
package org.zenvevex.neshan.fragments.FloatFragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.common.base.Predicates;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.lucene.queryParser.ParseException;
import org.json.JSONException;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.SavedRouteActivity;
import org.zenvevex.neshan.index.PointSearcher;
import org.zenvevex.neshan.fragments.FloatFragment.helper.FloatFragment;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.SearchHistoryCache;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.routing.cache.PointCache;
import org.zenvevex.neshan.routing.cache.RouteMarker;
import org.zenvevex.neshan.tools.database.PointQueries;
import org.zenvevex.neshan.util.BitmapUtils2;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.StringUtils;
import org.zenvevex.neshan.util.ViewAnimator;
import org.zenvevex.neshan.widget.InteractiveScrollView;
import org.talsario.core.MapPos;

public class FloatSearchFragment extends FloatFragment {
    private View searchField;
    private ImageButton closeSearchButton;
    private EditText searchInput;
    private ImageButton clearSearchButton;
    private ProgressBar searchProgress;
    private ImageButton speechButton;
    private View moreActionView;
    private Button searchButton;
    private Button myLocationButton;
    private Button chooseOnMapButton;
    private Button storeRouteButton;
    private LinearLayout personalPointsLayout;
    private View bodyView;
    private View historyHeaderView;
    private TextView historyTitleText;
    private ImageButton clearHistoryButton;
    private LinearLayout historyLayout;
    private TextView searchHelpText;
    private TextView searchingText;
    private LinearLayout searchResultsLayout;
    private View additionalOptionView;
    private TextView moreText;
    private TextView busesText;
    private TextView pointText;
    private TextView roadText;

    /**
     * Duration in milliseconds for every expand and collapse animation; read from the platform's
     * short animation time in createView.
     */
    private int animTime;

    /**
     * True from a SearchTask's onPreExecute until its finishSearch settles. While it is true,
     * runSearch does nothing and the clear button leaves the text alone.
     */
    private boolean searching = false;

    private boolean showSearchBar;
    private boolean showChooseOnMap;
    private boolean showMyLocation;
    private boolean showStoreRoute;
    private boolean showAdditionalOption;
    private boolean loadPersonalPoint;
    private boolean loadHistory;
    private boolean openSpeechCommand;
    private String hintText;
    private String searchButtonText;

    /**
     * Handle to the most recently started search task. Each new task replaces it, and none is ever
     * cancelled through it.
     */
    private AsyncTask searchTask = null;

    /**
     * Debounce timer. Each text change cancels the previous one and schedules a fresh single run.
     * SearchTask also treats a null timer as "no typing has happened yet" and then skips its UI
     * updates.
     */
    private Timer searchTimer;

    /**
     * Trimmed input shorter than this shows the help text instead of searching. For example, "ab"
     * (2 chars) gives BeforeSearch, while "abc" starts a search.
     */
    private int minQueryLength = 3;

    private boolean pointFilterEnabled = true;
    private boolean roadFilterEnabled = true;
    private boolean busFilterEnabled = true;

    /**
     * Set when a filter toggle changes during a search. runSearch clears it when it starts a task,
     * so if it is still true when a task finishes, that task's results are stale and a rerun
     * follows.
     */
    boolean dirty = false;

    private InteractiveScrollView mainScrollView;
    private View dataNotFoundView;

    /**
     * In-memory icon cache keyed by icon name. LruCache's default sizeOf counts each entry as 1,
     * so it holds up to 50 drawables, not 50 bytes.
     */
    private LruCache<String, BitmapDrawable> iconCache = new LruCache<>(50);

    /**
     * Locks the personal-points header while its expand or collapse animation runs, so taps during
     * the animation are ignored.
     */
    private boolean expandAnimating = false;

    /**
     * Results beyond the first 15 of a finished search, added to the list only when the scroll
     * view reaches its bottom.
     */
    private List<PointCache> pendingResults;

    private boolean myLocationDisabled;
    /**
     * Guards flushPendingResults. It is set only when a search finishes for the current input, and
     * cleared whenever a new task starts or a result is published.
     */
    private boolean hasPendingResults = false;

    /**
     * Views that showOnly hides when they are not requested. Views outside this list, such as
     * chooseOnMapButton or personalPointsLayout, are only ever made visible by showOnly, never
     * hidden by it.
     */
    private ArrayList<View> visibilityViews;

    private SearchState searchState;
    /**
     * True while the search field was opened by the search button rather than shown permanently
     * through showSearchBar. showDefaultView uses it to keep the field visible.
     */
    private boolean searchModeActive;

    /**
     * Wires every control to its handler. The text watcher debounces input: each edit cancels the
     * pending timer and schedules runSearch 500 ms later, so typing "cafe" quickly runs only one
     * search, 500 ms after the final "e".
     */
    @Override
    protected void bindListeners() {
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Hides the "more" link at once, because it belongs to the previous query's
                // results.
                moreText.setVisibility(View.INVISIBLE);
                if (searchTimer != null) {
                    searchTimer.cancel();
                }
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the Timer's own thread. It checks the view is
                        // still ready and hops to the UI thread, because runSearch touches views.
                        if (isViewReady()) {
                            getActivity().runOnUiThread(this::runSearchOnUi);
                        }
                    }

                    private void runSearchOnUi() {
                        runSearch();
                    }
                }, 500L);
                // Shows the spinner right away for a searchable query, so feedback appears before
                // the 500 ms delay ends.
                if (searchInput.getText().toString().trim().length() >= minQueryLength) {
                    searchProgress.setVisibility(View.VISIBLE);
                }
            }
        });
        this.closeSearchButton.setOnClickListener(this::onCloseSearchClick);
        this.clearHistoryButton.setOnClickListener(this::onClearHistoryClick);
        this.speechButton.setOnClickListener(this::onSpeechClick);
        this.clearSearchButton.setOnClickListener(this::onClearSearchClick);
        this.searchButton.setOnClickListener(this::onShowSearchClick);
        this.chooseOnMapButton.setOnClickListener(this::onChooseOnMapClick);
        this.myLocationButton.setOnClickListener(this::onMyLocationClick);
        this.roadText.setOnClickListener(this::onRoadToggleClick);
        this.pointText.setOnClickListener(this::onPointToggleClick);
        this.busesText.setOnClickListener(this::onBusToggleClick);
        // Held-back results are appended when the user scrolls to the end of the list.
        this.mainScrollView.setOnBottomReachedListener(this::flushPendingResults);
        this.moreText.setOnClickListener(this::onSearchSubmit);
        this.storeRouteButton.setOnClickListener(this::onSavedRoutesClick);
    }

    /**
     * Tells the activity to close search. When the search bar is not permanent, it also stops the
     * pending debounce and animates the field closed.
     */
    private void onCloseSearchClick(View view) {
        ((MainActivity2) getActivity()).dispatchIntent(FloatSearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));
        if (!showSearchBar) {
            if (searchTimer != null) {
                searchTimer.cancel();
            }
            hideSearchMode();
        }
    }

    /**
     * Empties the stored history and redraws the list. With no entries left, showHistory disables
     * the clear button.
     */
    private void onClearHistoryClick(View view) {
        SearchHistoryCache.getInstance(getContext()).clear();
        showHistory();
    }

    /**
     * Starts voice input with request code 2500. onActivityResult checks that same code and puts
     * the first recognised phrase into the search field.
     */
    private void onSpeechClick(View view) {
        AppHelper.startVoiceRecognition(getActivity(), "صحبت کنید", 2500);
    }

    /**
     * While a search is running the text is kept, so the running task's finishSearch still sees
     * the query it searched for. Either way the clear button is hidden and the default view
     * returns.
     */
    private void onClearSearchClick(View view) {
        if (!this.searching) {
            searchInput.setText("");
            if (this.searchTimer != null) {
                this.searchTimer.cancel();
            }
        }
        clearSearchButton.setVisibility(View.GONE);
        setSearchState(SearchState.Default);
    }

    private void onShowSearchClick(View view) {
        showSearchMode();
    }

    /**
     * Hides the soft keyboard before asking the activity to enter choose-on-map mode, so it does
     * not cover the map.
     */
    private void onChooseOnMapClick(View view) {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
        ((MainActivity2) getActivity()).dispatchIntent(FloatSearchFragment.class.getName(), new Intent("SHOW_CHOOSE_ON_MAP"));
    }

    private void onMyLocationClick(View view) {
        ((MainActivity2) getActivity()).dispatchIntent(FloatSearchFragment.class.getName(), new Intent("CHOOSE_MY_LOCATION"));
    }

    /**
     * Flips the road filter and recolours the label and its end-side drawable between gray and the
     * theme colour. mutate() keeps the tint from reaching other users of the same drawable.
     * markDirty then runSearch either starts a new search or, if one is running, flags it for a
     * rerun.
     */
    private void onRoadToggleClick(View view) {
        if (roadFilterEnabled) {
            roadFilterEnabled = false;
            roadText.setTextColor(getResources().getColor(R.color.gray));
            roadText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        } else {
            roadFilterEnabled = true;
            roadText.setTextColor(getResources().getColor(R.color.theme_color));
            roadText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        }
        markDirty();
        this.runSearch();
    }

    /**
     * Same toggle pattern as the road filter, applied to the point filter and its label.
     */
    private void onPointToggleClick(View view) {
        if (pointFilterEnabled) {
            pointFilterEnabled = false;
            pointText.setTextColor(getResources().getColor(R.color.gray));
            pointText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        } else {
            pointFilterEnabled = true;
            pointText.setTextColor(getResources().getColor(R.color.theme_color));
            pointText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        }
        markDirty();
        this.runSearch();
    }

    /**
     * Same toggle pattern as the road filter, applied to the bus filter. Its label is hidden by
     * initViews, so only the code path remains reachable.
     */
    private void onBusToggleClick(View view) {
        if (busFilterEnabled) {
            busFilterEnabled = false;
            busesText.setTextColor(getResources().getColor(R.color.gray));
            busesText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.gray), PorterDuff.Mode.SRC_ATOP);
        } else {
            busFilterEnabled = true;
            busesText.setTextColor(getResources().getColor(R.color.theme_color));
            busesText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        }
        markDirty();
        this.runSearch();
    }

    // Shows the results that were held back once the result list is scrolled to its end
    private void flushPendingResults() {
        // Distances are measured from the map's focus position at the time of the scroll, not at
        // search time. Clearing the list and the flag makes a second bottom-reach do nothing.
        if (this.hasPendingResults && this.pendingResults != null && this.pendingResults.size() > 0 && isViewReady()) {
            MapPos mapCenter = ((MainActivity2) getActivity()).getMapFragment().getMapView().getFocusPos();
            Iterator<PointCache> it = this.pendingResults.iterator();
            while (it.hasNext()) {
                addSearchResult(it.next(), mapCenter);
            }
            this.pendingResults.clear();
            this.hasPendingResults = false;
        }
    }

    /**
     * Hands the trimmed query to the activity's word search; this is the action behind the "more"
     * link.
     */
    private void onSearchSubmit(View view) {
        ((MainActivity2) getActivity()).searchByWord(this.searchInput.getText().toString().trim());
    }

    /**
     * Launched through the activity, so the result for request 9898 goes to the activity's
     * onActivityResult and not straight to this fragment's.
     */
    private void onSavedRoutesClick(View view) {
        this.getActivity().startActivityForResult(new Intent(getActivity(), SavedRouteActivity.class), 9898);
    }

    /**
     * Chooses an action from the trimmed input length while no search is running. Length ≥ 3
     * starts a SearchTask with the current filters, 1–2 shows the help text, and 0 shows the
     * default view. A call made during a search is dropped here; the running task's finishSearch
     * detects the change and reruns.
     */
    private void runSearch() {
        if (!this.searching) {
            if (this.searchInput.getText().toString().trim().length() >= this.minQueryLength) {
                this.dirty = false;
                this.searchTask = new SearchTask(this.searchInput.getText().toString().trim(), this.pointFilterEnabled, this.roadFilterEnabled, this.busFilterEnabled).execute(new Void[0]);
            } else if (this.searchInput.getText().toString().trim().length() > 0) {
                setSearchState(SearchState.BeforeSearch);
            } else if (this.searchInput.getText().toString().trim().length() == 0) {
                setSearchState(SearchState.Default);
                this.clearSearchButton.setVisibility(View.GONE);
            } else {
                setSearchState(SearchState.Search);
            }
        }
    }

    /**
     * Records that filter settings changed since the last task started; see finishSearch.
     */
    private void markDirty() {
        this.dirty = true;
    }

    /**
     * Reverses showSearchMode. The search button, and the stored-routes button when enabled,
     * expand back. The field collapses, and only after that animation completes is the input
     * cleared and the default view restored.
     */
    public void hideSearchMode() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.searchInput.getApplicationWindowToken(), 0);
        }
        DimenUtils.expand(this.searchButton, this.animTime);
        if (showStoreRoute) {
            DimenUtils.expand(this.storeRouteButton, this.animTime);
        }
        // The reset waits for the collapse animation so the field does not visibly empty and
        // redraw while it is still shrinking.
        DimenUtils.collapse(this.searchField, this.animTime, () -> FloatSearchFragment.this.resetSearch());
    }

    /**
     * Clearing the text fires the text watcher, which schedules a new timer. Cancelling afterwards
     * stops that timer, so no search runs on the empty input.
     */
    private void resetSearch() {
        this.clearSearchButton.setVisibility(View.GONE);
        this.searchInput.setText("");
        if (this.searchTimer != null) {
            this.searchTimer.cancel();
        }
        this.searchModeActive = false;
        setSearchState(SearchState.Default);
    }

    /**
     * Notifies the activity first, then marks search mode active before the animations.
     * showDefaultView reads that flag to keep the field visible. The field grows to 56 dp, and the
     * input takes focus only when the expansion ends.
     */
    public void showSearchMode() {
        ((MainActivity2) getActivity()).dispatchIntent(FloatSearchFragment.class.getName(), new Intent("SHOW_SEARCH"));
        this.searchModeActive = true;
        DimenUtils.collapse(this.searchButton, this.animTime);
        if (showStoreRoute) {
            DimenUtils.collapse(this.storeRouteButton, this.animTime);
        }
        DimenUtils.expand(this.searchField, this.animTime, DimenUtils.dpToPx(getContext(), 56.0f), () -> FloatSearchFragment.this.focusSearchInput());
    }

    /**
     * SHOW_FORCED opens the soft keyboard even though the focus was set by code rather than by a
     * touch.
     */
    private void focusSearchInput() {
        this.searchInput.setFocusableInTouchMode(true);
        this.searchInput.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(this.searchInput, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Runs after the views exist. Any hint or button text given earlier through setSearchHints is
     * applied here. The personal points load on the thread-pool executor, so they do not queue
     * behind search tasks, which use the default serial executor.
     */
    @Override
    protected void initData() {
        this.showSearchBar = getArguments().getBoolean("showSearchBar");
        this.showChooseOnMap = getArguments().getBoolean("showChooseOnMap");
        this.showMyLocation = getArguments().getBoolean("showMyLocation");
        this.showStoreRoute = getArguments().getBoolean("showStoreRoute");
        this.showAdditionalOption = getArguments().getBoolean("showAdditionalOption");
        this.loadPersonalPoint = getArguments().getBoolean("loadPersonalPoint");
        this.loadHistory = getArguments().getBoolean("loadHistory");
        this.openSpeechCommand = getArguments().getBoolean("openSpeechCommand");
        // Fields set before the views existed are applied now; setSearchHints covers the case
        // where views already exist.
        if (StringUtils.isNotEmpty(this.hintText)) {
            this.searchInput.setHint(this.hintText);
        }
        if (StringUtils.isNotEmpty(this.searchButtonText)) {
            this.searchButton.setText(this.searchButtonText);
        }
        setSearchState(SearchState.Default);
        if (this.loadPersonalPoint) {
            new PersonalPointsTask(getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
        if (this.openSpeechCommand) {
            AppHelper.startVoiceRecognition(getActivity(), "صحبت کنید", 2500);
        }
    }

    /**
     * Rebuilds the history list from SearchHistoryCache, seeding default entries on first use.
     * Returns false only when there are no entries and the state is Default; in that case the
     * not-found view is also shown. showDefaultView relies on this result, and setSearchState
     * records the state before calling it, so the check sees Default.
     */
    public boolean showHistory() {
        seedDefaultRoutes();
        ArrayList<PointCache> entries = SearchHistoryCache.getInstance(getContext()).getRecentEntries();
        this.historyLayout.removeAllViews();
        this.historyLayout.setVisibility(View.VISIBLE);
        MapPos mapCenter = null;
        // The long null chain lets the list still render, without distances, before the map view
        // or its focus position exists.
        if (isViewReady() && ((MainActivity2) getActivity()).getMapFragment() != null && ((MainActivity2) getActivity()).getMapFragment().getMapView() != null && ((MainActivity2) getActivity()).getMapFragment().getMapView().getFocusPos() != null) {
            mapCenter = ((MainActivity2) getActivity()).getMapFragment().getMapView().getFocusPos();
        }
        for (PointCache entry : entries) {
            // Entries marked distance-hidden keep the distance they already had. Others are
            // remeasured from the current map centre on every redraw.
            if (mapCenter != null && !entry.isDistanceHidden()) {
                entry.setDistance(mapCenter.distanceFromPoint(new MapPos(entry.getX(), entry.getY())));
            }
            View view = LayoutInflater.from(getContext()).inflate(R.layout.row_routing_search_history, null);
            FontManager.applyFontToViews(getContext(), (ViewGroup) view);
            TextView titleText = view.findViewById(R.id.tv);
            TextView subtitleText = view.findViewById(R.id.tv2);
            TextView distanceText = view.findViewById(R.id.tvDistance);
            TextView transparentWarning = view.findViewById(R.id.tvTransparentWarning);
            ImageView iconView = view.findViewById(R.id.iv);
            if (StringUtils.isNotEmpty(entry.getSubtitle())) {
                subtitleText.setVisibility(View.VISIBLE);
                subtitleText.setText(entry.getSubtitle());
            }
            titleText.setText(entry.getTitle());
            if (entry.hasTransparentWarning()) {
                transparentWarning.setVisibility(View.VISIBLE);
            }
            // A negative distance means none was computed, so the distance label stays hidden.
            if (entry.getDistance() >= 0.0d) {
                distanceText.setVisibility(View.VISIBLE);
                distanceText.setText(StringUtils.formatDistance(entry.getDistance()));
            }
            // Missing icons or read failures only leave the row's default image; the row is still
            // added.
            if (entry.getType() != null) {
                try {
                    iconView.setImageDrawable(loadIcon(entry.getType()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            view.setTag(entry);
            view.setOnClickListener(this::onHistoryItemClick);
            historyLayout.addView(view);
        }
        if (entries.size() > 0) {
            this.clearHistoryButton.setEnabled(true);
            this.clearHistoryButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            this.clearHistoryButton.setEnabled(false);
            this.clearHistoryButton.setColorFilter(getResources().getColor(R.color.routing_icon_color_holo_light), PorterDuff.Mode.SRC_ATOP);
            if (this.searchState == SearchState.Default) {
                this.dataNotFoundView.setVisibility(View.VISIBLE);
                return false;
            }
        }
        return true;
    }

    /**
     * Clicking a history row saves it again to the history cache before selecting it. A save
     * failure is logged and does not stop the selection.
     */
    private void onHistoryItemClick(View view) {
        if (view.getTag() != null && view.getTag() instanceof PointCache) {
            PointCache item = (PointCache) view.getTag();
            try {
                SearchHistoryCache.getInstance(getContext()).save(item);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            selectRoutingItem(item);
        }
    }

    /**
     * Clears the map's current selection and markers, hides the keyboard and sends a SELECT_POI
     * intent carrying a PoiItem. Personal points (id 0), seeded defaults (id ≤ 0), custom,
     * external and distance-hidden items are built locally by toPoiItem. Other items are loaded by
     * id through MapIcons. The panel fades out and animates back in with staggered delays.
     */
    private void selectRoutingItem(PointCache item) {
        Log.e("Kaveh", String.valueOf(item));
        ((MainActivity2) getActivity()).getMapFragment().clearSelection();
        ((MainActivity2) getActivity()).getMapFragment().clearMarkers();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.searchInput.getWindowToken(), 0);
        }
        Intent intent = new Intent();
        intent.setAction("SELECT_POI");
        if (item.isCustom() || item.isDistanceHidden() || item.isExternal() || item.getId() <= 0) {
            intent.putExtra("poiNode", toPoiItem(item));
        } else {
            intent.putExtra("poiNode", MapIcons.loadPointById(getContext(), item.getId()));
        }
        ((MainActivity2) getActivity()).dispatchIntent(FloatSearchFragment.class.getName(), intent);
        new ViewAnimator(getContext(), this.moreActionView, R.anim.fade_out, 150L, 0).start();
        new ViewAnimator(getContext(), this.bodyView, R.anim.fade_out, 150L, 0).start();
        new ViewAnimator(getContext(), this.moreActionView, R.anim.routing_main_items, 350L, 200).start();
        new ViewAnimator(getContext(), this.bodyView, R.anim.routing_main_items, 350L, 300).start();
        // Without a permanent search bar, selecting also closes search mode. Unlike
        // hideSearchMode, it resets the field directly with no collapse animation.
        if (!showSearchBar) {
            ((MainActivity2) getActivity()).dispatchIntent(FloatSearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));
            this.searchModeActive = false;
            this.clearSearchButton.setVisibility(View.GONE);
            this.searchInput.setText("");
            if (this.searchTimer != null) {
                this.searchTimer.cancel();
            }
            setSearchState(SearchState.Default);
        }
    }

    /**
     * Copies a cached point into a read-only PoiItem. The zoom level depends on type: street,
     * square or boulevard 16.5, area 14, alley 18, and 15 for anything else. A null type is mapped
     * to "" first, because switching on a null String throws NullPointerException.
     */
    private org.zenvevex.neshan.map.markers.PoiItem toPoiItem(PointCache item) {
        PoiItem poi = new PoiItem(item.getId(), new MapPos(item.getX(), item.getY()), item.getTitle(), "", item.getType(), item.getType());
        poi.setCustom(item.isCustom());
        poi.setExternal(item.isExternal());
        poi.setDistanceHidden(item.isDistanceHidden());
        poi.setStreet(item.isRoad());
        poi.setExtraInfo(item.getExtraInfo());
        poi.setExtraData(item.getExtraData());
        switch (item.getType() == null ? "" : item.getType()) {
            case "street":
            case "square":
            case "boulevard":
                poi.setZoom(16.5f);
                break;
            case "area":
                poi.setZoom(14.0f);
                break;
            case "alley":
                poi.setZoom(18.0f);
                break;
            default:
                poi.setZoom(15.0f);
                break;
        }
        poi.setEditable(false);
        return poi;
    }

    /**
     * Resolves an icon in three tiers: the memory LRU, then cacheDir/icons/<name>.png on disk,
     * then the bundled asset icons/<name>.png. A missing asset falls back to icons/marker.png. The
     * decoded bitmap is written to the disk cache under the requested name, so after a fallback
     * that name maps to the marker image on later loads.
     */
    private Drawable loadIcon(String icon) throws IOException {
        BitmapDrawable image = this.iconCache.get(icon);
        if (image != null) {
            return image;
        }
        String cacheDir = getContext().getCacheDir() + "/icons/";
        if (new File(cacheDir + icon + ".png").exists()) {
            BitmapDrawable image2 = new BitmapDrawable(getResources(), BitmapFactory.decodeFile(cacheDir + icon + ".png"));
            this.iconCache.put(icon, image2);
            return image2;
        }
        InputStream inputStream;
        try {
            inputStream = getContext().getAssets().open("icons/" + icon + ".png");
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            inputStream = getContext().getAssets().open("icons/marker.png");
        }
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(inputStream);
        } finally {
            inputStream.close();
        }
        BitmapUtils2.saveToFile(bitmap, cacheDir, icon);
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        this.iconCache.put(icon, drawable);
        return drawable;
    }

    /**
     * On the first call after install, which the "first_show_routing" preference tracks, it saves
     * each entry of the default_point_cache array into the history. Each entry lists title,
     * subtitle, x and y in that order, and entry i gets id -i (0, -1, -2…). The flag is written
     * false even if seeding threw, so seeding is attempted only once.
     */
    private void seedDefaultRoutes() {
        if (getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getBoolean("first_show_routing", true)) {
            try {
                TypedArray ar = getResources().obtainTypedArray(R.array.default_point_cache);
                for (int i = 0; i < ar.length(); i++) {
                    TypedArray ar2 = getResources().obtainTypedArray(ar.getResourceId(i, 0));
                    PointCache poiItem = new PointCache();
                    poiItem.setId(-1 * i);
                    poiItem.setTitle(ar2.getString(0));
                    poiItem.setSubtitle(ar2.getString(1));
                    poiItem.setX(Double.parseDouble(ar2.getString(2)));
                    poiItem.setY(Double.parseDouble(ar2.getString(3)));
                    poiItem.setDefault(true);
                    SearchHistoryCache.getInstance(getContext()).save(poiItem);
                    Thread.sleep(10);
                    ar2.recycle();
                }
                ar.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }
            SharedPreferences.Editor editor = getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit();
            editor.putBoolean("first_show_routing", false);
            editor.apply();
        }
    }

    /**
     * Tints icons with the routing and theme colours, then rearranges the filter row. The bus
     * filter gets zero-size, zero-weight params so it takes no space, and the "more", road and
     * point items share equal weight (1.3333334 each, so one third each). Heights and margins here
     * are raw pixels, because LayoutParams take px.
     */
    @Override
    protected void initViews() {
        this.historyTitleText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        this.clearHistoryButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        this.closeSearchButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        this.speechButton.setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        this.clearSearchButton.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        this.searchButton.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        this.myLocationButton.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        this.chooseOnMapButton.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        this.storeRouteButton.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        this.roadText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        this.pointText.getCompoundDrawables()[2].mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
        this.moreText.getBackground().mutate().setColorFilter(getResources().getColor(R.color.more), PorterDuff.Mode.SRC_ATOP);
        LinearLayout.LayoutParams param;
        param = new LinearLayout.LayoutParams(0, 0, 0);
        this.busesText.setLayoutParams(param);
        this.busesText.setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT >= 16) {
            this.pointText.setBackground(getResources().getDrawable(R.drawable.btn_rounded_left_with_shadow));
        } else {
            this.pointText.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_rounded_left_with_shadow));
        }
        param = new LinearLayout.LayoutParams(0, 80, 1.3333334f);
        this.moreText.setLayoutParams(param);
        param = new LinearLayout.LayoutParams(0, 80, 1.3333334f);
        param.setMargins(3, 0, 0, 0);
        this.roadText.setLayoutParams(param);
        param = new LinearLayout.LayoutParams(0, 80, 1.3333334f);
        param.setMargins(6, 0, 0, 0);
        this.pointText.setLayoutParams(param);
    }

    /**
     * Inflates the layout and binds every view field. initVisibilityViews must run last, because
     * it stores these references; calling it earlier would fill the list with nulls.
     */
    @Override
    protected View createView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.float_search_fragment, null);
        this.searchField = view.findViewById(R.id.vSearchField);
        this.closeSearchButton = view.findViewById(R.id.ibCloseSearchMode);
        this.searchInput = view.findViewById(R.id.etSearchWord);
        this.clearSearchButton = view.findViewById(R.id.ibClearSearchWord);
        this.searchProgress = view.findViewById(R.id.pbSearch);
        this.speechButton = view.findViewById(R.id.ibSpeechToText);
        this.moreActionView = view.findViewById(R.id.vMoreAction);
        this.searchButton = view.findViewById(R.id.btnSearch);
        this.myLocationButton = view.findViewById(R.id.btnMyLocation);
        this.chooseOnMapButton = view.findViewById(R.id.btnChooseOnMap);
        this.storeRouteButton = view.findViewById(R.id.btnLoadStoreRouting);
        this.personalPointsLayout = view.findViewById(R.id.llBase);
        this.bodyView = view.findViewById(R.id.vBody);
        this.historyHeaderView = view.findViewById(R.id.vHistoryHeader);
        this.historyTitleText = view.findViewById(R.id.tvHistoryTitle);
        this.clearHistoryButton = view.findViewById(R.id.ibClearHistory);
        this.historyLayout = view.findViewById(R.id.llLoadedHistory);
        this.searchHelpText = view.findViewById(R.id.tvSearchHelp);
        this.searchingText = view.findViewById(R.id.tvSearching);
        this.searchResultsLayout = view.findViewById(R.id.llSearch);
        this.additionalOptionView = view.findViewById(R.id.vAdditionalOption);
        this.moreText = view.findViewById(R.id.tvMore);
        this.busesText = view.findViewById(R.id.tvBuses);
        this.pointText = view.findViewById(R.id.tvPoint);
        this.roadText = view.findViewById(R.id.tvRoad);
        this.mainScrollView = view.findViewById(R.id.isvMain);
        this.dataNotFoundView = view.findViewById(R.id.vDataNotFind);
        this.animTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        initVisibilityViews();
        return view;
    }

    /**
     * Fixes the set of views that showOnly manages. A view added here can then be hidden by any
     * state change unless it is explicitly requested.
     */
    private void initVisibilityViews() {
        this.visibilityViews = new ArrayList<>();
        this.visibilityViews.add(this.historyHeaderView);
        this.visibilityViews.add(this.historyLayout);
        this.visibilityViews.add(this.searchHelpText);
        this.visibilityViews.add(this.searchingText);
        this.visibilityViews.add(this.searchResultsLayout);
        this.visibilityViews.add(this.dataNotFoundView);
        this.visibilityViews.add(this.searchProgress);
        this.visibilityViews.add(this.searchField);
        this.visibilityViews.add(this.moreActionView);
        this.visibilityViews.add(this.searchButton);
        this.visibilityViews.add(this.myLocationButton);
    }

    /**
     * Builds the expandable "personal points" block, with the content hidden at first. The inner
     * scroll view is sized to fit every row: n rows of 40 dp plus n−1 dividers of 1 dp. For 3
     * points that is 3·40+2 = 122 dp. Rows get a home, work or other marker tinted by the point's
     * colour string. The block then expands if the saved preference, which defaults to true, says
     * it was open.
     */
    private void addPersonalPoints(List<RouteMarker> points) {
        View personalPointsLayout = View.inflate(getContext(), R.layout.layout_routing_personal, null);
        FontManager.applyFontToViews(getContext(), (ViewGroup) personalPointsLayout);
        View header = personalPointsLayout.findViewById(R.id.view_expandable_headerLayout);
        View content = personalPointsLayout.findViewById(R.id.view_expandable_contentLayout);
        content.setVisibility(View.GONE);
        Button btnShowPoints = header.findViewById(R.id.btnCategory);
        btnShowPoints.setText("نقاط شخصی من");
        btnShowPoints.setTextColor(getResources().getColor(R.color.routing_text_color));
        btnShowPoints.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnShowPoints.setOnClickListener(view -> FloatSearchFragment.this.togglePersonalPoints(content, btnShowPoints, view));
        LinearLayout pointsLayout = content.findViewById(R.id.llSub);
        ScrollView subScrollView = content.findViewById(R.id.svSub);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, DimenUtils.dpToPx(getContext(), (points.size() * 40) + (points.size() - 1)));
        subScrollView.setLayoutParams(layoutParams);
        for (int i = 0; i < points.size(); i++) {
            RouteMarker point = points.get(i);
            View pointView = View.inflate(getContext(), R.layout.row_routing_personal, null);
            FontManager.applyFontToViews(getContext(), (ViewGroup) pointView);
            TextView pointTitle = pointView.findViewById(R.id.tv);
            pointTitle.setText(point.getTitle());
            Drawable imgIcon = null;
            // Switching on a null icon type would throw NullPointerException. Unknown types leave
            // the row without a marker.
            switch (point.getIconType()) {
                case "home":
                    imgIcon = getResources().getDrawable(R.drawable.ic_marker_home);
                    break;
                case "other":
                    imgIcon = getResources().getDrawable(R.drawable.ic_marker_other);
                    break;
                case "work":
                    imgIcon = getResources().getDrawable(R.drawable.ic_marker_work);
                    break;
                default:
                    break;
            }
            if (imgIcon != null) {
                pointTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, imgIcon.mutate(), null);
                // Color.parseColor throws IllegalArgumentException for a colour string it cannot
                // parse.
                pointTitle.getCompoundDrawables()[2].setColorFilter(Color.parseColor(point.getIconColor()), PorterDuff.Mode.SRC_ATOP);
            }
            pointView.setOnClickListener(view -> FloatSearchFragment.this.onPersonalPointClick(point, view));
            pointsLayout.addView(pointView);
            // Dividers go only between rows, matching the n−1 term in the height above.
            if (i < points.size() - 1) {
                ImageView lineView = new ImageView(getContext());
                LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, DimenUtils.dpToPx(getContext(), 1.0f));
                lineView.setLayoutParams(lineParams);
                lineView.setBackgroundColor(getResources().getColor(R.color.routing_background));
                pointsLayout.addView(lineView);
            }
        }
        this.personalPointsLayout.addView(personalPointsLayout);
        btnShowPoints.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null);
        btnShowPoints.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
        if (getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getBoolean("PERSONAL_POINT_EXPAND_VIEW_STATUS", true)) {
            DimenUtils.expand(content, this.animTime);
        }
    }

    /**
     * Expands or collapses the content, swaps the arrow icon and persists the new state, then
     * locks further toggles for animTime ms via a Handler post. A tap during the animation would
     * otherwise read isShown() mid-transition and pick the wrong direction.
     */
    private void togglePersonalPoints(View content, Button btnShowPoints, View view) {
        if (!this.expandAnimating) {
            if (!content.isShown()) {
                btnShowPoints.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_up_white_24dp), null);
                btnShowPoints.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
                DimenUtils.expand(content, this.animTime);
                getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putBoolean("PERSONAL_POINT_EXPAND_VIEW_STATUS", true).apply();
            } else {
                btnShowPoints.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_keyboard_arrow_down_white_24dp), null);
                btnShowPoints.getCompoundDrawables()[2].setColorFilter(getResources().getColor(R.color.routing_icon_color), PorterDuff.Mode.SRC_ATOP);
                DimenUtils.collapse(content, this.animTime);
                getContext().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putBoolean("PERSONAL_POINT_EXPAND_VIEW_STATUS", false).apply();
            }
            this.expandAnimating = true;
            new Handler().postDelayed(() -> FloatSearchFragment.this.clearExpandLock(), this.animTime);
        }
    }

    private void clearExpandLock() {
        this.expandAnimating = false;
    }

    /**
     * Wraps a personal point in a PointCache with id 0 and no type. selectRoutingItem therefore
     * builds its PoiItem locally with the default zoom of 15, and the point is not saved to
     * history.
     */
    private void onPersonalPointClick(RouteMarker point, View pointView) {
        PointCache cacheItem = new PointCache();
        cacheItem.setId(0);
        cacheItem.setX(point.getX());
        cacheItem.setY(point.getY());
        cacheItem.setTitle(point.getTitle());
        selectRoutingItem(cacheItem);
    }

    /**
     * Adds one result row, in the same row layout that history uses. When a map position is given,
     * the item's distance is recomputed from it; otherwise any existing distance is shown. Unlike
     * history, the distance label is skipped for distance-hidden items.
     */
    private void addSearchResult(PointCache item, MapPos mapCenter) {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.row_routing_search_history, null);
        FontManager.applyFontToViews(getContext(), (ViewGroup) view);
        TextView tv = view.findViewById(R.id.tv);
        TextView tv2 = view.findViewById(R.id.tv2);
        TextView distance = view.findViewById(R.id.tvDistance);
        TextView tvTransparentWarning = view.findViewById(R.id.tvTransparentWarning);
        ImageView imageView = view.findViewById(R.id.iv);
        if (item.getSubtitle() != null && item.getSubtitle().length() > 0) {
            tv2.setVisibility(View.VISIBLE);
            tv2.setText(item.getSubtitle());
        }
        tv.setText(item.getTitle());
        if (mapCenter != null) {
            item.setDistance(mapCenter.distanceFromPoint(new MapPos(item.getX(), item.getY())));
        }
        if (item.hasTransparentWarning()) {
            tvTransparentWarning.setVisibility(View.VISIBLE);
        }
        if (item.getDistance() >= 0.0d && !item.isDistanceHidden()) {
            distance.setVisibility(View.VISIBLE);
            distance.setText(StringUtils.formatDistance(item.getDistance()));
        }
        if (item.getType() != null) {
            try {
                imageView.setImageDrawable(loadIcon(item.getType()));
            } catch (IOException e3) {
                e3.printStackTrace();
            }
        }
        view.setTag(item);
        view.setOnClickListener(this::onResultClick);
        this.searchResultsLayout.addView(view);
    }

    /**
     * Saving the clicked result to history makes it appear in the history list next time.
     */
    private void onResultClick(View view) {
        if (view.getTag() != null && view.getTag() instanceof PointCache) {
            PointCache cacheItem = (PointCache) view.getTag();
            try {
                SearchHistoryCache.getInstance(getContext()).save(cacheItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            selectRoutingItem(cacheItem);
        }
    }

    /**
     * Records the state and shows its matching view. When the view is not ready, the call is
     * ignored entirely, including the state field, so searchState can lag a request made during
     * teardown.
     */
    private synchronized void setSearchState(SearchState state) {
        if (isViewReady()) {
            searchState = state;
            switch (state) {
                case Default:
                    showDefaultView();
                    break;
                case Search:
                    showResultsView();
                    break;
                case Searching:
                    showSearchingView();
                    break;
                case BeforeSearch:
                    showBeforeSearchView();
                    break;
            }
        }
    }

    // Hides every managed view except the given ones, which are made visible
    private synchronized void showOnly(View... views) {
        // Hidden views also get their alpha reset and animations cancelled, so a later show is not
        // left transparent or mid-animation.
        ArrayList<View> shown = new ArrayList<>(Arrays.asList(views));
        for (View view : com.google.common.collect.Collections2.filter(this.visibilityViews, Predicates.not(Predicates.in(shown)))) {
            view.setVisibility(View.GONE);
            view.setAlpha(1f);
            view.clearAnimation();
            view.animate().cancel();
        }
        for (View v : views) {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Search field plus the results list; every other managed view is hidden.
     */
    public void showResultsView() {
        showOnly(this.searchField, this.searchResultsLayout);
    }

    /**
     * Search field plus the "searching" text, shown while a task's first results have not arrived.
     */
    private void showSearchingView() {
        showOnly(this.searchField, this.searchingText);
    }

    /**
     * Search field plus the help text for input under the minimum length.
     */
    private void showBeforeSearchView() {
        showOnly(this.searchField, this.searchHelpText);
    }

    /**
     * Collects the views the default state needs and staggers their entrance animations with
     * animCount. For example, with a permanent search bar, a hidden field and a hidden action
     * area, the field animates at 250 ms, the actions at 350 ms and the history body at 450 ms.
     * Each group shown adds 100 ms for the next.
     */
    private void showDefaultView() {
        ArrayList<View> list = new ArrayList<>();
        int animCount = 250;
        if (this.showSearchBar || this.searchModeActive) {
            list.add(this.searchField);
            if (!this.searchField.isShown()) {
                if (this.showSearchBar) {
                    animCount += 100;
                    new ViewAnimator(getContext(), this.searchField, R.anim.routing_main_items, 350, 250).start();
                } else if (this.searchModeActive) {
                    // A field opened through search mode grows back to its 56 dp height instead of
                    // sliding in.
                    DimenUtils.expand(this.searchField, this.animTime, DimenUtils.dpToPx(getContext(), 56.0f));
                }
            }
        }
        // The action area is shown when there is no permanent search bar (it then holds the search
        // button) or when any shortcut or personal points are enabled.
        if (!this.showSearchBar || this.showChooseOnMap || this.showMyLocation || this.loadPersonalPoint || this.showStoreRoute) {
            list.add(this.moreActionView);
            if (!this.moreActionView.isShown()) {
                animCount += 100;
                new ViewAnimator(getContext(), this.moreActionView, R.anim.routing_main_items, 350, animCount - 100).start();
            }
            if (!this.showSearchBar && !this.searchModeActive) {
                if (!this.searchButton.isShown()) {
                    DimenUtils.expand(this.searchButton, this.animTime);
                }
                list.add(this.searchButton);
            }
            if (this.showChooseOnMap) {
                list.add(this.chooseOnMapButton);
            }
            if (this.showStoreRoute) {
                list.add(this.storeRouteButton);
            }
            // A disabled location button stays out of the list, so showOnly hides it because it is
            // in visibilityViews.
            if (this.showMyLocation && !this.myLocationDisabled) {
                list.add(this.myLocationButton);
            }
            if (this.loadPersonalPoint) {
                list.add(this.personalPointsLayout);
            }
        }
        if (this.loadHistory) {
            if (!this.historyLayout.isShown()) {
                new ViewAnimator(getContext(), this.bodyView, R.anim.routing_main_items, 350, animCount).start();
            }
            list.add(this.historyHeaderView);
            list.add(this.historyLayout);
            // showHistory runs here on every return to Default. A false result means there is no
            // history, so the not-found view joins the list; otherwise showOnly would hide it
            // again.
            if (!showHistory()) {
                list.add(this.dataNotFoundView);
            }
        }
        if (this.showAdditionalOption) {
            if (!this.additionalOptionView.isShown()) {
                new ViewAnimator(getContext(), this.additionalOptionView, R.anim.down_to_100, 300, 0).start();
            }
            // The additional option view is not in visibilityViews, so no state change ever hides
            // it once shown.
            this.additionalOptionView.setVisibility(View.VISIBLE);
        }
        showOnly(list.toArray(new View[list.size()]));
    }

    /**
     * Usable before or after the views exist. The values are kept and, when views are not there
     * yet, applied later in initData.
     */
    public void setSearchHints(String hint, String btnTxt) {
        this.hintText = hint;
        this.searchButtonText = btnTxt;
        if (this.searchInput != null) {
            this.searchInput.setHint(this.hintText);
        }
        if (searchButton != null) {
            this.searchButton.setText(this.searchButtonText);
        }
    }

    /**
     * The flag also keeps showDefaultView from showing the button again on the next state change.
     */
    public void disableMyLocation() {
        this.myLocationDisabled = true;
        if (this.myLocationButton != null) {
            this.myLocationButton.setVisibility(View.GONE);
        }
    }

    public void enableMyLocation() {
        this.myLocationDisabled = false;
        if (this.myLocationButton != null) {
            this.myLocationButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Hides the keyboard before the fragment stops so it does not stay on screen over other
     * content.
     */
    @Override
    public void onStop() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(this.searchInput.getWindowToken(), 0);
        }
        super.onStop();
    }

    /**
     * Cancels the debounce timer so no scheduled search fires after the fragment is gone.
     */
    @Override
    public void onDestroy() {
        if (this.searchTimer != null) {
            this.searchTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * With a permanent search bar, the input gets focus and the keyboard every time the fragment
     * resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.showSearchBar) {
            this.searchInput.setFocusableInTouchMode(true);
            this.searchInput.requestFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(this.searchInput, InputMethodManager.SHOW_FORCED);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Setting the recognised phrase fires the text watcher, so voice input goes through the
        // same 500 ms debounce as typing. The first entry of the results list is the recogniser's
        // top match.
        if (resultCode == Activity.RESULT_OK && requestCode == 2500 && data != null) {
            ArrayList<String> result = data.getStringArrayListExtra("android.speech.extra.RESULTS");
            this.searchInput.setText(result.get(0));
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back handling in three steps. Non-empty text is cleared and back is consumed. A permanent
     * bar, or a field that is missing or hidden, lets navigation proceed. Otherwise the opened
     * search field is collapsed and back is consumed; the default view is restored after the
     * animation.
     */
    @Override
    public boolean isNavigationAllowed() {
        if (this.searchInput != null && StringUtils.isNotEmpty(this.searchInput.getText().toString())) {
            this.clearSearchButton.setVisibility(View.GONE);
            this.searchInput.setText("");
            if (this.searchTimer != null) {
                this.searchTimer.cancel();
            }
            setSearchState(SearchState.Default);
            return false;
        } else if (this.showSearchBar || this.searchField == null || !this.searchField.isShown()) {
            return true;
        } else {
            ((MainActivity2) getActivity()).dispatchIntent(FloatSearchFragment.class.getName(), new Intent("CLOSE_SEARCH"));
            DimenUtils.expand(this.searchButton, this.animTime);
            if (showStoreRoute) {
                DimenUtils.expand(this.storeRouteButton, this.animTime);
            }
            DimenUtils.collapse(this.searchField, this.animTime, () -> FloatSearchFragment.this.onSearchModeClosed());
            return false;
        }
    }

    /**
     * Runs after the collapse animation. Unlike resetSearch it leaves the input text unchanged,
     * because this path is reached only with an empty field.
     */
    private void onSearchModeClosed() {
        this.searchModeActive = false;
        setSearchState(SearchState.Default);
    }

    /**
     * Each value maps to one view set in setSearchState: Default to the shortcuts and history,
     * Search to the results, BeforeSearch to the help text, and Searching to the progress text.
     */
    private enum SearchState {
        Default,
        Search,
        BeforeSearch,
        Searching
    }

    /**
     * Loads saved personal points off the UI thread through PointQueries, then builds their block
     * on the UI thread. An empty result hides the personal points container.
     */
    private class PersonalPointsTask extends AsyncTask<Void, Void, List<RouteMarker>> {
        private Context context;

        PersonalPointsTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<RouteMarker> doInBackground(Void... params) {
            return loadPoints(params);
        }

        @Override
        protected void onPostExecute(List<RouteMarker> result) {
            showPoints(result);
        }

        protected List<RouteMarker> loadPoints(Void... params) {
            return PointQueries.getPoints(this.context);
        }

        protected void showPoints(List<RouteMarker> result) {
            super.onPostExecute(result);
            // The fragment may have lost its view while the query ran, so nothing is touched
            // unless it is still ready.
            if (isViewReady()) {
                if (result.size() > 0) {
                    addPersonalPoints(result);
                } else {
                    personalPointsLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * One search over the local index. The constructor runs on the UI thread and captures the
     * query, filters and map focus position. Background work finds up to 100 hits, sorts them by
     * distance over weight and publishes at most 50. Published items reach publishResult on the UI
     * thread, and finishSearch decides whether the outcome is final or a rerun is needed.
     */
    private class SearchTask extends AsyncTask<Void, PointCache, Void> {
        private List<PointCache> results;
        private MapPos position;
        private String query;
        private boolean pointFilter;
        private boolean roadFilter;
        private boolean busFilter;

        /**
         * The filter values stored here are compared in finishSearch against the fragment's
         * current toggles to detect changes made during the search.
         */
        SearchTask(String query, boolean point, boolean road, boolean bus) {
            this.query = query;
            this.pointFilter = point;
            this.roadFilter = road;
            this.busFilter = bus;
            if (isViewReady() && ((MainActivity2) getActivity()).getMapFragment() != null && ((MainActivity2) getActivity()).getMapFragment().getMapView() != null) {
                this.position = ((MainActivity2) getActivity()).getMapFragment().getMapView().getFocusPos();
            }
            this.results = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Drops any held-back results from the previous search before the list is cleared.
            hasPendingResults = false;
            pendingResults = null;
            // All UI changes here, including setting searching, apply only once a debounce timer
            // exists, that is after the input has changed at least once.
            if (searchTimer != null) {
                searching = true;
                searchResultsLayout.removeAllViews();
                setSearchState(SearchState.Searching);
                searchProgress.setVisibility(View.VISIBLE);
                clearSearchButton.setVisibility(View.GONE);
                dataNotFoundView.setVisibility(View.GONE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                PointSearcher searcher;
                List<PoiItem> resultList = null;
                if (isViewReady()) {
                    ArrayList<Integer> filterList = new ArrayList<>();
                    if (busFilterEnabled) {
                        filterList.add(3);
                        filterList.add(2);
                    }
                    if (pointFilterEnabled) {
                        filterList.add(1);
                    }
                    if (roadFilterEnabled) {
                        filterList.add(0);
                    }
                    if (filterList.isEmpty()) {
                        filterList.add(99);
                    }
                    searcher = new PointSearcher(getActivity());
                    resultList = searcher.searchLimited(this.query.trim(), 100, filterList);
                }
                if (resultList != null) {
                    // Without a focus position, results keep the order the searcher returned.
                    if (position != null) {
                        try {
                            // Orders results by distance divided by weight
                            Collections.sort(resultList, (item1, item2) -> {
                                double d1 = ((double) item1.getPosition().distanceFromPoint(position)) / ((double) item1.getWeight());
                                double d2 = ((double) item2.getPosition().distanceFromPoint(position)) / ((double) item2.getWeight());
                                return Double.compare(d1, d2);
                            });
                        } catch (Exception e) {
                            Log.e("KAVEH*", "doInBackground: sorting fucking crashed !!!");
                        }
                    }
                    // The 20 ms pause between publishes spreads row inflation across UI frames as
                    // results arrive.
                    for (int i = 0; i < Math.min(resultList.size(), 50); i++) {
                        PoiItem poi = resultList.get(i);
                        try {
                            Thread.sleep(20);
                            publishProgress(new PointCache(poi));
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                }
            } catch (IOException | ParseException e2) {
                e2.printStackTrace();
            }
            return null;
        }

        /**
         * Results for a query that no longer matches the input are dropped. Each accepted item
         * switches to the results view; the first 15 become rows and the rest are held, with the
         * "more" link shown.
         */
        protected void publishResult(PointCache item) {
            if (isViewReady()) {
                hasPendingResults = false;
                if (this.query.equals(searchInput.getText().toString().trim())) {
                    setSearchState(SearchState.Search);
                    // Only the first 15 results are shown right away; the rest wait for scrolling
                    if (searchResultsLayout.getChildCount() < 15) {
                        addSearchResult(item, this.position);
                    } else {
                        this.results.add(item);
                        moreText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            finishSearch(result);
        }

        /**
         * With a timer in place, it checks whether this task's result still fits the input and
         * filters. If it does not, it starts a new task for the current input. Because && binds
         * tighter than ||, input shorter than the minimum also counts as settled. For example, a
         * search for "cafe" that finishes while the field reads "cafes" launches a search for
         * "cafes". If the field reads "ca", it shows the help text.
         */
        protected void finishSearch(Void result) {
            super.onPostExecute(result);
            if (isViewReady()) {
                searchProgress.setVisibility(View.GONE);
                if (searchTimer != null) {
                    clearSearchButton.setVisibility(View.VISIBLE);
                    if (this.query.equals(searchInput.getText().toString().trim())
                            && !dirty
                            && this.pointFilter == pointFilterEnabled
                            && this.roadFilter == roadFilterEnabled
                            && this.busFilter == busFilterEnabled
                            || searchInput.getText().toString().trim().length() < minQueryLength) {
                        if (searchInput.getText().toString().trim().length() < minQueryLength && searchInput.getText().toString().trim().length() > 0) {
                            setSearchState(SearchState.BeforeSearch);
                            searching = false;
                        } else if (searchInput.getText().toString().trim().length() == 0) {
                            // Empty input switches to the default view if it is not already
                            // showing.
                            if (searchState != SearchState.Default) {
                                setSearchState(SearchState.Default);
                            }
                            clearSearchButton.setVisibility(View.GONE);
                            searching = false;
                        } else {
                            // Hands the held-back results to the fragment for scrolling, and shows
                            // the not-found view when no row was added.
                            searching = false;
                            pendingResults = this.results;
                            hasPendingResults = true;
                            if (searchResultsLayout.getChildCount() == 0) {
                                searchingText.setVisibility(View.GONE);
                                dataNotFoundView.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // searching stays true here, because the new task's onPreExecute sets it
                        // again; runSearch calls made before this point were dropped, and this
                        // rerun covers them.
                        searchTask = new SearchTask(searchInput.getText().toString().trim(), pointFilterEnabled, roadFilterEnabled, busFilterEnabled).execute(new Void[0]);
                        dirty = false;
                    }
                }
            }
        }

        @Override
        protected void onProgressUpdate(PointCache... values) {
            // Runs on the UI thread; publishProgress sends one item at a time, so only the first
            // value is read.
            publishResult(values[0]);
        }
    }
}
