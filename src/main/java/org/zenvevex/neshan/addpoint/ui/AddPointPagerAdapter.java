/*
 * Builds the pages of the add-point form pager, choosing how many pages and which step fragments
 * appear from the integer type passed to the constructor. The constructor fixes the page count
 * once, and getItem asks createFragment for the fragment at each position, so the two switches
 * have to agree. Pages always run in falling step order; for example, type 3 gives three pages,
 * Step4, Step3 and Step2. Each created fragment is also kept in a field and exposed through
 * getCurrentFragment.
 */
package org.zenvevex.neshan.addpoint.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep1Fragment;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep2Fragment;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep3Fragment;
import org.zenvevex.neshan.fragments.drawers.addpoint.AddPointStep4Fragment;

/**
 * Adapter for form pager view in add point screen
 */
public class AddPointPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Point type that selects both the page count and the fragment layout; it is fixed at
     * construction.
     */
    private final int stepType;
    /**
     * Stays at its default of 0 for any type outside 1 to 12, so such a pager shows no pages.
     */
    private int pageCount;
    /**
     * Last fragment built by createFragment; it is null until the pager first calls getItem.
     */
    private Fragment currentFragment;

    /**
     * Adapter constructor
     *
     * @param fm   instance of fragment manager
     * @param step selected type for adding point
     */
    public AddPointPagerAdapter(FragmentManager fm, int step) {

        super(fm);

        stepType = step;

        // number of form pages for each point type
        switch (stepType) {

            // Types 1 and 5 show all four steps, from Step4 at position 0 down to Step1 at
            // position 3.
            case 1:
            case 5:
                pageCount = 4;
                break;
            case 2:
            case 8:
            case 9:
                pageCount = 2;
                break;
            case 3:
            case 4:
            case 6:
            case 7:
            case 12:
                pageCount = 3;
                break;
            // Types 10 and 11 have a single page, but each shows a different step fragment.
            case 10:
            case 11:
                pageCount = 1;
                break;
        }
    }

    /**
     * Returns the fragment most recently created through getItem. Because the pager may create
     * neighbouring pages ahead of time, this is the latest one built, not necessarily the page
     * being shown.
     */
    public Fragment getCurrentFragment() {

        return currentFragment;
    }

    @Override
    public Fragment getItem(int position) {

        // Every call creates a new fragment instance and overwrites currentFragment as a side
        // effect.
        return createFragment(stepType, position);
    }

    @Override
    public int getCount() {

        return pageCount;
    }

    private Fragment createFragment(int step, int position) {

        // Starts from a blank Fragment, so a position that matches no case still returns a
        // non-null page.
        currentFragment = new Fragment();

        switch (step) {

            case 1:
            case 5:
                switch (position) {

                    case 0:
                        currentFragment = new AddPointStep4Fragment();
                        break;
                    case 1:
                        currentFragment = new AddPointStep3Fragment();
                        break;
                    case 2:
                        currentFragment = new AddPointStep2Fragment();
                        break;
                    case 3:
                        currentFragment = new AddPointStep1Fragment();
                        break;
                }
                break;

            // Type 2 skips Step4 and shows Step3 then Step2, which matches its page count of 2.
            case 2:
                switch (position) {

                    case 0:
                        currentFragment = new AddPointStep3Fragment();
                        break;
                    case 1:
                        currentFragment = new AddPointStep2Fragment();
                        break;
                }
                break;

            case 3:
            case 4:
            case 6:
            case 7:
                switch (position) {

                    case 0:
                        currentFragment = new AddPointStep4Fragment();
                        break;
                    case 1:
                        currentFragment = new AddPointStep3Fragment();
                        break;
                    case 2:
                        currentFragment = new AddPointStep2Fragment();
                        break;
                }
                break;

            // Types 8 and 9 skip Step3. Position 0 gives Step4 and position 1 gives Step2.
            case 8:
            case 9:
                switch (position) {

                    case 0:
                        currentFragment = new AddPointStep4Fragment();
                        break;
                    case 1:
                        currentFragment = new AddPointStep2Fragment();
                        break;
                }
                break;

            case 10:
                // Any position other than 0 keeps the blank fragment, because this type has only
                // one page.
                if (position != 0) {
                    break;
                }
                currentFragment = new AddPointStep2Fragment();
                break;

            case 11:
                if (position != 0) {
                    break;
                }
                currentFragment = new AddPointStep4Fragment();
                break;

            // Type 12 has three pages, Step4, Step2 and Step1, so it skips Step3.
            case 12:
                switch (position) {

                    case 0:
                        currentFragment = new AddPointStep4Fragment();
                        break;
                    case 1:
                        currentFragment = new AddPointStep2Fragment();
                        break;
                    case 2:
                        currentFragment = new AddPointStep1Fragment();
                        break;
                }
                break;
        }

        return currentFragment;
    }
}
