/*
 * Shows a bottom sheet of crowd-report items arranged in rows, taken from the
 * CROWD_REPORT_OBJECTS_BUNDLE_TAG argument list or, when that is absent, from a raw JSON resource.
 * Clicking a LINK item replaces this sheet with a new one that lists the item's children under its
 * title. Clicking a REPORT item queues a crowd report job with the position, speed and heading
 * taken from sendDataBundle, calls executeAll, asks the navigator fragment to show its message,
 * and dismisses. The static pendingTitle and sendDataBundle carry the title and the position data
 * from one sheet instance to the next, because child sheets receive only their item list as
 * arguments.
 */
package org.zenvevex.neshan.fragments.bottomSheetDialogFragment;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.StringUtils;
import org.zenvevex.neshan.core.NeshanBottomSheetDialogFragment;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.fragments.FloatFragment.FloatNavigatorFragment;
import org.zenvevex.neshan.model.gson.CrowdReportObject;
import org.talsario.core.MapPos;

public class CrowdReportBottomSheetDialogFragment extends NeshanBottomSheetDialogFragment {

    /**
     * Title for the next sheet to build its content view; a link click or a configuration change
     * sets it, and createContentView clears it after reading.
     */
    private static String pendingTitle;
    /**
     * Shared by every sheet in a chain; an instance replaces it only when its own arguments
     * contain SEND_DATA_BUNDLE_TAG.
     */
    public static Bundle sendDataBundle;
    /**
     * Report inputs copied from sendDataBundle by readPositionArgs; any value whose key is missing
     * keeps its earlier value, which is 0 in a new instance.
     */
    private double gpsX, gpsY;
    private double snappedX, snappedY;
    private int speed;
    private LinearLayout itemsContainer;
    private TextView titleView;
    private float degree;

    /**
     * Uses itemsContainer, which createContentView assigns, so createContentView must run before
     * this method.
     */
    @Override
    protected void initViews() {

        final Bundle bundle = getArguments();

        if (bundle != null && bundle.get("SEND_DATA_BUNDLE_TAG") != null)
            sendDataBundle = (Bundle) bundle.get("SEND_DATA_BUNDLE_TAG");

        readPositionArgs();

        List<CrowdReportObject> views;

        if (bundle != null && (ArrayList) bundle.getParcelableArrayList("CROWD_REPORT_OBJECTS_BUNDLE_TAG") != null) {
            views = bundle.getParcelableArrayList("CROWD_REPORT_OBJECTS_BUNDLE_TAG");
        } else {
            // Fallback for the root sheet: loads the default item list from a raw JSON resource.
            String str = StringUtils.readRawResource(getContext(), R.raw.navigator_cs_item);
            views = CrowdReportObject.parsJsonArray(str);
        }

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        // The first row is added even when the list is null or empty, which leaves one empty row.
        itemsContainer.addView(linearLayout);

        int currentOrientation = getResources().getConfiguration().orientation;
        // In portrait, many items are spread over several rows
        if (views != null && views.size() > 3 && currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            for (int i = 0; i < views.size(); i++) {
                // Starts a new row at every third item; for example, seven items in portrait give
                // rows holding items 0-2, 3-5 and 6.
                if (i > 0 && i % 3 == 0) {
                    linearLayout = new LinearLayout(getContext());
                    linearLayout.setOrientation(LinearLayout.HORIZONTAL);

                    itemsContainer.addView(linearLayout);
                }
                addItem(views.get(i), linearLayout);
            }
        } else if (views != null) {
            for (CrowdReportObject object : views) {
                addItem(object, linearLayout);
            }
        }
    }

    /**
     * Only the LINK and REPORT types produce a view; any other type adds nothing.
     */
    private void addItem(CrowdReportObject object, LinearLayout container) {
        switch (object.type) {
            case LINK:
                addLinkItem(object, container);
                break;

            case REPORT:
                addReportItem(object, container);
                break;
        }
    }

