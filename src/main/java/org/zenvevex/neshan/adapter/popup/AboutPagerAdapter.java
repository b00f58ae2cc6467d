/*
 * Pager adapter whose pages are AboutFragment instances built from a bundle, with the page count
 * and titles taken from a list of strings. Titles are read from the end of the list, so position 0
 * shows the last title.
 */
package org.zenvevex.neshan.adapter.popup;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import org.zenvevex.neshan.fragments.drawers.AboutFragment;

/**
 * Pages are built by AboutFragment.instantiate, with a type of 1 to 3 taken from the position.
 */
public class AboutPagerAdapter extends FragmentStatePagerAdapter {
    private final Context context;
    private final List<String> titles;

    public AboutPagerAdapter(FragmentManager fm, Context context, List<String> titles) {
        super(fm);
        this.context = context;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle bundle = new Bundle();
        // Positions 0, 1 and 2 map to types 1, 2 and 3; any other position leaves the bundle
        // without a type.
        switch (position) {
            case 0:
                bundle.putInt("type", 1);
                break;
            case 1:
                bundle.putInt("type", 2);
                break;
            case 2:
                bundle.putInt("type", 3);
                break;
        }
        return AboutFragment.instantiate(context, "org.zenvevex.neshan.fragments.drawers.AboutFragment", bundle);
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With three titles, position 0 shows titles[2] and position 2 shows titles[0].
        return titles.get(titles.size() - position - 1);
    }
}
