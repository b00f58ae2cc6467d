/*
 * Pager adapter with a MyActionHistoryFragment at position 0 and a MyActionPointFragment at
 * position 1. The page count and titles come from a list of strings that is read back to front.
 */
package org.zenvevex.neshan.adapter.popup;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import org.zenvevex.neshan.fragments.drawers.MyActionHistoryFragment;
import org.zenvevex.neshan.fragments.drawers.MyActionPointFragment;

public class ActionPagerAdapter extends FragmentStatePagerAdapter {
    private final List<String> titles;

    public ActionPagerAdapter(FragmentManager fm, List<String> titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new MyActionHistoryFragment();

            case 1:
                return new MyActionPointFragment();
        }
        // Any other position gets a new Fragment with no arguments.
        return new Fragment();
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // With two titles, position 0 shows titles[1] and position 1 shows titles[0].
        return titles.get(titles.size() - position - 1);
    }
}
