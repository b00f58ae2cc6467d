/*
 * Turns routing server JSON into RouteDetails objects, with one static builder per travel mode.
 * Each builder collects a list of alternative routes, each a list of RouteSegment instances, and
 * stores it with setRouteInstructions. Transit and taxi results are arrays of step arrays. Car and
 * bicycle results are objects with a status "s" and a route array "r"; they also fill per-route
 * summary and distance arrays, and they flag a failed route instead of throwing. Depending on a
 * saved preference, the taxi builder may pass its payload to the car builder.
 */
package org.zenvevex.neshan.routing.instruction;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.routing.cache.RouteDetails;
import org.zenvevex.neshan.util.StringUtils;

public class RouteFactory {
    /**
     * Each element of result is one alternative route, given as an array of step objects. The last
     * object of each inner array is not turned into a section: an inner array of 4 objects yields
     * sections for indices 0 to 2, and an empty one yields none.
     */
    public static RouteDetails createHybridRoute(Context context, JSONArray result) throws JSONException {
        RouteDetails route = new RouteDetails(RouteDetails.TravelMode.Hybrid);
        List<List<RouteSegment>> routeInstructions = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            List<RouteSegment> routeSegments = new ArrayList<>();
            for (int j = 0; j < result.getJSONArray(i).length() - 1; j++) {
                routeSegments.add(new TransitRouteSection(context, result.getJSONArray(i).getJSONObject(j)));
            }

            routeInstructions.add(routeSegments);
        }

