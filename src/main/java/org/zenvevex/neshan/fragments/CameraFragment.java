/*
 * Shows one camera image in a title-less dialog. The camera id and title come from the arguments,
 * and the image URL is built from the id. The image is loaded into a zoomable TouchImageView
 * through the low-memory cache loader, and a progress bar stays visible until the view holds a
 * drawable.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.net.ImageLoaders;
import org.zenvevex.neshan.widget.TouchImageView;

public class CameraFragment extends DialogFragment {
    private ProgressBar loadingBar;
    private TouchImageView photo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.camera_view, container, false);

        initViews(view);

        return view;
    }

    private void initViews(View view) {
        Typeface yekanLight = Typeface.createFromAsset(getContext().getAssets(), getResources().getString(R.string.font_path));

        // Missing arguments fall back to camera id 0 and an empty title.
        int cameraId = getArguments().getInt("cam_id", 0);
        String title = getArguments().getString("title", "");

        loadingBar = (ProgressBar) view.findViewById(com.onesignal.R.id.progressBar);
        loadingBar.setVisibility(View.VISIBLE);
        photo = (TouchImageView) view.findViewById(R.id.img);

        ImageLoaders.getLowMemoryCache(getContext())
                .load(buildImageUrl(cameraId))
                .into(photo);

        TextView txtTitle = (TextView) view.findViewById(com.onesignal.R.id.title);
        txtTitle.setText(title);
        txtTitle.setTypeface(yekanLight);

        // Hide the progress bar once the image has been loaded into the view
        photo.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A layout pass with no drawable yet leaves the bar showing. The listener is never
                // removed, so later layout passes only repeat the GONE call.
                if (photo.getDrawable() != null) {
                    loadingBar.setVisibility(View.GONE);
                }
            }
        });
    }

    private String buildImageUrl(int cameraId) {
        // Locale.US keeps %d in ASCII digits whatever the device locale; for example, cameraId 12
        // yields a query ending in id=12.
        return String.format(Locale.US, "%scontroller.php?module=NativeV6&method=getCameraImage&id=%d",
                "http://maps.example/", cameraId);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Requested before the dialog's content is set, so no title bar appears above the layout.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }
}
