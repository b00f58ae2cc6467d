/*
 * Builds the argument Bundles handed to other fragments: search options, a chosen place, a titled
 * marker, a route request, and a saved or earlier route. Each method fills a new Bundle under
 * fixed string keys, and the receiving fragment must read them back under the same names.
 * Coordinates are stored as separate x and y doubles rather than as a MapPos. routeBundle picks
 * the origin and destination from the positions it is given, and can fall back to the user's
 * location.
 */
package org.zenvevex.neshan.fragments.FloatFragment.helper;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.util.StringUtils;
import org.zenvevex.neshan.karaj.R;
import org.talsario.core.MapPos;

public class FragmentArgs {
    /**
     * Turns on the search bar, history and additional options, and turns off every other option,
     * including the speech command.
     */
    public static Bundle defaultSearchBundle() {
        return searchOptionsBundle(true,
                false,
                false,
                false,
                false,
                true,
                true,
                false);
    }

    /**
     * Uses the same options as defaultSearchBundle, except that the speech command flag comes from
     * afterLaunch.
     */
    public static Bundle speechSearchBundle(boolean afterLaunch) {
        return searchOptionsBundle(true,
                false,
                false,
                false,
                false,
                true,
                true,
                afterLaunch);
    }

    /**
     * All eight arguments are booleans, so a swapped pair still compiles; positional calls must
     * follow the parameter order exactly, and each flag is stored under its parameter's name.
     */
    public static Bundle searchOptionsBundle(boolean
                                                     showSearchBar, boolean
                                                     showChooseOnMap
            , boolean showMyLocation
            , boolean
                                                     showStoreRoute,
                                             boolean loadPersonalPoint
            , boolean loadHistory
            , boolean showAdditionalOption
            , boolean
                                                     openSpeechCommand) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("showSearchBar", showSearchBar);
        bundle.putBoolean("showChooseOnMap", showChooseOnMap);
        bundle.putBoolean("showMyLocation", showMyLocation);
        bundle.putBoolean("showStoreRoute", showStoreRoute);
        bundle.putBoolean("loadPersonalPoint", loadPersonalPoint);
        bundle.putBoolean("loadHistory", loadHistory);
        bundle.putBoolean("showAdditionalOption", showAdditionalOption);
        bundle.putBoolean("openSpeechCommand", openSpeechCommand);

        return bundle;
    }

    /**
     * The coordinates and the address are written only when present, so readers must check for x,
     * y and key; the flag is always stored as publicTransport.
     */
    public static Bundle placeBundle(MapPos pos, String address, boolean flag) {
        Bundle bundle = new Bundle();

        if (pos != null) {
            bundle.putDouble("x", pos.getX());
            bundle.putDouble("y", pos.getY());
        }

        if (StringUtils.isNotEmpty(address))
            bundle.putString("key", address);

        bundle.putBoolean("publicTransport",flag);

        return bundle;
    }

    public static Bundle titledMarkerBundle(String title, int marker) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putInt("marker", marker);
        return bundle;
    }

    /**
     * Always writes TO, TO_X, TO_Y, FROM, FROM_X, FROM_Y and AUTO_NAVIGATE, and an endpoint with
     * no position becomes a null title at 0, 0. For example, if only toPos is given, routing from
     * my location is enabled and myLocation is set, FROM becomes the localized your_location
     * string at myLocation's coordinates.
     */
    public static Bundle routeBundle(Context context, MapPos myLocation,
                                     MapPos fromPos, String fromTitle, MapPos toPos, String toTitle,
                                     boolean autoNavigate) {

        Bundle bundle = new Bundle();
        if (fromPos != null && toPos != null) {
            bundle.putString("TO", toTitle);
            bundle.putDouble("TO_X", toPos.getX());
            bundle.putDouble("TO_Y", toPos.getY());

            bundle.putString("FROM", fromTitle);
            bundle.putDouble("FROM_X", fromPos.getX());
            bundle.putDouble("FROM_Y", fromPos.getY());

        } else if (fromPos != null) {
            bundle.putString("TO", null);
            bundle.putDouble("TO_X", 0);
            bundle.putDouble("TO_Y", 0);

            bundle.putString("FROM", fromTitle);
            bundle.putDouble("FROM_X", fromPos.getX());
            bundle.putDouble("FROM_Y", fromPos.getY());

        } else if (toPos != null) {
            bundle.putString("TO", toTitle);
            bundle.putDouble("TO_X", toPos.getX());
            bundle.putDouble("TO_Y", toPos.getY());

            // The user's location fills the origin only when the setting allows it and a location
            // is available; otherwise the origin stays empty.
            if (SettingsActivity.isRoutingFromMyLocation(context)
                    && myLocation != null) {

                bundle.putString("FROM", context.getString(R.string.your_location));
                bundle.putDouble("FROM_X", myLocation.getX());
                bundle.putDouble("FROM_Y", myLocation.getY());

            } else {
                bundle.putString("FROM", null);
                bundle.putDouble("FROM_X", 0);
                bundle.putDouble("FROM_Y", 0);
            }

        } else {
            bundle.putString("TO", null);
            bundle.putDouble("TO_X", 0);
            bundle.putDouble("TO_Y", 0);
            if (myLocation != null) {
                bundle.putString("FROM", context.getString(R.string.your_location));
                bundle.putDouble("FROM_X", myLocation.getX());
                bundle.putDouble("FROM_Y", myLocation.getY());
            }else {
                bundle.putString("FROM", null);
                bundle.putDouble("FROM_X", 0);
                bundle.putDouble("FROM_Y", 0);
            }
        }

        bundle.putBoolean("AUTO_NAVIGATE", autoNavigate);
        return bundle;
    }

    /**
     * Unlike routeBundle, this reads toPos unconditionally, so it must not be null; a missing
     * origin becomes 0, 0, and empty strings rather than null stand for a missing title or route.
     * LOAD_OLD false tells it apart from oldRouteBundle.
     */
    public static Bundle savedRouteBundle(MapPos fromPos, String fromHint, MapPos toPos, String toHint, JSONObject json, int selectedId) {
        Bundle bundle = new Bundle();

        bundle.putBoolean("LOAD_OLD", false);

        if (fromPos != null) {
            bundle.putDouble("FROM_X", fromPos.getX());
            bundle.putDouble("FROM_Y", fromPos.getY());
        } else {
            bundle.putDouble("FROM_X", 0);
            bundle.putDouble("FROM_Y", 0);
        }

        bundle.putDouble("TO_X", toPos.getX());
        bundle.putDouble("TO_Y", toPos.getY());

        // The generic "selected point" label is not kept as a title
        if (StringUtils.isNotEmpty(fromHint) && !fromHint.equals("نقطه انتخاب شده"))
            bundle.putString("FROM", fromHint);
        else
            bundle.putString("FROM", "");

        // Applies the same rule as above to the destination title.
        if (StringUtils.isNotEmpty(toHint) && !toHint.equals("نقطه انتخاب شده"))
            bundle.putString("TO", toHint);
        else
            bundle.putString("TO", "");

        // The route travels as its JSON text.
        if (json != null)
            bundle.putString("ROUTE", json.toString());
        else
            bundle.putString("ROUTE", "");

        bundle.putInt("INDEX", selectedId);

        return bundle;
    }

    /**
     * Holds only LOAD_OLD set to true, with no positions, titles or route.
     */
    public static Bundle oldRouteBundle() {
        Bundle bundle = new Bundle();

        bundle.putBoolean("LOAD_OLD", true);
        return bundle;
    }
}
