/*
 * Each section is parsed once, in the constructor: parseSection reads the type, travel time,
 * headway and cost, then dispatches to a type-specific parser that fills the stop ids, line name,
 * station count, the path Line and the stop Markers. The other methods read these fields back;
 * getDescription builds an HTML-highlighted instruction sentence from them, chosen by type. The
 * previous, next, walk and overlay lines are always null for this class.
 */
package org.zenvevex.neshan.routing.instruction;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.util.BitmapHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.routing.cache.PriceLabels.PriceLabel;
import org.talsario.core.MapPos;
import org.talsario.graphics.Color;
import org.talsario.styles.LineStyle;
import org.talsario.styles.LineStyleBuilder;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Line;
import org.talsario.vectorelements.Marker;
import org.talsario.wrappedcommons.MapPosVector;

/**
 * One leg of a transit route, built from a JSON section of type walk, bus, taxi, metro or BRT. It
 * holds the path line, stop markers, price label, travel time and headway.
 */
public class TransitRouteSection implements RouteSegment {

    private final Context context;
    /**
     * Filled by parseStops with one marker per stop that has a latitude; the same list is returned
     * by getMarkers.
     */
    private final List<Marker> markers = new ArrayList<>();
    enum SectionType {
        WALK,
        BUS,
        TAXI,
        METRO,
        BRT
    }

    /**
     * Set first in parseSection; getIconResId, getDescription and getStopBitmap all switch on it.
     */
    private SectionType type;
    /**
     * Set by parseBus and parseMetro from the first path entry's metadata; stays null for walk
     * sections, so they use the theme colour.
     */
    private String strokeColor;
    /**
     * Only parseWalk sets this; other types leave it 0.
     */
    private int distance;
    private String startId;
    private String endId;
    private int stationsBetween;
    private String lineName;
    /**
     * Stays null when the section has no path.
     */
    private Line line = null;
    private double travelTime = 0;
    private int headway = 0;

    /**
     * Holds at most one price label, added in parseSection when the cost is positive.
     */
    private List<PriceLabel> details;

    public TransitRouteSection(Context context, JSONObject jsonObject) throws JSONException {
        this.context = context;
        details = new ArrayList<>();
        parseSection(jsonObject);
    }

    @Override
    public List<Marker> getMarkers() {
        return markers;
    }

    @Override
    public Line getLine() {
        return line;
    }

    @Override
    public int getIconResId() {
        switch (type) {
            case WALK:
                return R.drawable.ic_directions_walk_white_24dp;
            case BUS:
            case BRT:
                return R.drawable.ic_directions_bus_white_24dp;
            case TAXI:
                return R.drawable.ic_directions_taxi_white_24dp;
            case METRO:
                return R.drawable.ic_directions_transit_white_24dp;
        }
        // All five types are handled above, so no type value reaches this return.
        return 0;
    }

