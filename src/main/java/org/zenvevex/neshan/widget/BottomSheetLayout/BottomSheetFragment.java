package org.zenvevex.neshan.widget.BottomSheetLayout;

import android.support.v4.app.h;

import com.google.android.gms.analytics.e;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.core.NeshanApplication;

/**
 * Base for fragments shown in the bottom sheet. The sheet hooks below do nothing unless
 * overridden.
 */
public abstract class BottomSheetFragment extends h {
    /**
     * Has no effect when q() is null or is not a MainActivity2.
     */
    public void resetActivityFlag() {


        if(q() != null) {

            if( q() instanceof MainActivity2){

                ((MainActivity2)q()).detailRequestPending = false;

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
    public void A() {
        super.A();
        // Requires the application to be a NeshanApplication. With no tracker, nothing is sent.
        NeshanApplication application = (NeshanApplication) q().getApplication();
        com.google.android.gms.analytics.h mTracker = application.getTracker();
        if(mTracker != null) {
            mTracker.a(new e.a_2()
                            .a(this.getClass().getSimpleName())
                            .b("Open")
                            .a()
            );
        }
    }
}
