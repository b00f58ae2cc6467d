package org.zenvevex.neshan.leaderboard.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

import org.zenvevex.neshan.activities.drawers.LeaderBoardActivity;
import org.zenvevex.neshan.fragments.drawers.LeaderBoardFragment;

/**
 * Adapter for ranking view pager in leaderboard screen
 */
public class LeaderBoardPagerAdapter extends FragmentStatePagerAdapter {

    private final Context context;
    private final List<LeaderBoardActivity.LeaderBoardEntry> items;

    /**
     * Adapter constructor
     *
     * @param fm      instance of fragment manager
     * @param context context of activity
     * @param items   list of items which determine tabs of view pager
     */
    public LeaderBoardPagerAdapter(FragmentManager fm, Context context,
                                   List<LeaderBoardActivity.LeaderBoardEntry> items) {

        super(fm);

        this.context = context;
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {

        Bundle bundle = new Bundle();
        // Tabs are in reverse list order. With 3 items, position 0 maps to index 2 and position 2
        // to index 0. getPageTitle uses the same mapping, so titles and pages stay paired.
        bundle.putInt("type", items.get(items.size() - position - 1).getType());

        // The fragment is created by class name and receives the entry type under the key "type".
        return LeaderBoardFragment.instantiate(context, "org.zenvevex.neshan.fragments.drawers.LeaderBoardFragment", bundle);
    }

    @Override
    public int getCount() {

        return items.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return items.get(items.size() - position - 1).getTitle();
    }
}
