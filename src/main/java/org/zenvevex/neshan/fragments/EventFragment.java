/*
 * Shows an event notice in a title-less dialog. initViews reads the "title", "description" and
 * "icon" arguments, puts them into the inflated layout with the shared font, and wires the cancel
 * button to dismiss the dialog.
 */
package org.zenvevex.neshan.fragments;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.karaj.R;

public class EventFragment extends DialogFragment {
    private TextView titleText;
    private TextView descText;
    private ImageView iconImage;
    private ImageButton imgBtnCancel;

    private Typeface yekanRegular;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_events_info, container, false);

        initViews(view);

        return view;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    private void initViews(View view) {
        // Built on each call from the asset path in the font_path string resource, then applied to
        // the title and description below.
        yekanRegular = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_path));

        iconImage = (ImageView) view.findViewById(R.id.event_icon);
        titleText = (TextView) view.findViewById(R.id.event_title);
        descText = (TextView) view.findViewById(R.id.event_desc);
        imgBtnCancel = (ImageButton) view.findViewById(R.id.image_button_event_cancel);

        String title = getArguments().getString("title");
        String description = getArguments().getString("description");
        // The icon argument is a drawable resource id; getInt returns 0 when the key is absent.
        int drawableId = getArguments().getInt("icon");

        titleText.setText(title);
        descText.setText(description);
        iconImage.setImageResource(drawableId);

        titleText.setTypeface(yekanRegular);
        descText.setTypeface(yekanRegular);

        imgBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog window directly through the Dialog object.
                getDialog().dismiss();
            }
        });
    }
}
