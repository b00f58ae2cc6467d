package org.zenvevex.neshan.util;

import android.app.Activity;
import android.content.res.TypedArray;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.tools.OlcCodec;
import org.talsario.core.MapPos;

/**
 * Shares a place as its title and a short link that GeoParser reads back: the link domain, "MAP"
 * for a bare location, the 7 link characters of OlcCodec, and the 1-based index of the matching
 * entry of olc_prefixes.
 */
public class ShareHelper {

    public static void share(Activity activity, MapPos pos, PoiItem poi, String title, boolean locationOnly) {
        AppHelper.shareText(activity, buildText(activity, pos, poi, title, locationOnly));
    }

    public static void shareToTelegram(Activity activity, MapPos pos, PoiItem poi, String title, boolean locationOnly) {
        AppHelper.shareToTelegram(activity, buildText(activity, pos, poi, title, locationOnly));
    }

    private static String buildText(Activity activity, MapPos pos, PoiItem poi, String title, boolean locationOnly) {
        if (poi != null && poi.getPosition() != null)
            pos = poi.getPosition();
        if (!StringUtils.isNotEmpty(title) && poi != null)
            title = poi.getTitle();
        String link = buildLink(activity, pos, locationOnly);
        return StringUtils.isNotEmpty(title) ? title + "\n" + link : link;
    }

    /**
     * pos is in map coordinates. Without a matching prefix the link falls back to a geo: URI.
     */
    static String buildLink(Activity activity, MapPos pos, boolean locationOnly) {
        MapPos wgs = MapView.projection.toWgs84(pos);
        TypedArray prefixes = activity.getResources().obtainTypedArray(R.array.olc_prefixes);
        try {
            for (int i = 0; i < prefixes.length() && i < 9; i++) {
                String prefix = prefixes.getString(i);
                if (!StringUtils.isNotEmpty(prefix))
                    continue;
                String code;
                try {
                    code = OlcCodec.codeAfterPrefix(wgs.getY(), wgs.getX(), prefix.length());
                } catch (IllegalArgumentException e) {
                    continue;
                }
                if (!code.startsWith(prefix.toUpperCase()))
                    continue;
                return "https://" + activity.getString(R.string.telegram_link_domain) + "/"
                        + (locationOnly ? "MAP" : "")
                        + OlcCodec.encodeSuffix(code.substring(prefix.length())) + (i + 1);
            }
        } finally {
            prefixes.recycle();
        }
        return "geo:" + wgs.getY() + "," + wgs.getX();
    }
}
