/*
 * Shows a tabbed pager of the user's actions with tab titles from the my_action_titles array, and
 * styles the toolbar and the tabs with the app font. It opens on the last tab. When a child
 * activity started with request code 2 returns, a point id in its result is either deleted locally
 * on RESULT_OK or queued through JobManager. With no id in the result, a point id stored earlier
 * through setPendingPointId is queued instead.
 */
package org.zenvevex.neshan.activities.drawers;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.zenvevex.neshan.adapter.popup.ActionPagerAdapter;
import org.zenvevex.neshan.data.dao.PointDao;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.karaj.R;
import android.support.design.widget.TabLayout;

public class MyActionActivity extends AppCompatActivity {

    /**
     * -1 means no point is pending; onActivityResult queues only values other than -1.
     */
    private int pendingPointId = -1;
    private TabLayout tabLayout;
    private Typeface typeface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupViews() {
        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));

        setContentView(R.layout.activity_my_action);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is set before the reflection below so that the title view it reads already
        // exists.
        toolbar.setTitle(R.string.MyAction);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Apply the custom font to the toolbar title through its private text view
        try {
            Field f = toolbar.getClass().getDeclaredField("mTitleTextView");
            f.setAccessible(true);
            TextView mTitleTextView = (TextView) f.get(toolbar);
            mTitleTextView.setTypeface(typeface);
            mTitleTextView.setTextSize(getResources().getInteger(R.integer.action_title));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        List<String> titles = Arrays.asList(getResources().getStringArray(R.array.my_action_titles));

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(new ActionPagerAdapter(getSupportFragmentManager(), titles));
        // Keeps two pages on each side of the current one alive, so with three tabs all three stay
        // loaded.
        viewPager.setOffscreenPageLimit(2);

        tabLayout.setupWithViewPager(viewPager);

        // Starts on the last tab; with three titles this is index 2.
        viewPager.setCurrentItem(titles.size() - 1);
        // Must come after setupWithViewPager, which creates the tab views whose text this
        // restyles.
        applyTabTypeface();
    }

    /**
     * The TabLayout's first child holds one view group per tab, and every TextView directly inside
     * a tab gets the app font.
     */
    private void applyTabTypeface() {
        ViewGroup vg = (ViewGroup) tabLayout.getChildAt(0);
        int tabsCount = vg.getChildCount();
        for (int j = 0; j < tabsCount; j++) {
            ViewGroup vgTab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = vgTab.getChildCount();
            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = vgTab.getChildAt(i);
                if (tabViewChild instanceof TextView) {
                    ((TextView) tabViewChild).setTypeface(typeface);
                }
            }
        }
    }

    private int getPendingPointId() {
        return pendingPointId;
    }

    public void setPendingPointId(int pendingPointId) {
        this.pendingPointId = pendingPointId;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            // A point_id in the result takes precedence over any pending id: RESULT_OK deletes the
            // point from local storage, where a failure is only logged, and any other result code
            // queues a job for it through addPointJob.
            if (data != null && data.hasExtra("point_id")) {
                int pid = data.getExtras().getInt("point_id");
                if (resultCode == RESULT_OK) {
                    try {
                        new PointDao(getBaseContext()).deletePoint(pid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    JobManager.getInstance(getApplicationContext()).addPointJob(pid);
                }
            } else if (getPendingPointId() != -1) {
                JobManager.getInstance(getApplicationContext()).addPointJob(getPendingPointId());
            }
        }
    }
}