        route.setRouteInstructions(routeInstructions);
        return route;
    }

    /**
     * Parses exactly as createHybridRoute does; only the Bus travel mode on the result differs.
     */
    public static RouteDetails createBusRoute(Context context, JSONArray result) throws JSONException {
        RouteDetails route = new RouteDetails(RouteDetails.TravelMode.Bus);
        List<List<RouteSegment>> routeInstructions = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            List<RouteSegment> routeSegments = new ArrayList<>();
            for (int j = 0; j < result.getJSONArray(i).length() - 1; j++) {
                routeSegments.add(new TransitRouteSection(context, result.getJSONArray(i).getJSONObject(j)));
            }

            routeInstructions.add(routeSegments);
        }
        route.setRouteInstructions(routeInstructions);
        return route;
    }

    /**
     * Returns null when "s" is anything other than "Ok"; a missing "s" or "r" throws
     * JSONException. Only the first leg of each route is read, and its "ds", "s" and "du" strings
     * arrive Base64-encoded.
     */
    public static RouteDetails createCarRoute(Context context, JSONObject resultObject) throws JSONException {
        List<List<RouteSegment>> routeList = new ArrayList<>();
        RouteDetails routeDetails = new RouteDetails(RouteDetails.TravelMode.Car);
        if (resultObject.getString("s").equals("Ok")) {
            JSONArray result = resultObject.getJSONArray("r");
            String[] summaries = new String[result.length()];
            String[] distances = new String[result.length()];

            for (int j = 0; j < result.length(); j++) {
                // Failures are caught per route. The route's segment list is not added,
                // setError(true) is set and the loop moves on, so routeList can end up shorter
                // than summaries.
                try {
                    List<RouteSegment> routeSegmentList = new ArrayList<>();
                    distances[j] = new String(Base64.decode(result.getJSONObject(j).getJSONArray("lg").getJSONObject(0).getString("ds"), 0));
                    summaries[j] = new String(Base64.decode(result.getJSONObject(j).getJSONArray("lg").getJSONObject(0).getString("s"), 0));
                    // Duration stays 0 when the leg has no "du". Otherwise the decoded text must
                    // be a plain integer, or parseInt throws and the route counts as failed.
                    int duration = 0;
                    if (result.getJSONObject(j).getJSONArray("lg").getJSONObject(0).has("du")) {
                        duration = Integer.parseInt(new String(Base64.decode(result.getJSONObject(j).getJSONArray("lg").getJSONObject(0).getString("du"), 0)));
                    }
                    JSONArray steps = result.getJSONObject(j).getJSONArray("lg").getJSONObject(0).getJSONArray("st");
                    for (int i = 0; i < steps.length(); i++) {
                        CarInstruction carInstruction = new CarInstruction(context, steps.getJSONObject(i));

                        // Only a route's first instruction carries route-wide data: total
                        // duration, total distance and the polyline geometry. These are read
                        // unencoded from the route object, not from the leg.
                        if (i == 0 && result.getJSONObject(j).has("du"))
                            carInstruction.setTotalDuration(result.getJSONObject(j).getString("du"));

                        if (i == 0 && result.getJSONObject(j).has("ds"))
                            carInstruction.setTotalDistance(result.getJSONObject(j).getString("ds"));

                        if (i == 0 && result.getJSONObject(j).has("geo"))
                            carInstruction.decodePolyline(result.getJSONObject(j).getString("geo"));
                        routeSegmentList.add(carInstruction);
                    }
                    routeList.add(routeSegmentList);
                    // These setters run after each route that parses. The arrays are the same
                    // objects every time, but duration is overwritten, so the value kept is the
                    // last parsed route's.
                    routeDetails.setSummaries(summaries);
                    routeDetails.setDistances(distances);
                    routeDetails.setRouteInstructions(routeList);
                    routeDetails.setDuration(duration);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    routeDetails.setError(true);
                }
            }

            // Optional price table: "p" holds one array per route of two-string pairs, both
            // Base64-encoded. For example, [[[a,b],[c,d]]] becomes one list holding two
            // two-element String arrays.
            if (resultObject.has("p")) {
                JSONArray priceLabels = resultObject.getJSONArray("p");
                List<List<String[]>> prices = new ArrayList<>();
                for (int i = 0; i < priceLabels.length(); i++) {
                    List<String[]> priceLabel = new ArrayList<>();
                    JSONArray priceJson = priceLabels.getJSONArray(i);
                    for (int k = 0; k < priceJson.length(); k++) {
                        priceLabel.add(new String[]{
                                new String(Base64.decode(priceJson.getJSONArray(k).getString(0), 0)),
                                new String(Base64.decode(priceJson.getJSONArray(k).getString(1), 0))
                        });
                    }
                    prices.add(priceLabel);
                }
                routeDetails.setPrices(prices);
            }

            if (resultObject.has("n")) {
                routeDetails.setNavigator(resultObject.getBoolean("n"));
            }
            return routeDetails;
        } else {
            return null;
        }
    }

    /**
     * If the ROUTING preference for the first taxi option is on, delegates to createCarRoute with
     * "data" as an object. Otherwise "data" must be an array of step arrays, and each step becomes
     * a TaxiRouteSection.
     */
    public static RouteDetails createTaxiRoute(Context context, JSONObject resultObject) throws JSONException {
        TypedArray titles = context.getResources().obtainTypedArray(R.array.taxi_options_texts);
        TypedArray defaults = context.getResources().obtainTypedArray(R.array.taxi_options_defaults);
        if (titles.length() > 0 && defaults.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("ROUTING", Context.MODE_PRIVATE);
            // The preference key is derived from the option's title text, and the resource default
            // applies when the key was never saved.
            if (settings.getBoolean(StringUtils.toPreferenceKey(titles.getString(0)),
                    defaults.getBoolean(0, false))) {
                // Both TypedArrays are recycled here because the early return skips the recycle
                // calls below.
                titles.recycle();
                defaults.recycle();
                return RouteFactory.createCarRoute(context, resultObject.getJSONObject("data"));
            }
        }
        titles.recycle();
        defaults.recycle();

        RouteDetails route = new RouteDetails(RouteDetails.TravelMode.Taxi);
        JSONArray result = resultObject.getJSONArray("data");
        List<List<RouteSegment>> routeInstructions = new ArrayList<>();
        for (int i = 0; i < result.length(); i++) {
            List<RouteSegment> routeSegments = new ArrayList<>();
            // Unlike the hybrid and bus builders, this loop parses every object of each inner
            // array, including the last.
            for (int j = 0; j < result.getJSONArray(i).length(); j++) {
                routeSegments.add(new TaxiRouteSection(context, result.getJSONArray(i).getJSONObject(j)));
            }

            routeInstructions.add(routeSegments);
        }
        route.setRouteInstructions(routeInstructions);
        return route;
    }

    /**
     * Uses the same status and route layout as createCarRoute, but leg strings are taken as-is
     * without Base64 decoding. No duration or prices are read, and each step becomes a
     * ColoredRouteSection.
     */
    public static RouteDetails createBicycleRoute(Context context, JSONObject resultObject) throws JSONException {
        List<List<RouteSegment>> routeList = new ArrayList<>();
        RouteDetails routeDetails = new RouteDetails(RouteDetails.TravelMode.Bicycle);
        if (resultObject.getString("s").equals("Ok")) {
            JSONArray result = resultObject.getJSONArray("r");
            String[] summaries = new String[result.length()];
            String[] distances = new String[result.length()];

            for (int j = 0; j < result.length(); j++) {
                try {
                    List<RouteSegment> routeSegmentList = new ArrayList<>();
                    distances[j] = result.getJSONObject(j).getJSONArray("lg").getJSONObject(0).getString("ds");
                    summaries[j] = result.getJSONObject(j).getJSONArray("lg").getJSONObject(0).getString("s");
                    JSONArray steps = result.getJSONObject(j).getJSONArray("lg").getJSONObject(0).getJSONArray("st");
                    for (int i = 0; i < steps.length(); i++) {
                        routeSegmentList.add(new ColoredRouteSection(context, steps.getJSONObject(i)));
                    }
                    routeList.add(routeSegmentList);
                    routeDetails.setSummaries(summaries);
                    routeDetails.setDistances(distances);
                    routeDetails.setRouteInstructions(routeList);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    routeDetails.setError(true);
                }
            }
            // Returned even if some routes failed; the error flag then marks that at least one
            // route could not be parsed.
            return routeDetails;
        } else {
            return null;
        }
    }
}
