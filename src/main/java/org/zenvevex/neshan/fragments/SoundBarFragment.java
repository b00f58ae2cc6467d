/*
 * Lets the user pick the navigator voice in a bottom sheet with three options: off, women and man.
 * These are stored as soundMode 0, 1 and 2 under the navigator screen id in PreferenceStore.
 * initViews shows the check mark for the stored mode and creates the NavigatorDataSaverHandler
 * that the click listeners use. Each click moves the check mark, saves the mode and updates the
 * handler. It then asks the fragment tagged "navigator" to refresh its sound icon and dismisses
 * the sheet 300 ms later.
 */
package org.zenvevex.neshan.fragments;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import org.zenvevex.neshan.core.NeshanBottomSheetDialogFragment;
import org.zenvevex.neshan.fragments.FloatFragment.FloatNavigatorFragment;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.ScreenId;
import org.zenvevex.neshan.util.PreferenceStore;

public class SoundBarFragment extends NeshanBottomSheetDialogFragment {

    private View manOption;
    private View womenOption;
    private View offOption;

    private ImageView manIcon;
    private View manCheck;

    private ImageView womenIcon;
    private View womenCheck;

    private ImageView offIcon;
    private View offCheck;

    /**
     * Created in initViews and used by every option listener to switch sound on or off and to
     * choose the speaker.
     */
    private NavigatorDataSaverHandler dataSaverHandler;

    @Override
    protected void initListeners() {

        offOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offCheck.setVisibility(View.VISIBLE);
                womenCheck.setVisibility(View.INVISIBLE);
                manCheck.setVisibility(View.INVISIBLE);

                // Mode 0 turns sound off without changing the speaker.
                PreferenceStore.getInstance(getActivity()).putInt(ScreenId.Navigator, "soundMode", 0);
                dataSaverHandler.setActiveSound(false);

                // The cast and the call need a FloatNavigatorFragment registered under the tag
                // "navigator" in the activity's fragment manager.
                FloatNavigatorFragment navigatorFragment = (FloatNavigatorFragment) getActivity().getSupportFragmentManager().findFragmentByTag("navigator");
                navigatorFragment.updateSoundIcon();

                // The Handler is bound to the current thread's looper; the delay leaves the new
                // check mark visible for 300 ms before the sheet closes.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dismiss();
                    }
                }, 300);
            }
        });

        womenOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offCheck.setVisibility(View.INVISIBLE);
                womenCheck.setVisibility(View.VISIBLE);
                manCheck.setVisibility(View.INVISIBLE);

                PreferenceStore.getInstance(getActivity()).putInt(ScreenId.Navigator, "soundMode", 1);
                dataSaverHandler.setActiveSound(true);
                // Modes 1 and 2 both enable sound and differ only in the speaker name passed here.
                dataSaverHandler.setSpeaker("Ava");

                FloatNavigatorFragment navigatorFragment = (FloatNavigatorFragment) getActivity().getSupportFragmentManager().findFragmentByTag("navigator");
                navigatorFragment.updateSoundIcon();

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dismiss();
                    }
                }, 300);
            }
        });

        manOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                offCheck.setVisibility(View.INVISIBLE);
                womenCheck.setVisibility(View.INVISIBLE);
                manCheck.setVisibility(View.VISIBLE);

                PreferenceStore.getInstance(getActivity()).putInt(ScreenId.Navigator, "soundMode", 2);
                dataSaverHandler.setActiveSound(true);
                dataSaverHandler.setSpeaker("Omid");

                FloatNavigatorFragment navigatorFragment = (FloatNavigatorFragment) getActivity().getSupportFragmentManager().findFragmentByTag("navigator");
                navigatorFragment.updateSoundIcon();

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        dismiss();
                    }
                }, 300);
            }
        });
    }

    @Override
    protected void initViews() {
        // The default of 2 selects the man option when nothing is stored; any value other than 0,
        // 1 or 2 shows no check mark.
        int soundMode = PreferenceStore.getInstance(getActivity()).getInt(ScreenId.Navigator, "soundMode", 2);
        switch (soundMode) {
            case 0:

                offCheck.setVisibility(View.VISIBLE);
                break;
            case 1:
                womenCheck.setVisibility(View.VISIBLE);
                break;
            case 2:
                manCheck.setVisibility(View.VISIBLE);
                break;
        }

        dataSaverHandler = new NavigatorDataSaverHandler(getActivity());
    }

    @Override
    protected void configureDialog(Dialog dialog) {
        // SRC_ATOP draws the color only over the icon's opaque pixels, so each icon keeps its
        // shape and takes the sound_bar_icon color.
        manIcon.setColorFilter(getResources().getColor(R.color.sound_bar_icon), PorterDuff.Mode.SRC_ATOP);
        womenIcon.setColorFilter(getResources().getColor(R.color.sound_bar_icon), PorterDuff.Mode.SRC_ATOP);
        offIcon.setColorFilter(getResources().getColor(R.color.sound_bar_icon), PorterDuff.Mode.SRC_ATOP);
    }


    @Override
    protected View createContentView() {
        View soundView = View.inflate(getContext(), R.layout.navigator_sound_selector, null);

        // These fields are read by initViews, initListeners and configureDialog, so this method
        // must run before them.
        manOption = soundView.findViewById(R.id.vMan);
        womenOption = soundView.findViewById(R.id.vWomen);
        offOption = soundView.findViewById(R.id.vOff);

        manIcon = (ImageView) soundView.findViewById(R.id.ivMan);
        manCheck = soundView.findViewById(R.id.ivManCheck);

        womenIcon = (ImageView) soundView.findViewById(R.id.ivWomen);
        womenCheck = soundView.findViewById(R.id.ivWomenCheck);

        offIcon = (ImageView) soundView.findViewById(R.id.ivOff);
        offCheck = soundView.findViewById(R.id.ivOffCheck);

        return soundView;
    }
}
