/*
 * Fills a POI bottom sheet for points that carry live data, but only after the parent's
 * openMetroPrices succeeds. With a health_effect extra, it shows the status text and tints the map
 * icon with the colour from the extras. Otherwise it turns the empty_num count into a colour and a
 * capacity line.
 */
package org.zenvevex.neshan.fragments.BottomSheetFragment;

import android.graphics.Color;

import org.zenvevex.neshan.map.MapIcons;
import org.zenvevex.neshan.fragments.BottomSheetFragment.core.PoiBottomSheetFragment;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.util.BitmapUtils2;
import org.zenvevex.neshan.util.StringUtils;

public class OnlinePointDetailFragment extends PoiBottomSheetFragment {

    @Override
    protected boolean openMetroPrices() {

        if (!super.openMetroPrices()) {
            return false;
        }

        setH1(poiData.point.getTitle(), R.color.theme_color, R.color.white);

        if (StringUtils.isNotEmpty(poiData.extras.get("health_effect"))) {
            String status = poiData.extras.get("status");
            // Color.parseColor throws IllegalArgumentException if the colour extra is not a
            // parseable colour string.
            int statusColor = Color.parseColor(poiData.extras.get("color"));
            if ("-".equals(status)) {
                status = "اطلاعاتی در دسترس نیست.";
            }
            getIconView().setImageBitmap(BitmapUtils2.replaceColorFromResource(getContext(), MapIcons.getIcon(getActivity(), poiData.point.getIconName()), R.color.black, statusColor));
            setH2Text(status);

        } else {

            // -1 marks a missing count, and Integer.parseInt throws NumberFormatException on
            // non-numeric text.
            int empty = -1;
            if (StringUtils.isNotEmpty(poiData.extras.get("empty_num"))) {
                empty = Integer.parseInt(poiData.extras.get("empty_num"));
            }
            // Traced: 60 gives capacity_color_02, 30 gives 03, 0 to 20 gives 04, and only the
            // missing -1 keeps 01.
            int color = R.color.capacity_color_01;
            if (empty > 50) {
                color = R.color.capacity_color_02;
            } else if (empty > 20) {
                color = R.color.capacity_color_03;
            } else if (empty >= 0) {
                color = R.color.capacity_color_04;
            }
            String capacity = "ظرفیت تکمیل";
            // 0 keeps the full-capacity text while coloured 04, 15 shows the count, and -1 shows
            // the no-data text.
            if (empty > 0) {
                capacity = "ظرفیت خالی: " + empty;
            } else if (empty < 0) {
                capacity = "اطلاعاتی در دسترس نیست.";
            }
            getIconView().setImageBitmap(BitmapUtils2.replaceColorsFromResources(getContext(), MapIcons.getIcon(getActivity(), poiData.point.getIconName()), R.color.black, color));
            setH2(capacity, color, R.color.white);
        }

        addPeek(8);
        reloadPeekSize();
        return true;
    }


}
