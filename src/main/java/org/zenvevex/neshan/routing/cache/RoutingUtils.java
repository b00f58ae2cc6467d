/*
 * Builds the list of routing options for each travel mode from app resources, and turns a routing
 * JSON reply into a RouteDetails by passing the payload to a parser chosen by mode. RoadType pairs
 * road classes with a display label and a speed limit number. parseRouteResponse does not throw:
 * every failure ends in a null return, and error text from the reply is shown as a toast.
 */
package org.zenvevex.neshan.routing.cache;

import android.content.Context;
import android.content.res.TypedArray;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.routing.instruction.RouteFactory;
import org.zenvevex.neshan.routing.offline.route.RouteParser;

public class RoutingUtils {

    /**
     * These names must match the strings in the routing_types resource array exactly, because
     * getRoutingOptions looks them up with valueOf.
     */
    public enum RoutingType {
        ROUTING_TYPE_WALK,
        ROUTING_TYPE_BIKE,
        ROUTING_TYPE_CAR,
        ROUTING_TYPE_TAXI,
        ROUTING_TYPE_BUS,
        ROUTING_TYPE_HYBRID
    }

    /**
     * Each road class carries a display label and a speed limit number. Several classes share a
     * label while their limits differ; for example, primary has 70 and service has 50.
     */
    public static enum RoadType {
        motorway("آزادراه", 110),
        motorway_link("آزادراه", 60),
        trunk("بزرگراه", 80),
        trunk_link("بزرگراه", 50),
        primary("خیابان", 70),
        primary_link("خیابان", 50),
        secondary("خیابان", 50),
        secondary_link("خیابان", 50),
        tertiary("خیابان", 35),
        tertiary_link("خیابان", 20),
        unclassified("نامشخص", 50),
        residential("کوچه", 20),
        living_street("کوچه", 20),
        service("خیابان", 50);


        private final int speedLimit;
        private final String displayName;

        RoadType(String displayName, int speedLimit) {
            this.speedLimit = speedLimit;
            this.displayName = displayName;
        }

        public int getSpeedLimit(){
            return speedLimit;
        }

        public String getDisplayName(){
            return displayName;
        }
    }


    /**
     * Produces one RoutingOption per non-null entry of routing_types, in resource order, so a
     * repeated entry yields a repeated option. An entry that is not a RoutingType name makes
     * valueOf throw IllegalArgumentException, which is not caught here.
     */
    public static List<RoutingOption> getRoutingOptions(Context context){
        List<RoutingOption> items = new ArrayList<>();
        TypedArray routingTypes = context.getResources().obtainTypedArray(R.array.routing_types);
        for (int i = 0; i < routingTypes.length(); i++) {
            if (routingTypes.getString(i) == null){
                continue;
            }

            RoutingType routingType = RoutingType.valueOf(routingTypes.getString(i));
            switch (routingType){
                case ROUTING_TYPE_WALK:
                    items.add(new RoutingOption(R.drawable.ic_directions_walk_white_18dp, R.drawable.ic_directions_walk_white_24dp, R.color.routing_walk, R.string.walk, R.array.walk_options_texts, R.array.walk_options_defaults, routingType, R.bool.routing_walk_option_selection_mode_checked, false));
                    break;
                case ROUTING_TYPE_BIKE:
                    items.add(new RoutingOption(R.drawable.ic_directions_bike_white_18dp, R.drawable.ic_directions_bike_white_24dp, R.color.routing_bike, R.string.bike, R.array.bike_options_texts, R.array.bike_options_defaults, routingType, R.bool.routing_bike_option_selection_mode_checked, false));
                    break;
                case ROUTING_TYPE_CAR:
                    // Car, bus and hybrid pass true as the final argument; walk, bike and taxi
                    // pass false.
                    items.add(new RoutingOption(R.drawable.ic_directions_car_white_18dp, R.drawable.ic_directions_car_white_24dp, R.color.routing_car, R.string.car, R.array.car_options_texts, R.array.car_options_defaults, routingType, R.bool.routing_car_option_selection_mode_checked, true));
                    break;
                case ROUTING_TYPE_TAXI:
                    items.add(new RoutingOption(R.drawable.ic_directions_taxi_white_18dp, R.drawable.ic_directions_taxi_white_24dp, R.color.routing_taxi, R.string.taxi, R.array.taxi_options_texts, R.array.taxi_options_defaults, routingType, R.bool.routing_taxi_option_selection_mode_checked, false));
                    break;
                case ROUTING_TYPE_BUS:
                    items.add(new RoutingOption(R.drawable.ic_directions_bus_white_18dp, R.drawable.ic_directions_bus_white_24dp, R.color.routing_bus, R.string.bus, R.array.bus_options_texts, R.array.bus_options_defaults, routingType, R.bool.routing_bus_option_selection_mode_checked, true));
                    break;
                case ROUTING_TYPE_HYBRID:
                    items.add(new RoutingOption(R.drawable.ic_directions_hybrid_white_18dp, R.drawable.ic_directions_hybrid_white_24dp, R.color.routing_hybrid, R.string.hybrid, R.array.hybrid_options_texts, R.array.hybrid_options_defaults, routingType, R.bool.routing_hybrid_option_selection_mode_checked, true));
                    break;
            }
        }
        // Recycling returns the TypedArray's storage, so it must not be read after this call.
        routingTypes.recycle();
        return items;
    }

