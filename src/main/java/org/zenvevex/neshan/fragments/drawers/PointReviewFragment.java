/*
 * Shows one reported problem with a point, built from the fragment arguments "pointID", "status",
 * "description" and "imageURL". The point's detail text comes from MapIcons.loadPointsByServer,
 * and the status ordinal maps to a string through getStatusText. The detail, description and image
 * views are shown only when their values are present. Any exception stops the remaining setup, but
 * the view is still returned.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.zenvevex.neshan.model2.PointError;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.tools.net.ImageLoaders;
import org.zenvevex.neshan.util.FontManager;

public class PointReviewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_point_review, container, false);
        ViewGroup viewGroup = (ViewGroup) view.findViewById(R.id.content);
        FontManager.applyFontToViews(getActivity(), viewGroup);
        try {
            // Bundle.getInt returns 0 for a missing key. If the arguments bundle itself is null,
            // the call throws and the catch skips the rest of the setup.
            int pointID = getArguments().getInt("pointID");
            PoiItem item = MapIcons.loadPointsByServer(getContext(), pointID);
            if (item != null && item.getDetail() != null && item.getDetail().trim().length() > 0) {
                TextView tvDetail = ((TextView) view.findViewById(R.id.tvDetail));
                // Index 2 of getCompoundDrawables() is the right-hand drawable, which is tinted
                // deep gray.
                tvDetail.getCompoundDrawables()[2].setColorFilter(getActivity().getResources().getColor(R.color.deep_gray),
                        PorterDuff.Mode.SRC_ATOP);
                tvDetail.setText(item.getDetail());
                tvDetail.setVisibility(View.VISIBLE);
            }
            // status is an ordinal into PointErrorType.values(); for example, 1 selects the second
            // constant. A value outside that range throws, and the catch leaves the description
            // and image unset.
            int status = getArguments().getInt("status");
            ((TextView) view.findViewById(R.id.tvStatus)).setText(
                    getStatusText(PointError.PointErrorType.values()[status]));
            String description = getArguments().getString("description");
            if (description != null && description.trim().length() > 0) {
                TextView tvDescription = (TextView) view.findViewById(R.id.tvDescription);
                tvDescription.setText(description);
                tvDescription.setVisibility(View.VISIBLE);
            }
            String imageURL = getArguments().getString("imageURL");
            if (imageURL != null && imageURL.length() > 0) {
                ImageView imageView = (ImageView) view.findViewById(R.id.ivImage);
                imageView.setVisibility(View.VISIBLE);
                // The image view is made visible before the load starts, so its space is reserved
                // while the image arrives.
                ImageLoaders.getMemoryCache(getContext()).load(imageURL).into(imageView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return view;
    }

    /**
     * Any constant without a case here yields an empty status text.
     */
    private String getStatusText(PointError.PointErrorType pointErrorType) {
        switch (pointErrorType) {
            case PermanentClose:
                return getActivity().getResources().getString(R.string.map_point_error_permanent_close);
            case Duplicate:
                return getActivity().getResources().getString(R.string.map_point_error_duplicate);
            case IncorrectInformation:
                return getActivity().getResources().getString(R.string.map_point_error_incorrect_information);
            case NotExist:
                return getActivity().getResources().getString(R.string.map_point_error_does_not_exist);
            case Transferred:
                return getActivity().getResources().getString(R.string.map_point_error_transferred);
        }
        return "";
    }

}
