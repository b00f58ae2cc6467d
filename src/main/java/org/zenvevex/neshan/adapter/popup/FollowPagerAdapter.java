/*
 * Two-page pager over a FollowStatus: page 0 lists its followers and page 1 its followings. Each
 * page is a WhereIsFragment given its list as a parcelable array list and a followings flag of
 * false or true. Page titles are two fixed strings, and any position past 1 gets an empty title.
 */
package org.zenvevex.neshan.adapter.popup;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import org.zenvevex.neshan.model2.FollowStatus;
import org.zenvevex.neshan.fragments.drawers.WhereIsFragment;

public class FollowPagerAdapter extends FragmentStatePagerAdapter {
    private final FollowStatus user;

    public FollowPagerAdapter(FragmentManager fm, FollowStatus user) {
        super(fm);
        this.user = user;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        Fragment fragment = new WhereIsFragment();
        // getCount is 2, so only 0 and 1 arrive here; any other position would produce a fragment
        // with empty arguments.
        switch (position) {
            case 0:
                args.putParcelableArrayList("list", user.followers);
                args.putBoolean("followings", false);
                break;
            case 1:
                args.putParcelableArrayList("list", user.followings);
                args.putBoolean("followings", true);
                break;
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return "\u062f\u0646\u0628\u0627\u0644\u200c\u06a9\u0646\u0646\u062f\u0647\u200c\u0647\u0627";
            case 1:
                return "\u062f\u0646\u0628\u0627\u0644\u200c\u0634\u0648\u0646\u062f\u0647\u200c\u0647\u0627";
        }
        return "";
    }
}
