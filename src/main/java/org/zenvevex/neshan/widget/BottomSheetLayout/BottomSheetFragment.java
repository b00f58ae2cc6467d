/*
 * Base fragment for bottom sheet content. It gives subclasses empty sheet-event hooks to override
 * and can clear a pending-detail flag on its host activity. Each time it resumes, it sends an
 * "Open" analytics event that is categorised by the concrete subclass.
 */
package org.zenvevex.neshan.widget.BottomSheetLayout;

import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;

public abstract class BottomSheetFragment extends Fragment {
    /**
     * Has no effect when getActivity() is null or is not a MainActivity2.
     */
    public void resetActivityFlag() {


        if(getActivity() != null) {

            if( getActivity() instanceof MainActivity2){

                ((MainActivity2)getActivity()).detailRequestPending = false;

            }
        }
    }

    public void onSheetStateChanged(int newState) {
    }

    public void onSheetSlide(int baseOffset, int slideOffset) {
    }

    public void onSheetHidden() {
    }

    public void onSheetExpanded() {
    }


    @Override
    public void onResume() {
        super.onResume();
        // Requires the fragment to be attached to an activity whose application is a
        // NeshanApplication, because both calls are made without a null or type check.
        NeshanApplication application = (NeshanApplication) getActivity().getApplication();
        com.google.android.gms.analytics.Tracker mTracker = application.getTracker();
        if(mTracker != null) {
            // The category is the runtime subclass's simple name, so each concrete sheet fragment
            // reports under its own category. No event is sent when the tracker is null.
            mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(this.getClass().getSimpleName())
                            .setAction("Open")
                            .build()
            );
        }
    }
}
