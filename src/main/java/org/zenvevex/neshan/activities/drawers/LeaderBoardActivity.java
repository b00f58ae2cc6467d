/*
 * Shows leaderboard tabs built from entries that each carry a type and a title. When online, a
 * worker thread fetches the list through ApiClient. A non-empty response is cached as raw JSON in
 * the CACHE preferences and shown. When offline, when the response is empty, or when the request
 * fails, the cached copy is parsed instead. If that also yields nothing, the error frame is shown.
 * The refresh action recreates the activity, which repeats this choice from the start.
 */
package org.zenvevex.neshan.activities.drawers;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.leaderboard.ui.LeaderBoardPagerAdapter;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.net.ApiClient;
import android.support.design.widget.TabLayout;

public class LeaderBoardActivity extends AppCompatActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ProgressBar progressBar;
    private FrameLayout errorFrameLayout;
    private Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize sets the content view itself, so the layout is rebuilt on every create,
        // including after recreate.
        initialize();
    }


    /**
     * creating option menu
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_leader_board, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;

            case R.id.action_refresh:
                // Restarts the activity so initialize runs again and repeats the network-or-cache
                // decision.
                recreate();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initialize() {
        // Loaded before any view setup because bindErrorViews and styleTabs both apply it.
        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        setContentView(R.layout.activity_leaderboard);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        progressBar = (ProgressBar) findViewById(com.onesignal.R.id.progressBar);
        Toolbar toolbar = (Toolbar) findViewById(com.onesignal.R.id.toolbar);
        toolbar.setTitle(R.string.leaderBoard);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            Field titleField;
            // Reads the toolbar's private title TextView by reflection to give the title the app
            // font. Only the two checked reflection exceptions are caught here.
            titleField = toolbar.getClass().getDeclaredField("mTitleTextView");
            titleField.setAccessible(true);
            TextView actionBarTitleView = (TextView) titleField.get(toolbar);
            actionBarTitleView.setTypeface(typeface);
            actionBarTitleView.setTextSize(getResources().getInteger(R.integer.action_title));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        bindErrorViews();
        // Offline goes straight to the cache. The error frame appears only if the cache yields no
        // entries.
        if (!AppHelper.isPingOnline(this)) {
            if (!loadCachedLeaderBoard())
                errorFrameLayout.setVisibility(View.VISIBLE);
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchLeaderBoard();
                }
            }).start();
        }
    }

    /**
     * Returns true only when the cached text is non-empty, parses, and gives at least one entry.
     * An absent key reads as "" and returns false. Any exception while parsing or showing is
     * printed and also returns false. It hides the progress bar in every case.
     */
    private boolean loadCachedLeaderBoard() {
        progressBar.setVisibility(View.INVISIBLE);
        SharedPreferences preferences = getSharedPreferences("CACHE", MODE_PRIVATE);
        String leaderBoardJsonString = preferences.getString("LEADER_BOARD_LIST", "");
        if (leaderBoardJsonString.length() > 0) {
            try {
                JSONObject leaderBoardResponse = new JSONObject(leaderBoardJsonString);
                List<LeaderBoardEntry> leaderBoardList = parseLeaderBoard(leaderBoardResponse);
                if (leaderBoardList.size() > 0) {
                    showLeaderBoard(leaderBoardList);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private void bindErrorViews() {
        errorFrameLayout = (FrameLayout) findViewById(R.id.errorFrameLayout);
        ImageView errorImageView = (ImageView) findViewById(R.id.errorImageView);
        TextView errorTextView = (TextView) findViewById(R.id.errorTextView);
        errorTextView.setTypeface(typeface);
        int errorImagecolor = Color.GRAY;
        errorImageView.setColorFilter(errorImagecolor, PorterDuff.Mode.SRC_ATOP);
    }

    private void showLeaderBoard(List<LeaderBoardEntry> leaderBoardList) {
        try {
            viewPager = (ViewPager) findViewById(R.id.viewpager);
            // Keeps up to two pages on each side of the current one alive, so switching between
            // nearby tabs does not rebuild them.
            viewPager.setOffscreenPageLimit(2);
            LeaderBoardPagerAdapter pagerAdapter = new LeaderBoardPagerAdapter(getSupportFragmentManager(), this, leaderBoardList);
            viewPager.setAdapter(pagerAdapter);
            // Opens on the last tab. Example: three entries select page 2.
            viewPager.setCurrentItem(leaderBoardList.size() - 1);
            // Tabs are created here from the adapter, so styleTabs must run after this line or it
            // finds no tab views.
            tabLayout.setupWithViewPager(viewPager);
            styleTabs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the tab strip, which is the TabLayout's first child, then each tab view's direct
     * children. Every TextView it finds gets the app font.
     */
    private void styleTabs() {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildsCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildsCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(typeface);
                }
            }
        }
    }

    private void fetchLeaderBoard() {
        // Unlike the contact form, these listeners update views directly without runOnUiThread.
        ApiClient.getJsonOnMain(this, buildRequestParams(), new ApiClient.ResponseListener() {
            @Override
            public void onResponse(Object returnData) {
                handleResponse((JSONObject) returnData);
            }

            public void handleResponse(JSONObject response) {
                List<LeaderBoardEntry> leaderBoardList = parseLeaderBoard(response);
                if (leaderBoardList.size() > 0) {
                    SharedPreferences preferences = getSharedPreferences("CACHE", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    // The whole response is cached once it parses to at least one entry. A later
                    // offline load reads exactly this text.
                    editor.putString("LEADER_BOARD_LIST", response.toString());
                    editor.apply();
                    showLeaderBoard(leaderBoardList);
                } else if (!loadCachedLeaderBoard())
                    errorFrameLayout.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }, new ApiClient.ErrorListener() {
            @Override
            public void onErrorResponse(Exception e) {
                progressBar.setVisibility(View.INVISIBLE);
                if (!loadCachedLeaderBoard())
                    errorFrameLayout.setVisibility(View.VISIBLE);
                Log.e("Volley error:", "" + e.getMessage());
            }
        });
    }

    /**
     * Reads res.data.Data as an array of objects with type and title. A JSONException stops the
     * loop but keeps what was parsed so far. Example: if the second of three items lacks title,
     * the list holds one entry.
     */
    private List<LeaderBoardEntry> parseLeaderBoard(JSONObject response) {
        List<LeaderBoardEntry> leaderBoardTab = new ArrayList<>();
        try {
            JSONArray serverData = response.getJSONObject("res").getJSONObject("data").getJSONArray("Data");
            if (serverData != null) {
                if (serverData.length() == 0) {
                    return new ArrayList<>();
                } else {
                    for (int i = 0; i < serverData.length(); i++) {
                        JSONObject jsonObject = serverData.getJSONObject(i);
                        LeaderBoardEntry leaderBoardEntry = new LeaderBoardEntry();
                        leaderBoardEntry.setType(jsonObject.getInt("type"));
                        leaderBoardEntry.setTitle(jsonObject.getString("title"));
                        leaderBoardTab.add(leaderBoardEntry);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return leaderBoardTab;
    }

    /**
     * uuid is the login token. The rest fixes the module and method called on the server.
     */
    private Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "LeaderBoard");
        params.put("method", "getLeaderboards");
        params.put("resName", "res");
        params.put("uuid", AppHelper.getLoginToken(this));
        return params;
    }

    /**
     * One tab of the board: type and title are copied from one Data item and passed to
     * LeaderBoardPagerAdapter.
     */
    public class LeaderBoardEntry {
        int type;
        String title;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
