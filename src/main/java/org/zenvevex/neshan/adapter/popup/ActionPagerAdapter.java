package org.zenvevex.neshan.adapter.popup;

import android.support.v4.app.h;
import android.support.v4.app.m;
import android.support.v4.app.s;

import java.util.List;

import org.zenvevex.neshan.fragments.drawers.MyActionHistoryFragment;
import org.zenvevex.neshan.fragments.drawers.MyActionPointFragment;

/**
 * Fixed pages: history at position 0, points at position 1.
 */
public class ActionPagerAdapter extends s {
    private final List<String> titles;

    public ActionPagerAdapter(m fm, List<String> titles) {
        super(fm);
        this.titles = titles;
    }

    @Override
    public h a(int position) {
        switch (position) {
            case 0:
                return new MyActionHistoryFragment();

            case 1:
                return new MyActionPointFragment();
        }
        // Any other position gets a new h with no arguments.
        return new h();
    }

    @Override
    public int b() {
        return titles.size();
    }

    /**
     * Titles are read in reverse: with two titles, position 0 shows titles[1].
     */
    @Override
    public CharSequence c(int position) {
        return titles.get(titles.size() - position - 1);
    }
}
