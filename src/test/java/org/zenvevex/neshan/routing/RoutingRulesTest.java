/*
 * Exercises two routing reads through the app's own code. The first test logs in, pings until the
 * app is online, opens the routing fragment and picks the taxi type. It then parses one car-shaped
 * reply with RoutingUtils.parseRouteResponse before and after a click on the first option row, so
 * the two results differ by that click. The second test builds a hybrid reply with one alternative
 * by hand and checks each RouteSegment's icon, text, colour, line, markers and details.
 */
package org.zenvevex.neshan.routing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.routing.cache.RouteDetails;
import org.zenvevex.neshan.routing.cache.RoutingUtils;
import org.zenvevex.neshan.routing.cache.RoutingUtils.RoutingType;
import org.zenvevex.neshan.routing.instruction.RouteSegment;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.tools.net.ApiClient;

/**
 * Values one part writes and another reads: a routing option's preference key made by util.StringUtils
 * under the writer's name (toKey) and the reader's (toPreferenceKey), and transit sections of every type
 * read by the one merged section class.
 */
@RunWith(RobolectricTestRunner.class)
public class RoutingRulesTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** The routing screen stores a ticked option under its text's key; a taxi reply is read by that option. */
    @Test
    public void taxiOptionTickedOnTheRoutingScreenDecidesHowTaxiRepliesAreRead() throws Exception {
        // The device uuid is set to the saved token, so requests carry the same value as the
        // login.
        AppHelper.saveLoginToken(app.app(), "token-1");
        ApiClient.deviceUuid = AppHelper.getLoginToken(app.app());
        MainActivity2 main = app.startFromLauncher();
        PingService.ping(main);
        // Waits until the ping has marked the app online before the routing screen is opened.
        AppHarness.await(() -> AppHelper.isPingOnline(main), 30);
        main.findViewById(R.id.vRouting).performClick();
        AppHarness.idle();
        View screen = main.getTopFragment().getView();
        ViewGroup types = screen.findViewById(R.id.llTypes);
        // Every child of the type strip is cast to TextView; only the one whose text equals the
        // taxi string is clicked.
        for (int i = 0; i < types.getChildCount(); i++)
            if (((TextView) types.getChildAt(i)).getText().toString().equals(main.getString(R.string.taxi)))
                types.getChildAt(i).performClick();
        // Before any option is ticked, a taxi parse of this reply, with status Ok and an empty
        // route list, gives null.
        JSONObject carReply = new JSONObject("{\"res\":{\"error\":0,\"data\":{\"s\":\"Ok\",\"r\":[]}}}");
        assertNull(RoutingUtils.parseRouteResponse(main, carReply, RoutingType.ROUTING_TYPE_TAXI));

        ((ViewGroup) screen.findViewById(R.id.llOptions)).getChildAt(0).performClick();

        // After the first option row is clicked, the same reply parsed as taxi yields details with
        // the Car travel mode.
        assertEquals(RouteDetails.TravelMode.Car,
                RoutingUtils.parseRouteResponse(main, carReply, RoutingType.ROUTING_TYPE_TAXI).getRoutingType());
    }

    /** Walk, bus, taxi and BRT legs of a transit reply (each alternative ends with an element that is no leg). */
    @Test
    public void hybridReplyGivesOneSectionPerLegOfItsType() throws Exception {
        // The ride template takes the section type, the line name and the cost; its point list has
        // a second entry with a null latitude and no longitude.
        String ride = "{\"section\":{\"type\":\"%s\"},\"line_name\":\"%s\",\"station_between\":3,\"cost\":%d,"
                + "\"start\":{\"unique_id\":\"S1\"},\"end\":{\"unique_id\":\"S2\"},\"path\":{\"list\":[{\"metadata\":"
                + "{\"strokeColor\":\"#ff0000\"},\"path\":[{\"lng\":50.99,\"lat\":35.83},{\"lng\":51.0,\"lat\":35.84}]}]},"
                + "\"point\":{\"list\":[{\"lng\":50.99,\"lat\":35.83},{\"lat\":null}]}}";
        // The trailing empty object closes the alternative and is expected to produce no leg.
        JSONArray alternative = new JSONArray()
                .put(new JSONObject("{\"section\":{\"type\":\"walk\",\"distance\":149},\"end\":\"S1\"}"))
                .put(new JSONObject(String.format(ride, "bus", "12", 2000)))
                .put(new JSONObject(String.format(ride, "taxi", "T1", 5000)))
                .put(new JSONObject(String.format(ride, "BRT", "B1", 0)))
                .put(new JSONObject());
        // The reply's data is an array of alternatives; this one holds a single alternative.
        JSONObject reply = new JSONObject().put("res", new JSONObject().put("error", 0)
                .put("data", new JSONArray().put(alternative)));

        // get(0) takes the instruction list of the first and only alternative.
        List<RouteSegment> legs = RoutingUtils.parseRouteResponse(app.app(), reply, RoutingType.ROUTING_TYPE_HYBRID)
                .getRouteInstructions().get(0);

        // Four legs come from five elements: walk, bus, taxi and BRT, with nothing for the empty
        // object.
        assertEquals(4, legs.size());
        assertEquals(R.drawable.ic_directions_walk_white_24dp, legs.get(0).getIconResId());
        assertEquals(R.drawable.ic_directions_bus_white_24dp, legs.get(1).getIconResId());
        assertEquals(R.drawable.ic_directions_taxi_white_24dp, legs.get(2).getIconResId());
        // BRT legs are expected to share the bus icon.
        assertEquals(R.drawable.ic_directions_bus_white_24dp, legs.get(3).getIconResId());
        // The taxi text is formatted from the start station id, the line name and the end station
        // id, in that order.
        assertEquals(app.app().getString(R.string.taxi_routing_taxi, "S1", "T1", "S2"), legs.get(2).getDescription());
        assertTrue(legs.get(3).getDescription().contains("BRT"));
        // The stroke colour #ff0000 is expected back with alpha 0xA0, which gives 0xA0FF0000.
        assertEquals(0xA0FF0000, legs.get(1).getColor());
        assertNotNull(legs.get(1).getLine());
        // Only one marker is expected from two points; the second point has no usable coordinates.
        assertEquals(1, legs.get(1).getMarkers().size());
        // The bus leg's first detail is its cost of 2000, given as a string.
        assertEquals("2000", legs.get(1).getDetails().get(0).value);
        // The BRT leg, whose cost is 0, is expected to have no details.
        assertTrue(legs.get(3).getDetails().isEmpty());
    }
}
