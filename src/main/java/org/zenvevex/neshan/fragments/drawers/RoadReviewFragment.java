/*
 * Shows a read-only summary of a road error report, built entirely from the fragment's argument
 * bundle. onCreateView reads every flag, enum ordinal and string first, then only turns detail
 * lines visible and fills their text. A line whose flag is off, or whose enum is None, is left as
 * the layout defines it. The road type text from the bundle is reused in several direction and
 * limit messages.
 */
package org.zenvevex.neshan.fragments.drawers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.base.Strings;

import org.zenvevex.neshan.model2.RoadError.DirectionErrorType;
import org.zenvevex.neshan.model2.RoadError.LimitAccessErrorType;
import org.zenvevex.neshan.handler.RoadTypeHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.util.FontManager;

public class RoadReviewFragment extends Fragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_road_review, container, false);

        FontManager.applyFontToViews(getActivity(), (ViewGroup) v.findViewById(R.id.content));

        // getArguments() must not be null; a missing boolean key reads as false and a missing
        // string key as null.
        boolean nameError = getArguments().getBoolean("name");
        String newName = getArguments().getString("newName");
        boolean shapeError = getArguments().getBoolean("shapeError");
        // The int is an enum ordinal: a missing key reads 0 and gives the first constant, and a
        // value outside the constant range throws ArrayIndexOutOfBoundsException, so the sender
        // must use the same enum order.
        DirectionErrorType directionError = DirectionErrorType.values()[getArguments().getInt("directionError")];
        boolean roadPublic = getArguments().getBoolean("roadPublic");
        boolean close = getArguments().getBoolean("closed");
        LimitAccessErrorType limitAccess = LimitAccessErrorType.values()[getArguments().getInt("limitAccessError")];
        boolean u_turn = getArguments().getBoolean("uturn");
        String description = getArguments().getString("description");

        // The converted "highway" value is formatted into the Oneway message and into all four
        // limit messages below.
        String typeError = RoadTypeHelper.toPersianRoadType(getArguments().getString("highway"));

        TextView tvName = (TextView) v.findViewById(R.id.tvName);
        TextView tvShape = (TextView) v.findViewById(R.id.tvShape);
        TextView tvDirection = (TextView) v.findViewById(R.id.tvDirection);
        TextView tvPublic = (TextView) v.findViewById(R.id.tvPublic);
        TextView tvClose = (TextView) v.findViewById(R.id.tvClose);
        TextView tvLimit = (TextView) v.findViewById(R.id.tvLimit);
        TextView tvUturn = (TextView) v.findViewById(R.id.tvUturn);
        TextView tvDescriptionTitle = (TextView) v.findViewById(R.id.tvDescriptionTitle);
        TextView tvDescription = (TextView) v.findViewById(R.id.tvDescription);

        if (nameError) {
            tvName.setVisibility(View.VISIBLE);
            // newName is formatted into the resource string; a null newName appears as the text
            // "null".
            tvName.setText(getString(R.string.review_road_error_new_name, newName));
        }

        if (shapeError) {
            tvShape.setVisibility(View.VISIBLE);
        }

        // The switch chooses the message text; a constant it does not list leaves the line visible
        // with the layout's own text.
        if (directionError != DirectionErrorType.None) {
            tvDirection.setVisibility(View.VISIBLE);
            switch (directionError) {
                case Oneway:
                    // Only the Oneway message takes the road type; WrongOneway and Twoway use
                    // fixed resources.
                    tvDirection.setText(getString(R.string.report_road_error_direction_oneway, typeError));
                    break;
                case WrongOneway:
                    tvDirection.setText(R.string.report_road_error_direction);
                    break;
                case Twoway:
                    tvDirection.setText(R.string.report_road_error_two_way_direction);
                    break;
            }
        }
        // Each listed limit type formats the road type into its own message; Etc uses the report_
        // string rather than a review_ one.
        if (limitAccess != LimitAccessErrorType.None) {
            tvLimit.setVisibility(View.VISIBLE);
            switch (limitAccess) {
                case Asphalt:
                    tvLimit.setText(getString(R.string.review_road_error_limit_for_asphalt, typeError));
                    break;
                case Excavation:
                    tvLimit.setText(getString(R.string.review_road_error_limit_for_excavation, typeError));
                    break;
                case UnderConstruction:
                    tvLimit.setText(getString(R.string.review_road_error_limit_for_under_construction, typeError));
                    break;
                case Etc:
                    tvLimit.setText(getString(R.string.report_road_error_limit, typeError));
                    break;
            }
        }
        if (roadPublic) tvPublic.setVisibility(View.VISIBLE);
        if (close) tvClose.setVisibility(View.VISIBLE);
        // null and "" count the same, so the title and the body appear together only when there is
        // text.
        if (!Strings.isNullOrEmpty(description)) {
            tvDescriptionTitle.setVisibility(View.VISIBLE);
            tvDescription.setVisibility(View.VISIBLE);
            tvDescription.setText(description);
        }
        if (u_turn) tvUturn.setVisibility(View.VISIBLE);

        return v;
    }
}