    /**
     * Expects a result shaped like {"res":{"error":0,"data":...}}. With error 0, the mode picks
     * the parser; otherwise the text of the first entry in res.message is shown as a short toast.
     * Returns null for a non-zero error, for walking (no case), for a null or error-flagged
     * RouteDetails, and for any exception such as a missing "res" key.
     */
    public static RouteDetails parseRouteResponse(Context context, JSONObject result, RoutingType routingType) {
        try {
            RouteDetails details;
            if (result.getJSONObject("res").getInt("error") == 0) {
                switch (routingType) {
                    case ROUTING_TYPE_CAR:
                        // A car reply flagged "offline": true goes to RouteParser with the whole
                        // res object; otherwise only res.data, read as an object, goes to
                        // RouteFactory.
                        if (result.getJSONObject("res").has("offline") && result.getJSONObject("res").getBoolean("offline")) {
                            details = new RouteParser().parse(context, result.getJSONObject("res"));
                        } else {
                            details = RouteFactory.createCarRoute(context, result.getJSONObject("res").getJSONObject("data"));
                        }
                        break;
                    case ROUTING_TYPE_BUS:
                        // Bus and hybrid replies carry data as an array, bike as an object, and
                        // taxi is parsed from the whole res object. A reply of the wrong shape
                        // throws JSONException and ends in null.
                        details = RouteFactory.createBusRoute(context, result.getJSONObject("res").getJSONArray("data"));
                        break;
                    case ROUTING_TYPE_BIKE:
                        details = RouteFactory.createBicycleRoute(context, result.getJSONObject("res").getJSONObject("data"));
                        break;
                    case ROUTING_TYPE_HYBRID:
                        details = RouteFactory.createHybridRoute(context, result.getJSONObject("res").getJSONArray("data"));
                        break;
                    case ROUTING_TYPE_TAXI:
                        details = RouteFactory.createTaxiRoute(context, result.getJSONObject("res"));
                        break;
                    default:
                        details = null;
                        break;
                }
                if (details != null && !details.isError())
                    return details;
            } else {
                // A separate try, so a reply without a usable message array is only logged; the
                // method still returns null.
                try{
                    JSONArray messages = result.getJSONObject("res").getJSONArray("message");
                    JSONObject message = messages.getJSONObject(0);
                    Toast.makeText(context, message.getString("text"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e){
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
