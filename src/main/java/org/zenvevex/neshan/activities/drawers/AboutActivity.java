/*
 * Shows the about screen: a toolbar with up navigation and a tabbed ViewPager whose pages come
 * from AboutPagerAdapter, titled by a string array resource. A font loaded from the asset path in
 * resources is applied to the toolbar title through reflection and to each tab's text views.
 * Volume key presses are tracked, and holding both keys at once opens a dialog with the logo
 * layout. The bottom section of the layout is always hidden.
 */
package org.zenvevex.neshan.activities.drawers;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.zenvevex.neshan.adapter.popup.AboutPagerAdapter;
import org.zenvevex.neshan.karaj.R;
import android.support.design.widget.TabLayout;

public class AboutActivity extends AppCompatActivity {

    /**
     * Both flags track whether that volume key is currently held: onKeyDown sets it and onKeyUp
     * clears it.
     */
    private boolean volumeUpPressed;
    private boolean volumeDownPressed;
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUpPressed = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDownPressed = true;
        }

        // Pressing both volume keys together shows the logo dialog
        if (volumeUpPressed && volumeDownPressed) {
            // Both flags are cleared after the dialog opens, so holding the keys with auto-repeat
            // does not reopen it until both are pressed again. Returning true consumes this key
            // event.
            showLogoDialog();
            volumeDownPressed = false;
            volumeUpPressed = false;
            return true;
        }

        // A single volume key falls through to the default handling, so the system volume still
        // changes.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeUpPressed = false;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeDownPressed = false;
        }
        return super.onKeyUp(keyCode, event);
    }

    private void setupViews() {
        // The typeface is loaded before the views so the toolbar title and the tabs can both use
        // it.
        typeface = Typeface.createFromAsset(getAssets(), getResources().getString(R.string.font_path));
        setContentView(R.layout.activity_about);
        tabLayout = findViewById(R.id.tabLayout);

        tabLayout = findViewById(R.id.tabLayout);

        Toolbar toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.about);


        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        try {
            // The support Toolbar keeps its title view in the private field mTitleTextView.
            // setTitle has already run, so that view exists. If reflection fails, the exception is
            // only printed and the title keeps its default font.
            Field t = toolbar.getClass().getDeclaredField("mTitleTextView");
            t.setAccessible(true);
            TextView mTitleTextView = (TextView) t.get(toolbar);
            mTitleTextView.setTypeface(typeface);
            mTitleTextView.setTextSize(getResources().getInteger(R.integer.action_title));

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        List<String> aboutPageTitles = Arrays.asList(getResources().getStringArray(R.array.about_titles));
        ViewPager viewPager = findViewById(R.id.viewpager);

        viewPager.setAdapter(new AboutPagerAdapter(getSupportFragmentManager(), this, aboutPageTitles));
        // Keeps up to two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);

        tabLayout.setupWithViewPager(viewPager);

        // Opens on the last tab; with three titles that is index 2.
        viewPager.setCurrentItem(aboutPageTitles.size() - 1);

        // Must follow setupWithViewPager, because the tab views it walks are created there.
        applyTypefaceToTabs();

        // The two string literals never match, so llBottom is always hidden.
        if (!("karaj".equals("tehran"))) {
            findViewById(R.id.llBottom).setVisibility(View.GONE);
        }
    }


    /**
     * Relies on TabLayout's view hierarchy: its first child holds the tab views, and each tab's
     * direct TextView children get the typeface. Deeper descendants are not visited.
     */
    private void applyTypefaceToTabs() {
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

    private void showLogoDialog() {
        // Inflated with a null parent because the AlertDialog supplies the container when the view
        // is set.
        View logoLayout = getLayoutInflater().inflate(R.layout.dialog_logo, null);
        AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(this);
        alertDialog1.setView(logoLayout);
        alertDialog1.show();
    }
}