    @Override
    public String getDescription() {

        int distance;
        String description = null;

        switch (type) {

            case WALK:
                distance = this.distance;
                // Integer division rounds to the nearest 100, with halves going up, e.g. 1249
                // gives 1299 / 100 * 100 = 1200 and 1250 gives 1300.
                distance = (distance + 50) / 100 * 100;
                // The end label is tested for a fixed word to choose between two sentence
                // templates; both insert the rounded distance and the end label in green bold.
                if (endId.contains("\u0645\u0642\u0635\u062f")) {
                    description = String.format("\u062d\u062f\u0648\u062f %s \u0645\u062a\u0631 \u0628\u0647 \u0633\u0645\u062a %s \u067e\u06cc\u0627\u062f\u0647 \u0631\u0648\u06cc \u06a9\u0646\u06cc\u062f.", boldNumber(distance), boldLabel(endId));
                } else {
                    description = String.format("\u062d\u062f\u0648\u062f %s  \u0645\u062a\u0631 \u0628\u0647 \u0633\u0645\u062a \u0627\u06cc\u0633\u062a\u06af\u0627\u0647 %s  \u067e\u06cc\u0627\u062f\u0647 \u0631\u0648\u06cc \u06a9\u0646\u06cc\u062f", boldNumber(distance), boldLabel(endId));
                }
                break;
            case BUS:
                // Placeholders take, in order, the start station, line name, number of stations
                // passed and end station, all highlighted.
                description = String.format("\u062f\u0631 \u0627\u06cc\u0633\u062a\u06af\u0627\u0647 %s \u0633\u0648\u0627\u0631 \u0627\u062a\u0648\u0628\u0648\u0633  \u062e\u0637  %s \u0634\u062f\u0647 \u0648 \u067e\u0633 \u0627\u0632 \u06af\u0630\u0634\u062a  %s \u0627\u06cc\u0633\u062a\u06af\u0627\u0647 \u062f\u0631 \u0627\u06cc\u0633\u062a\u06af\u0627\u0647 %s \u0627\u0632 \u0627\u062a\u0648\u0628\u0648\u0633  \u067e\u06cc\u0627\u062f\u0647 \u0634\u0648\u06cc\u062f.", boldStationName(startId), boldStationName(lineName), boldNumber(stationsBetween), boldLabel(endId));
                break;
            case TAXI:
                // The taxi sentence comes from a string resource and gets start, line and end as
                // plain text without highlighting.
                description = String.format(context.getString(R.string.taxi_routing_taxi), startId, lineName, endId);
                break;
            case METRO:
                description = String.format("\u062f\u0631 \u0627\u06cc\u0633\u062a\u06af\u0627\u0647 %s \u0633\u0648\u0627\u0631 \u0645\u062a\u0631\u0648\u06cc \u062e\u0637 %s \u0634\u062f\u0647 \u0648 \u067e\u0633 \u0627\u0632 \u06af\u0630\u0634\u062a %s \u0627\u06cc\u0633\u062a\u06af\u0627\u0647\u060c \u062f\u0631 \u0627\u06cc\u0633\u062a\u06af\u0627\u0647 %s \u0627\u0632 \u0645\u062a\u0631\u0648 \u067e\u06cc\u0627\u062f\u0647 \u0634\u0648\u06cc\u062f.", boldStationName(startId), boldStationName(lineName), boldNumber(stationsBetween), boldLabel(endId));
                break;
            case BRT:
                description = String.format("\u062f\u0631 \u0627\u06cc\u0633\u062a\u06af\u0627\u0647 %s \u0633\u0648\u0627\u0631 BRT  \u062e\u0637  %s \u0634\u062f\u0647 \u0648 \u067e\u0633 \u0627\u0632 \u06af\u0630\u0634\u062a  %s \u0627\u06cc\u0633\u062a\u06af\u0627\u0647 \u062f\u0631 \u0627\u06cc\u0633\u062a\u06af\u0627\u0647 %s \u0627\u0632 BRT  \u067e\u06cc\u0627\u062f\u0647 \u0634\u0648\u06cc\u062f.", boldStationName(startId), boldStationName(lineName), boldNumber(stationsBetween), boldLabel(endId));
                break;
        }

        return description;
    }

