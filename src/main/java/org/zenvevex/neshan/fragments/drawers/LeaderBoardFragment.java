/*
 * Shows a paged leaderboard of the type given in the arguments, with a panel for the signed-in
 * user's own rank. When offline at creation, it shows the last cached first page. When online, a
 * scroll listener fetches each page on a new thread once the last row is visible, and this also
 * starts the first fetch while the list is still empty. The fields currentPage, loading and
 * firstPage hold the paging state. loadNextPage reads them, appendEntries advances them, and
 * refresh resets them. The first response after creation or a refresh is saved in
 * SharedPreferences, and that copy is the offline fallback.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.IntentLauncher;
import org.zenvevex.neshan.handler.ProfileManager;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.leaderboard.ui.LeaderBoardAdapter;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.zenvevex.neshan.util.AvatarUploader;

public class LeaderBoardFragment extends Fragment {

    /**
     * Read from the "type" argument; it is sent as the request's type parameter and is the suffix
     * of the cache key.
     */
    private int leaderBoardType;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private ProgressBar centerProgressBar;
    private Typeface typeface;
    private LeaderBoardAdapter adapter;
    /**
     * One-based page number for the next request; it only grows after a page with rows is
     * appended, and refresh resets it.
     */
    private int currentPage = 1;
    /**
     * Set when a fetch starts so repeated scroll callbacks don't start overlapping fetches;
     * cleared by appendEntries or refresh.
     */
    private boolean loading = false;

    private ListView listView;
    private FrameLayout myPositionLayout;
    private ImageView profileImage;
    private TextView myIndexText;
    private TextView myNameText;
    private TextView myScoreText;
    private FrameLayout colorLayout;

    /**
     * Ensures only the first response after creation or refresh is written to the cache.
     */
    private boolean firstPage = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        leaderBoardType = getArguments().getInt("type");
        // Loaded once from the asset path in a string resource and applied to the three own-rank
        // text views.
        typeface = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_path));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return buildView(inflater);
    }

    private View buildView(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.fragment_leaderboard, null);

        listView = (ListView) view.findViewById(R.id.leaderBoardListView);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        progressBar = (ProgressBar) view.findViewById(com.onesignal.R.id.progressBar);
        centerProgressBar = (ProgressBar) view.findViewById(R.id.progressBarCenter);
        myPositionLayout = (FrameLayout) view.findViewById(R.id.myPositionFrameLayout);
        colorLayout = (FrameLayout) view.findViewById(R.id.colorFrameLayout);
        profileImage = (ImageView) view.findViewById(R.id.profileImageView);
        ImageView backgroundImage = (ImageView) view.findViewById(R.id.backgroundImageView);
        myIndexText = (TextView) view.findViewById(R.id.myIndexTextView);
        myNameText = (TextView) view.findViewById(R.id.myNameTextView);
        myScoreText = (TextView) view.findViewById(R.id.myNumberTextView);

        backgroundImage.setColorFilter(getResources().getColor(R.color.highlight_background), PorterDuff.Mode.SRC_ATOP);
        myIndexText.setTypeface(typeface);
        myNameText.setTypeface(typeface);
        myScoreText.setTypeface(typeface);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe indicator already shows progress, so the centre spinner is hidden
                // before resetting.
                centerProgressBar.setVisibility(View.INVISIBLE);
                refresh();
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light,
                android.R.color.holo_blue_bright);

        adapter = new LeaderBoardAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row's rank comes from the server's "id" field and is passed as the profile
                // to download.
                ProfileManager.downloadProfile(getActivity(), adapter.getItem(i).rank);
            }
        });

        // Offline, no scroll listener is attached, so no paging or fetching happens in this
        // fragment instance.
        if (!AppHelper.isPingOnline((Context) getActivity())) {
            // offline: show the last cached leader board
            progressBar.setVisibility(View.INVISIBLE);
            centerProgressBar.setVisibility(View.INVISIBLE);
            refreshLayout.setRefreshing(false);

            try {
                // With nothing cached the stored value is "", and org.json rejects an empty
                // string; the exception is caught and the list stays empty.
                JSONObject json = new JSONObject(loadCachedResponse());
                // currentPage is still 1 here, so parsing the cache also fills the own-rank panel.
                adapter.addAll(parseEntries(json));
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                    // load the next page once the last row is visible
                    if (listView.getLastVisiblePosition() == adapter.getCount() - 1) {
                        if (!loading) {
                            loading = true;
                            progressBar.setVisibility(View.VISIBLE);
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    loadNextPage();
                                }
                            }).start();
                        }
                    }
                }
            });
        }

        return view;
    }


    private void loadNextPage() {
        // The request parameters are built from currentPage at call time, so each call asks for
        // the page after the last one appended.
        ApiClient.getJsonOnMain(
                getActivity(),
                buildParams(),
                new ApiClient.ResponseListener() {
                    @Override
                    public void onResponse(Object response) {
                        handleResponse((JSONObject) response);
                    }

                    public void handleResponse(JSONObject response) {

                        // Only the first page is cached, so the offline view shows one page.
                        if (firstPage) {
                            cacheResponse(response.toString());
                            firstPage = false;
                        }

                        final ArrayList<LeaderBoardAdapter.LeaderBoardRow> rows = parseEntries(response);
                        // An empty page skips appendEntries, so currentPage doesn't advance and
                        // loading stays true; no further fetch starts until refresh.
                        if (rows.size() > 0) {
                            appendEntries(rows);
                        }

                        progressBar.setVisibility(View.INVISIBLE);
                        centerProgressBar.setVisibility(View.INVISIBLE);
                        refreshLayout.setRefreshing(false);
                    }
                },
                new ApiClient.ErrorListener() {
                    @Override
                    public void onErrorResponse(Exception error) {
                        // loading is not cleared here, so scrolling won't retry after an error
                        // until refresh resets it.
                        progressBar.setVisibility(View.INVISIBLE);
                        centerProgressBar.setVisibility(View.INVISIBLE);
                        refreshLayout.setRefreshing(false);
                        error.printStackTrace();
                    }
                }
        );
    }

    /**
     * Expects rows under res.data.Data. On page 1 it also updates the own-rank panel, so it must
     * run where views can be touched. It returns an empty list when the fragment is detached.
     */
    private ArrayList<LeaderBoardAdapter.LeaderBoardRow> parseEntries(JSONObject jsonObject) {
        ArrayList<LeaderBoardAdapter.LeaderBoardRow> entries = new ArrayList<>();
        if (!isAdded() || getActivity() == null) {
            return entries;
        }

        try {
            JSONObject data = jsonObject.getJSONObject("res").getJSONObject("data");
            JSONArray rows = data.getJSONArray("Data");

            // The own-rank panel is only used when a user is stored; otherwise it is hidden.
            if (ProfileManager.hasStoredUser(getActivity())) {
                // Visibility and the panel contents are only set on page 1, so later pages leave
                // the panel as it is.
                if (currentPage == 1) {
                    myPositionLayout.setVisibility(View.VISIBLE);
                }
                myPositionLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        IntentLauncher.openProfile(getActivity());
                    }
                });

                UserProfile profile = UserProfile.getInstance(getActivity());
                if (currentPage == 1) {

                    int currentPosition = data.getInt("current_position");
                    // -1 means the user has no rank on this board, and the panel is hidden.
                    if (currentPosition != -1) {
                        int currentScore = data.getInt("current_score");

                        AvatarUploader.loadAvatar(getActivity(), profileImage, profile.getPlayerId(), R.drawable.ic_avatar);
                        myIndexText.setText(currentPosition + "");
                        myNameText.setText(profile.getFullName());
                        myScoreText.setText(currentScore + "");

                        // Ranks 1, 2 and 3 get gold, silver and bronze backgrounds; any other
                        // rank, such as 4, gets the theme colour.
                        switch (currentPosition) {
                            case 1:
                                colorLayout.setBackgroundResource(R.color.gold_color);
                                break;
                            case 2:
                                colorLayout.setBackgroundResource(R.color.silver_color);
                                break;
                            case 3:
                                colorLayout.setBackgroundResource(R.color.bronze_color);
                                break;
                            default:
                                colorLayout.setBackgroundResource(R.color.theme_color);
                        }
                    } else {
                        myPositionLayout.setVisibility(View.GONE);
                    }
                }
            } else {
                myPositionLayout.setVisibility(View.GONE);
            }

            if (rows == null || rows.length() == 0) {
                return new ArrayList<>();
            }

            // Fields map as follows: "id" to rank, "value" to score, "rowid" to role, "Details" to
            // descriptions and "pic" to the image hash.
            for (int i = 0; i < rows.length(); i++) {
                JSONObject singleRow = rows.getJSONObject(i);
                int rank = singleRow.getInt("id");
                String score = singleRow.getString("value");
                String name = singleRow.getString("name");
                String role = singleRow.getString("rowid");
                String descriptions = singleRow.getString("Details");
                String imageHash = singleRow.getString("pic");

                LeaderBoardAdapter.LeaderBoardRow entry = new LeaderBoardAdapter.LeaderBoardRow(rank, score, name, role, descriptions, imageHash);
                entries.add(entry);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return entries;
    }

    /**
     * Increments the page before adding rows, so the next buildParams call asks for the following
     * page; it then allows fetching again.
     */
    private void appendEntries(ArrayList<LeaderBoardAdapter.LeaderBoardRow> entries) {
        currentPage++;
        adapter.addAll(entries);
        adapter.notifyDataSetChanged();
        loading = false;
    }

    /**
     * For example, page 3 of type 2 sends page "3" and type "2", plus the stored login token as
     * uuid.
     */
    private Map<String, String> buildParams() {
        Map<String, String> params = new HashMap<>();

        params.put("module", "LeaderBoard");
        params.put("method", "leaderBoard");
        params.put("page", "" + currentPage);
        params.put("type", "" + leaderBoardType);
        params.put("resName", "res");

        params.put("uuid", AppHelper.getLoginToken(getActivity()));

        return params;
    }

    /**
     * Online, this only resets the paging state and clears the list. The next fetch comes from the
     * scroll listener once the empty list reports its last row. Offline, the cached list is kept.
     */
    private void refresh() {
        if (!AppHelper.isPingOnline((Context) getActivity())) {
            // offline: keep the cached list shown
            refreshLayout.setRefreshing(false);
            return;
        }
        // Clearing the adapter makes the list empty again, so the scroll check sees -1 == -1 and
        // fetches page 1 anew.
        currentPage = 1;
        firstPage = true;
        loading = false;
        adapter.clear();
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Skipped when detached because there is no activity to reach SharedPreferences; apply()
     * writes without waiting.
     */
    private void cacheResponse(String body) {
        if (!isAdded() || getActivity() == null) return;

        SharedPreferences.Editor editor = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE).edit();
        editor.putString("LEADER_BOARD_" + leaderBoardType, body);
        editor.apply();
    }

    /**
     * Returns "" when detached or when no response has been cached for this type.
     */
    private String loadCachedResponse() {
        if (!isAdded() || getActivity() == null) return "";
        SharedPreferences prefs = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);
        return prefs.getString("LEADER_BOARD_" + leaderBoardType, "");
    }
}