    private void addLinkItem(final CrowdReportObject object, LinearLayout container) {
		View item = inflateItem(object, container);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				CrowdReportBottomSheetDialogFragment fragment = new CrowdReportBottomSheetDialogFragment();

                // Clicking a link with no children leaves this sheet open and shows no new one.
                if (object.child == null || object.child.size() <= 0)
                    return;

                Bundle bundle = new Bundle();
                bundle.putParcelableArrayList("CROWD_REPORT_OBJECTS_BUNDLE_TAG", (ArrayList<? extends Parcelable>) object.child);

                fragment.setArguments(bundle);

                // Dismisses this sheet before showing the child so that only one sheet is open;
                // pendingTitle is set after show() is called and is read by the new sheet in
                // createContentView.
                dismiss();
                fragment.show(getFragmentManager(), "bottom_sheet_dialog_fragment_crowd_report");
                pendingTitle = object.title;
            }
        });
    }

    private void addReportItem(final CrowdReportObject object, LinearLayout container) {
        View item = inflateItem(object, container);

        item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MapPos snapped = new MapPos(snappedX, snappedY);
                MapPos gps = new MapPos(gpsX, gpsY);

                JobManager jobManager = JobManager.getInstance(getContext());

                // The report is stamped with the click time in epoch milliseconds.
                jobManager.crowdReportJob(object.key, snapped, gps,
                        speed, degree, System.currentTimeMillis());

                jobManager.executeAll();

                // Finds the running navigator by its "navigator" tag in order to confirm the
                // report; this relies on that fragment being present.
                FloatNavigatorFragment fragment = (FloatNavigatorFragment) getActivity()
                        .getSupportFragmentManager().findFragmentByTag("navigator");

                fragment.showCrowdReportMessage();

                dismiss();
            }
        });
    }

    @Override
    protected void initListeners() {

    }

    @Override
    protected void configureDialog(Dialog dialog) {

    }

    @Override
    protected View createContentView() {

        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.bottom_sheet_dialog_fragment_base, null, false);

        itemsContainer = (LinearLayout) view;
        titleView = (TextView) view.findViewById(R.id.tvBottomSheetDialogFragmentTitle);

        // A null pendingTitle means the sheet gets the default title; a non-null one is used here
        // and then cleared so that later sheets fall back to the default.
        if (pendingTitle == null)
            titleView.setText("ارسال گزارش");
        else {
            titleView.setText(pendingTitle);
            pendingTitle = null;
        }

        return view;
    }

    private View inflateItem(CrowdReportObject object, LinearLayout container) {
        LinearLayout view = (LinearLayout) LayoutInflater.from(getContext())
                .inflate(R.layout.bottom_sheet_dialog_fragment_item, container, false);

        ImageView iv = (ImageView) view.findViewById(R.id.bottomSheetItemIcon);
        TextView tv = (TextView) view.findViewById(R.id.bottomSheetItemText);

        // Resolves the icon by its resource name at run time; a name with no matching drawable
        // gives id 0.
        iv.setImageResource(getResources().getIdentifier(
                object.icon, "drawable", getActivity().getPackageName()));

        tv.setText(object.itemTitle);

        FontManager.applyFontToViews(getActivity(), view);

        // Each item adds itself to the given row and is then returned so the caller can attach a
        // click listener.
        container.addView(view);

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Saves the current title before dismissing and re-showing this same instance, so the
        // rebuilt sheet keeps its title and lays out its rows for the new orientation.
        pendingTitle = titleView.getText().toString();
        dismiss();
        show(getFragmentManager(), "bottom_sheet_dialog_fragment_crowd_report");
    }

    /**
     * Copies each value only when its key is present, so a partial sendDataBundle updates only the
     * fields it contains.
     */
    private void readPositionArgs() {
        if (sendDataBundle == null)
            return;

        if (sendDataBundle.get("GPS_MAP_POS_X") != null &&
                sendDataBundle.get("GPS_MAP_POS_Y") != null) {
            gpsX = sendDataBundle.getDouble("GPS_MAP_POS_X");
            gpsY = sendDataBundle.getDouble("GPS_MAP_POS_Y");
        }

        if (sendDataBundle.get("SNAPPED_MAP_POS_X") != null &&
                sendDataBundle.get("SNAPPED_MAP_POS_Y") != null) {
            snappedX = sendDataBundle.getDouble("SNAPPED_MAP_POS_X");
            snappedY = sendDataBundle.getDouble("SNAPPED_MAP_POS_Y");
        }

        if (sendDataBundle.get("SPEED") != null) {
            speed = sendDataBundle.getInt("SPEED");
        }

        if (sendDataBundle.get("DEGREE") != null) {
            degree = sendDataBundle.getFloat("DEGREE");
        }
    }
}
