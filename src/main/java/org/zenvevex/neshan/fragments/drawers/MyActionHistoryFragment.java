/*
 * Shows the player's action history as a paged list fetched from the server, or the cached first
 * page when a ping check at view creation reports offline. Paging is driven by the scroll
 * listener: reaching the last row sets loading and starts a thread that calls loadNextPage, whose
 * response listener parses the JSON with parseHistory and hands rows to appendHistory, which
 * advances pageNumber and clears loading. The first response after opening or a refresh is also
 * stored in SharedPreferences, and offline mode reads that copy back. Swipe-to-refresh goes
 * through resetList, and requestGeneration lets callbacks from older requests drop themselves.
 * Each row's text comes from createHistoryItem and its relative time from formatTimeAgo.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zenvevex.neshan.adapters.HistoryLogAdapter;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.net.ApiClient;

public class MyActionHistoryFragment extends Fragment {

    private ListView listView;
    private HistoryLogAdapter adapter;
    /**
     * Next page number to request. It starts at 1, only appendHistory advances it, and it does so
     * only after a non-empty page. resetList puts it back to 1.
     */
    private int pageNumber = 1;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private ProgressBar centerProgressBar;
    /**
     * Set while a page request is pending so scrolling doesn't start a second one. It is cleared
     * in appendHistory, resetList and when a request fails.
     */
    private boolean loading = false;
    /**
     * Advanced by resetList so responses to requests made before a refresh are ignored.
     */
    private volatile int requestGeneration = 0;
    /**
     * True when the screen was opened offline and shows only the cached first page.
     */
    private boolean openedOffline = false;
    /**
     * True until the first successful response after opening or a refresh. That response is
     * written to the cache that offline mode reads, and the flag then turns false so later pages
     * are not cached.
     */
    private boolean firstPage = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(inflater, container);
    }

    private View createView(LayoutInflater inflater, ViewGroup container) {
        View inflatedView = inflater.inflate(R.layout.fragment_my_action_history, container, false);
        listView = (ListView) inflatedView.findViewById(R.id.listView);
        swipeRefreshLayout = (SwipeRefreshLayout) inflatedView.findViewById(R.id.swipeRefreshLayout);
        progressBar = (ProgressBar) inflatedView.findViewById(com.onesignal.R.id.progressBar);
        centerProgressBar = (ProgressBar) inflatedView.findViewById(R.id.progressBarCenter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline, the list came from the cache and no scroll listener was attached, so a
                // refresh has nothing to fetch and only the indicator is stopped.
                if (openedOffline) {
                    swipeRefreshLayout.setRefreshing(false);
                    return;
                }
                centerProgressBar.setVisibility(View.INVISIBLE);
                // resetList sends no request itself; the scroll listener sends the next one, with
                // pageNumber back at 1.
                resetList();
            }
        });
        swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_bright);
        adapter = new HistoryLogAdapter(getActivity());
        listView.setAdapter(adapter);
        // Online status is checked only here, so the choice between cache and network holds for
        // the life of this view.
        if (!AppHelper.isPingOnline(getActivity())) {
            // Offline: show the cached first page
            openedOffline = true;
            progressBar.setVisibility(View.INVISIBLE);
            centerProgressBar.setVisibility(View.INVISIBLE);
            try {
                // getCachedHistory returns an empty string when nothing is cached or the fragment
                // is detached. The JSONObject constructor throws on that, and the catch below
                // leaves the list empty.
                JSONObject jsonObject = new JSONObject(getCachedHistory());
                adapter.addAll(parseHistory(jsonObject));
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Fires when the last row is on screen; with 20 rows, a last visible position
                    // of 19 matches 20 - 1. On an empty list both sides are -1, so the condition
                    // also holds before any row exists.
                    if (listView.getLastVisiblePosition() == adapter.getCount() - 1 && !loading) {
                        loading = true;
                        progressBar.setVisibility(View.VISIBLE);
                        // loading stays true after an empty page, so an empty page stops further
                        // paging.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loadNextPage();
                            }
                        }).start();
                    }
                }
            });
        }

        return inflatedView;
    }

    /**
     * Advancing requestGeneration makes any response still in flight fail the check in
     * loadNextPage, so stale rows never land in the cleared list. Clearing loading lets the scroll
     * listener issue the page-1 request.
     */
    private void resetList() {
        requestGeneration++;
        pageNumber = 1;
        firstPage = true;
        loading = false;
        adapter.clear();
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.VISIBLE);
    }

    private void loadNextPage() {
        // Snapshot of the generation when the request is sent, and both listeners compare it with
        // the current value. For example, a request is sent at 3, the user refreshes to 4, and the
        // reply tagged 3 is ignored.
        final int generation = requestGeneration;
        ApiClient.getJsonOnMain(getActivity(), buildRequestParams(),
                new ApiClient.ResponseListener() {
                    @Override
                    public void onResponse(Object response) {
                        if (generation != requestGeneration) {
                            return;
                        }
                        JSONObject jsonObject = (JSONObject) response;
                        // Caching happens before parsing, so a first page that yields no items
                        // still replaces the cached copy.
                        if (firstPage) {
                            cacheHistory(jsonObject.toString());
                            firstPage = false;
                        }
                        handleResponse(jsonObject);
                    }

                    public void handleResponse(JSONObject jsonObject) {
                        ArrayList<HistoryLogAdapter.HistoryLogItem> historyLogItems = parseHistory(jsonObject);
                        // Skipping an empty page leaves pageNumber unchanged.
                        if (historyLogItems.size() > 0) {
                            appendHistory(historyLogItems);
                        }
                        // The spinners and the refresh indicator are hidden whether or not rows
                        // arrived.
                        progressBar.setVisibility(View.INVISIBLE);
                        centerProgressBar.setVisibility(View.INVISIBLE);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, new ApiClient.ErrorListener() {
                    @Override
                    public void onErrorResponse(Exception error) {
                        if (generation != requestGeneration) {
                            return;
                        }
                        // Clearing loading without advancing pageNumber means the next scroll to
                        // the end retries the same page.
                        loading = false;
                        progressBar.setVisibility(View.INVISIBLE);
                        centerProgressBar.setVisibility(View.INVISIBLE);
                        swipeRefreshLayout.setRefreshing(false);
                        // Concatenating with "" turns a null message into the text "null".
                        Log.e("Volley error:", error.getMessage() + "");
                    }
                });
    }

    /**
     * Reads the array at res.data. A missing res or data key is caught and gives an empty list. An
     * item missing any of its fields is skipped alone and the others are kept, so three items with
     * one bad one yield two rows.
     */
    private ArrayList<HistoryLogAdapter.HistoryLogItem> parseHistory(JSONObject jsonObject) {
        ArrayList<HistoryLogAdapter.HistoryLogItem> historyLogItems = new ArrayList<>();
        try {
            JSONArray data = jsonObject.getJSONObject("res").getJSONArray("data");
            if (data != null && data.length() != 0) {
                for (int i = 0; i < data.length(); i++) {
                    try {
                        JSONObject jsonHistoryItem = data.getJSONObject(i);
                        // creationdatetime is read as epoch seconds, which formatTimeAgo compares
                        // with the current time divided by 1000.
                        HistoryLogAdapter.HistoryLogItem historyLog =
                                createHistoryItem(jsonHistoryItem.getString("action"),
                                        jsonHistoryItem.getLong("creationdatetime"),
                                        jsonHistoryItem.getJSONObject("data").getString("title"),
                                        jsonHistoryItem.getString("score"),
                                        jsonHistoryItem.getString("historyDesc"),
                                        jsonHistoryItem.getString("url"));
                        historyLogItems.add(historyLog);
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                return new ArrayList<>();
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        return historyLogItems;
    }

    /**
     * Advances pageNumber only once rows have arrived. After page 1 is appended, the next request
     * asks for page 2.
     */
    private void appendHistory(ArrayList<HistoryLogAdapter.HistoryLogItem> list) {
        pageNumber++;
        adapter.addAll(list);
        adapter.notifyDataSetChanged();
        loading = false;
    }

    /**
     * page carries the current pageNumber as text and uuid carries the stored login token.
     * parseHistory reads the reply under the same "res" key named here.
     */
    private Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "historyLog");
        params.put("page", pageNumber + "");
        params.put("resName", "res");
        params.put("uuid", AppHelper.getLoginToken(getActivity()));
        return params;
    }

    /**
     * Saves the raw JSON of a first page under HISTORY_LOG in the private CACHE preferences, and
     * apply() writes it asynchronously. Nothing is saved while the fragment is detached.
     */
    private void cacheHistory(String jsonArray) {
        if (isAdded() && getActivity() != null) {
            SharedPreferences sharedPreferences =
                    getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putString("HISTORY_LOG", jsonArray);
            edit.apply();
        }
    }

    private String getCachedHistory() {
        if (isAdded() && getActivity() != null) {
            SharedPreferences sharedPreferences =
                    getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);
            return sharedPreferences.getString("HISTORY_LOG", "");

        }
        return "";
    }

    /**
     * AddBadge keeps the description as is and puts a fixed score string in place of the item's
     * score. UserRegistered uses the description and score as given. Any other action treats
     * historyDesc as a String.format pattern filled with the item's title.
     */
    private HistoryLogAdapter.HistoryLogItem createHistoryItem(String action, long time, String title, String score, String historyDesc, String url) {
        if ("AddBadge".equals(action))
            return new HistoryLogAdapter.HistoryLogItem(url, historyDesc, formatTimeAgo(time), "-13");
        else if ("UserRegistered".equals(action))
            return new HistoryLogAdapter.HistoryLogItem(url, historyDesc, formatTimeAgo(time), score);
        else
            return new HistoryLogAdapter.HistoryLogItem(url, String.format(historyDesc, title), formatTimeAgo(time), score);
    }

    /**
     * Takes epoch seconds and counts whole units back from now, truncating. For example, 7,200 s
     * gives "2 " plus the hour text, 59 s gives "0 " plus the minute text, and 45 days gives 45/30
     * = 1 month. 400 days gives the single-year text and 800 days gives "2 " plus the year text.
     * Returns "" when detached or on any exception.
     */
    private String formatTimeAgo(Long timestamp) {
        if (isAdded() && getActivity() != null) {
            try {
                String minBefore = getActivity().getResources().getString(R.string.minute_before);
                String hourBefore = getActivity().getResources().getString(R.string.hour_before);
                String dayAgo = getActivity().getResources().getString(R.string.day_ago);
                String dayBefore = getActivity().getResources().getString(R.string.day_before);
                String monthBefore = getActivity().getResources().getString(R.string.month_before);
                String yearAgo = getActivity().getResources().getString(R.string.year_ago);
                String YearBefore = getActivity().getResources().getString(R.string.year_before);
                Long now = System.currentTimeMillis() / 1000;
                Long ago = now - timestamp;

                if ((int) (ago / 86400) == 0) {
                    int h = (int) (ago / 3600);
                    if (h > 0)
                        return h + " " + hourBefore;
                    return ((int) (ago / 60)) + " " + minBefore;
                }
                // A timestamp more than a day in the future makes the day count negative, so
                // neither branch matches and the result is "".
                if ((int) (ago / 86400) > 0) {
                    int m = (int) (ago / 86400);
                    // Exactly 30 days stays in days, while 31 days becomes 31/30 = 1 month.
                    if (m > 30) {
                        if (m > 365) {
                            int y = m / 365;
                            if (y == 1)
                                return yearAgo;
                            else
                                return y + " " + YearBefore;

                        }
                        return m / 30 + " " + monthBefore + "";
                    } else {
                        if (m == 1)
                            return dayAgo;
                        else
                            return m + " " + dayBefore;
                    }
                }
                return "";
            } catch (Exception ex) {
                ex.printStackTrace();
                return "";
            }
        }
        return "";
    }
}