    private void parseSection(JSONObject jsonObject) throws JSONException {
        // The type text is upper-cased to match the enum, e.g. "metro" gives METRO; an unknown
        // type makes valueOf throw, outside the try below, so the constructor fails.
        type = SectionType.valueOf(jsonObject.getJSONObject("section").getString("type").toUpperCase());

        travelTime = jsonObject.has("travel_time") ? jsonObject.getDouble("travel_time") : 0;
        headway = jsonObject.has("headway") ? jsonObject.getInt("headway") : 0;

        // A missing cost reads as 0, and only a positive cost adds a price label.
        Integer price = jsonObject.has("cost") ? (Integer) jsonObject.getInt("cost") : 0;

        if (price > 0)
            details.add(new PriceLabel("\u0647\u0632\u06cc\u0646\u0647 \u0645\u0633\u06cc\u0631", price.toString()));

        // Walk sections carry a distance and a target; bus, taxi, metro and BRT sections share
        // one layout. Errors inside these parsers are printed and then passed on to the caller.
        try {
            switch (type) {
                case WALK:
                    parseWalk(jsonObject);
                    break;
                case BUS:
                case TAXI:
                case BRT:
                    parseBus(jsonObject);
                    break;
                case METRO:
                    parseMetro(jsonObject);
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * The three helpers wrap a value in the same green bold font markup used inside the
     * description sentences.
     */
    private String boldNumber(int number) {
        return "<font color='#10c074'><b>" + String.valueOf(number) + "</b></font>";
    }

    private String boldLabel(String label) {
        return "<font color='#10c074'><b>" + label + "</b></font>";
    }

    private String boldStationName(String str) {
        return "<font color='#10c074'><b>" + str + "</b></font>";
    }

    private void parseMetro(JSONObject jsonObject) throws JSONException {
        lineName = jsonObject.getString("line_name");
        stationsBetween = jsonObject.getInt("station_between");
        startId = jsonObject.getJSONObject("start").getString("unique_id");
        endId = jsonObject.getJSONObject("end").getString("unique_id");

        // The stroke colour comes from the first path entry's metadata. It must be set before
        // parsePath, because the line is styled through getColor.
        strokeColor = jsonObject.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");

        parsePath(jsonObject);
        parseStops(jsonObject);

    }

    private void parsePath(JSONObject jsonObject) throws JSONException {

        // isNull is true both for a missing key and for JSON null, so either leaves line null.
        if (jsonObject.isNull("path"))
            return;

        // Only the first entry of path.list is drawn; later entries are not read.
        JSONArray pathArr = jsonObject.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("path");

        MapPosVector points = new MapPosVector();
        for (int i = 0; i < pathArr.length(); i++) {
            // MapPos takes x before y, so longitude goes first; each point is projected from WGS84
            // into map coordinates.
            points.add(MapView.projection.fromWgs84(new MapPos(pathArr.getJSONObject(i).getDouble("lng"), pathArr.getJSONObject(i).getDouble("lat"))));
        }

        // The style uses getColor, so strokeColor must be set before this call to get the
        // section's own colour.
        line = new Line(points, buildLineStyle(getColor()));
    }

    /**
     * Width 4 and stretch factor 5 for every transit line; the colour is the only part that
     * varies.
     */
    public LineStyle buildLineStyle(int color) {
        LineStyleBuilder builder = new LineStyleBuilder();
        Color color1 = new Color(color);
        builder.setColor(color1);
        builder.setWidth(4f);
        builder.setStretchFactor(5);
        return builder.buildStyle();
    }

    /**
     * Serves BUS, TAXI and BRT sections.
     */
    private void parseBus(JSONObject jsonObject) throws JSONException {
        lineName = jsonObject.getString("line_name");
        stationsBetween = jsonObject.getInt("station_between");
        startId = jsonObject.getJSONObject("start").getString("unique_id");
        endId = jsonObject.getJSONObject("end").getString("unique_id");

        // This read needs path.list[0].metadata.strokeColor, so these section types must carry a
        // path; without one a JSONException is thrown here before parsePath runs.
        strokeColor = jsonObject.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");

        parsePath(jsonObject);
        parseStops(jsonObject);
    }

    private void parseStops(JSONObject jsonObject) throws JSONException {

        // A missing or null "point" leaves the section without markers.
        if (jsonObject.isNull("point"))
            return;

        JSONArray busStops = jsonObject.getJSONObject("point").getJSONArray("list");
        for (int i = 0; i < busStops.length(); i++) {
            // Stops with a missing or null latitude get no marker.
            if (busStops.getJSONObject(i).isNull("lat"))
                continue;

            MapPos pos = MapView.projection.fromWgs84(new MapPos(busStops.getJSONObject(i).getDouble("lng"), busStops.getJSONObject(i).getDouble("lat")));

            MarkerStyleBuilder builder = new MarkerStyleBuilder();
            builder.setSize(12);
            // The stop bitmap is drawn again for each stop, with the icon chosen by the section
            // type.
            builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(getStopBitmap()));
            // Stop markers stay visible even where they overlap other markers.
            builder.setHideIfOverlapped(false);
            Marker marker = new Marker(pos, builder.buildStyle());
            markers.add(marker);
        }
    }

    private Bitmap getStopBitmap() {
        switch (type) {
            case WALK:
                return BitmapHelper.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
            case BUS:
            case BRT:
                return BitmapHelper.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_bus));
            case TAXI:
                return BitmapHelper.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_taxi));
            case METRO:
                return BitmapHelper.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_metro));
        }
        // Reached by no enum value, since the switch covers all five types.
        return BitmapHelper.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
    }

    private void parseWalk(JSONObject jsonObject) throws JSONException {
        // "end" is either a plain string label or an object carrying a unique_id; the string test
        // comes first, so getJSONObject is never called on a string.
        if (jsonObject.get("end").getClass() == String.class
                || jsonObject.getJSONObject("end").getString("unique_id") == null) {

            distance = jsonObject.getJSONObject("section").getInt("distance");
            endId = jsonObject.getString("end");
            return;
        }

        // For an object end, the distance still comes from the section and the label is the end's
        // unique_id.
        distance = jsonObject.getJSONObject("section").getInt("distance");
        endId = jsonObject.getJSONObject("end").getString("unique_id");

    }

    /**
     * The stroke colour keeps its RGB with alpha 0xA0. A missing or unparsable colour falls back
     * to the theme colour.
     */
    @Override
    public int getColor() {

        int color;

        try {
            if (strokeColor == null)
                return context.getResources().getColor(R.color.theme_color);

            color = android.graphics.Color.parseColor(strokeColor);

            // For example "#FF0000" parses to 0xFFFF0000 and leaves as 0xA0FF0000, and "#80112233"
            // gives 0xA0112233.
            color = (color | 0xA0000000);
            color &= ~(0xff << 24);
            color |= 0xA0 << 24;

        } catch (Exception e) {
            e.printStackTrace();
            color = context.getResources().getColor(R.color.theme_color);
        }

        return color;
    }

    @Override
    public List<PriceLabel> getDetails() {
        // Holds the cost label when one was added, otherwise empty.
        return details;
    }

    @Override
    public double getTravelTime() {
        return travelTime;
    }

    @Override
    public int getHeadway() {
        return headway;
    }

    /**
     * This class supplies none of the previous, next, walk or overlay lines; each of these four
     * getters returns null.
     */
    @Override
    public Line getPreviousLine() {
        return null;
    }

    @Override
    public Line getNextLine() {
        return null;
    }

    @Override
    public Line getWalkLine() {
        return null;
    }

    @Override
    public Line getOverlayLine() {
        return null;
    }
}
