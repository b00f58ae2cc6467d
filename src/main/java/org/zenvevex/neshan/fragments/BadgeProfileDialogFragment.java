/*
 * Shows a badge as a title-less dialog. onCreateView loads the shared font, inflates the layout
 * and fills the title, description and icon from the "title", "description" and "url" arguments,
 * with the icon fetched through the disk-cache image loader. onResume and onConfigurationChanged
 * both size the dialog window to 80% of the screen in each dimension and center it, so the size is
 * reapplied after rotation.
 */
package org.zenvevex.neshan.fragments;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.net.ImageLoaders;

public class BadgeProfileDialogFragment extends DialogFragment {
    private ImageView badgeImage;
    private TextView txtTitle;
    private TextView txtDescription;
    private Typeface yekanRegular;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The typeface must be created before initViews, which applies it to both text views.
        yekanRegular = Typeface.createFromAsset(getActivity().getAssets(), getResources().getString(R.string.font_path));

        View view = inflater.inflate(R.layout.fragment_badge_profile, container, false);
        initViews(view);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature has to be requested before the dialog's content is set; removing it
        // leaves only the inflated layout visible.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    private void initViews(View view) {
        badgeImage = (ImageView) view.findViewById(R.id.imgbadge);

        txtTitle = (TextView) view.findViewById(R.id.txttitle);
        txtDescription = (TextView) view.findViewById(R.id.txtdescription);

        txtTitle.setTypeface(yekanRegular);
        txtDescription.setTypeface(yekanRegular);

        populateData();
    }

    private void populateData() {
        // A missing key gives null, which TextView shows as empty text; the arguments bundle
        // itself must be set, or getArguments() returns null.
        String title = getArguments().getString("title");
        String description = getArguments().getString("description");
        String iconUrl = getArguments().getString("url");

        txtTitle.setText(title);
        txtDescription.setText(description);

        ImageLoaders.getDiskCache(getActivity()).load(iconUrl).into(badgeImage);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Any exception here, such as a null dialog or window, is printed rather than thrown.
        try {
            Window window = getDialog().getWindow();
            int screenWidth = getResources().getDisplayMetrics().widthPixels;
            int screenHeight = getResources().getDisplayMetrics().heightPixels;
            // Example: a 1080 x 1920 pixel display gives an 864 x 1536 window; the int cast
            // truncates any fraction.
            int width = (int) ((double) screenWidth * 0.8D);
            int height = (int) ((double) screenHeight * 0.8D);
            try {
                window.setLayout(width, height);
                window.setGravity(Gravity.CENTER);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        int width = (int) ((double) screenWidth * 0.8D);
        int height = (int) ((double) screenHeight * 0.8D);
        window.setLayout(width, height);
        window.setGravity(Gravity.CENTER);
    }

}
