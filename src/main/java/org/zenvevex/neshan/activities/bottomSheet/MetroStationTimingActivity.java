/*
 * Shows a station's departure schedules as tabs, one per destination. The "list" extra is parsed
 * into DestinationSchedule objects, and DestinationPagerAdapter builds one
 * MetroStationTimingStateDetailFragment per destination from its details. TabLayout takes its tab
 * labels from getPageTitle once it is linked to the ViewPager. The back label gets the "title"
 * extra appended and closes the screen, and a JSON parse failure shows a toast and finishes.
 */
package org.zenvevex.neshan.activities.bottomSheet;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.zenvevex.neshan.core.BaseActivity;
import org.zenvevex.neshan.fragments.MetroStationTimingStateDetailFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model.common.schedule.DestinationSchedule;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;

public class MetroStationTimingActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TextView backButton;

    @Override
    protected void initComponents() {
        setContentView(R.layout.metro_station_timing_activity);

        tabLayout = findViewById(R.id.tlMain);
        viewPager = findViewById(R.id.vpMain);
        backButton = findViewById(R.id.tvBack);
    }

    @Override
    protected void initViews() {
        // The tab strip background is a blend of the two theme colors, with 50 passed as the mix
        // amount.
        tabLayout.setBackgroundColor(DimenUtils.mixColors(this, R.color.theme_color, R.color.theme_color_2, 50));
    }

    @Override
    protected void initData() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void initListeners() {
        try {
            backButton.setText(backButton.getText().toString() + getIntent().getExtras().getString("title"));

            List<DestinationSchedule> list = DestinationSchedule.fromJsonArray(new JSONArray(getIntent().getExtras().getString("list")));

            DestinationPagerAdapter adapter = new DestinationPagerAdapter(getSupportFragmentManager(), list);
            viewPager.setAdapter(adapter);
            // The limit equals the number of destinations, so every page is kept once created and
            // switching tabs does not recreate its fragment.
            viewPager.setOffscreenPageLimit(list.size());
            tabLayout.setupWithViewPager(viewPager);
            // Opens on the last page; with three destinations that is index 2.
            viewPager.setCurrentItem(adapter.getCount() - 1);

            // Runs after setupWithViewPager because the tab views that get the typeface exist only
            // after the tabs are built.
            DimenUtils.applyTabTypeface(tabLayout, FontManager.getInstance(this).getLightTypeface());
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(this, "\u0627\u0637\u0644\u0627\u0639\u0627\u062a\u06cc \u062f\u0631 \u062f\u0633\u062a\u0631\u0633 \u0646\u06cc\u0633\u062a", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * One page per DestinationSchedule, in list order. The state-saving base class may destroy
     * fragments that are off screen, but the offscreen limit set above keeps them all.
     */
    private class DestinationPagerAdapter extends FragmentStatePagerAdapter {

        private List<DestinationSchedule> items;

        DestinationPagerAdapter(FragmentManager fm, List<DestinationSchedule> items) {
            super(fm);
            this.items = items;
        }

        @Override
        public Fragment getItem(int position) {
            return MetroStationTimingStateDetailFragment.newInstance(items.get(position).details);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each tab label is a fixed prefix followed by that schedule's destination name.
            return "\u0628\u0647\u200c\u0637\u0631\u0641 " + items.get(position).destination;
        }
    }
}
