/*
 * Base for fragments that float over the map: each time one resumes, it asks the host
 * MainActivity2 to hide its main UI and, when the application has an analytics tracker, reports a
 * screen view named after the concrete subclass.
 */
package org.zenvevex.neshan.fragments.FloatFragment.helper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;
import org.zenvevex.neshan.core.NeshanFragment;

public abstract class FloatFragment extends NeshanFragment {

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity2) getActivity()).hideMainUi();

        NeshanApplication application = (NeshanApplication) getActivity().getApplication();
        Tracker mTracker = application.getTracker();
        if (mTracker != null) {
            mTracker.setScreenName(getClass().getSimpleName());
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

    }

    /**
     * Closes what this fragment shows over the map; subclasses that show something add to it.
     */
    public void close() {
    }
}
