package org.zenvevex.neshan.routing.instruction;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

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
import org.talsario.styles.LineStyleBuilder;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Line;
import org.talsario.vectorelements.Marker;
import org.talsario.wrappedcommons.MapPosVector;

public class TransitRouteSection implements RouteSegment {

    private final Context context;
    private TransitSectionType type;
    private int distance;
    private String endId;
    private int stationsBetween;
    private String startId;
    private String lineName;
    private String strokeColor;

    private final List<Marker> markers = new ArrayList<>();
    private Line line = null;

    public TransitRouteSection(Context context, JSONObject step) throws JSONException {
        this.context = context;
        Log.e("RouteDebug", "result: " + step.toString());
        parseSection(step);
    }

    /**
     * An unknown "type" makes valueOf throw IllegalArgumentException before the try, so the
     * constructor fails. Errors inside the per-type parsers are only printed, which leaves fields
     * such as line, endId or strokeColor unset.
     */
    private void parseSection(JSONObject step) throws JSONException {
        JSONObject section = step.getJSONObject("section");
        // toUpperCase maps the lowercase wire values, e.g. "metro", onto the enum constant names.
        type = TransitSectionType.valueOf(section.getString("type").toUpperCase());
        try {

            switch (type) {
                case WALK:
                    parseWalkSection(step);
                    break;
                case BUS:
                    parseBus(step);
                    break;
                case TAXI:
                    parsePath(step);
                    break;
                case METRO:
                    parseMetro(step);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Bus, taxi and metro steps share one JSON layout. Only getStopBitmap and the description text
     * differ by type.
     */
    private void parseMetro(JSONObject step) throws JSONException {
        lineName = step.getString("line_name");
        stationsBetween = step.getInt("station_between");
        startId = step.getJSONObject("start").getString("unique_id");
        endId = step.getJSONObject("end").getString("unique_id");

        // strokeColor must be set before parseWalk, because the line style built there reads it
        // through getColor.
        strokeColor = step.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");
        parseWalk(step);
        parseStops(step);
    }

    private void parsePath(JSONObject step) throws JSONException {
        lineName = step.getString("line_name");
        stationsBetween = step.getInt("station_between");
        startId = step.getJSONObject("start").getString("unique_id");
        endId = step.getJSONObject("end").getString("unique_id");

        strokeColor = step.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");
        parseWalk(step);
        parseStops(step);
    }

    private void parseBus(JSONObject step) throws JSONException {
        lineName = step.getString("line_name");
        stationsBetween = step.getInt("station_between");
        startId = step.getJSONObject("start").getString("unique_id");
        endId = step.getJSONObject("end").getString("unique_id");

        strokeColor = step.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata").getString("strokeColor");
        parseWalk(step);
        parseStops(step);
    }

    /**
     * Adds one marker per stop, in list order. Entries whose "lat" is missing or null are skipped
     * instead of aborting the whole step.
     */
    private void parseStops(JSONObject step) throws JSONException {
        if (!step.isNull("point")) {
            JSONArray stops = step.getJSONObject("point").getJSONArray("list");
            for (int i = 0; i < stops.length(); i++) {
                if (stops.getJSONObject(i).isNull("lat"))
                    continue;

                // MapPos takes x before y, so longitude goes first; fromWgs84 converts the degrees
                // into the map projection.
                MapPos stopLocation = MapView.projection.fromWgs84(new MapPos(stops.getJSONObject(i).getDouble("lng"), stops.getJSONObject(i).getDouble("lat")));
                MarkerStyleBuilder stopMarkerStyle = new MarkerStyleBuilder();
                stopMarkerStyle.setSize(12f);
                // A new bitmap is decoded for every stop. Its icon depends on the section type.
                stopMarkerStyle.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(getStopBitmap()));
                stopMarkerStyle.setHideIfOverlapped(false);
                Marker startMarker = new Marker(stopLocation, stopMarkerStyle.buildStyle());
                markers.add(startMarker);
            }
        }
    }

    private Bitmap getStopBitmap() {
        switch (type) {
            case WALK:
                return BitmapHelper.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
            case BUS:
                return BitmapHelper.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_bus));
            case TAXI:
                return BitmapHelper.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_taxi));
            case METRO:
                return BitmapHelper.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_metro));
            default:
                return BitmapHelper.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
        }
    }

    /**
     * Builds the polyline from path.list[0].path only. A null or absent "path" leaves line null.
     */
    private void parseWalk(JSONObject step) throws JSONException {
        if (!step.isNull("path")) {
            JSONArray jsonArray = step.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("path");
            MapPosVector path = new MapPosVector();
            for (int j = 0; j < jsonArray.length(); j++) {
                // Points keep the JSON order, and the line is drawn in that order.
                MapPos location = MapView.projection.fromWgs84(new MapPos(jsonArray.getJSONObject(j).getDouble("lng"), jsonArray.getJSONObject(j).getDouble("lat")));
                path.add(location);
            }

            LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
            lineStyleBuilder.setColor(new Color(getColor()));
            lineStyleBuilder.setWidth(5);
            lineStyleBuilder.setStretchFactor(5f);
            this.line = new Line(path, lineStyleBuilder.buildStyle());
        }
    }

    /**
     * Walk steps carry only a distance and a target. No line or markers are created for them.
     */
    private void parseWalkSection(JSONObject step) throws JSONException {
        // "end" is either a plain label or a station object
        Object endObject = step.get("end");
        // When "end" is a String, the first operand short-circuits, so getJSONObject is never
        // called on a plain string.
        if (endObject.getClass() == String.class || step.getJSONObject("end").getString("unique_id") == null) {
            distance = step.getJSONObject("section").getInt("distance");
            endId = step.getString("end");
        } else {
            distance = step.getJSONObject("section").getInt("distance");
            endId = step.getJSONObject("end").getString("unique_id");
        }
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
                return R.drawable.ic_directions_bus_white_24dp;
            case TAXI:
                return R.drawable.ic_directions_taxi_white_24dp;
            case METRO:
                return R.drawable.ic_directions_transit_white_24dp;
            default:
                return 0;
        }
    }

    @Override
    public String getDescription() {
        switch (type) {
            case WALK:
                // Integer division rounds to the nearest 100 m, with halves going up. For example,
                // 149 gives 100, 150 gives 200 and 49 gives 0.
                int walkStepWithRoundedDistance = (distance + 50) / 100 * 100;
                // The text differs when endId contains the literal checked here; otherwise endId
                // is shown as a station name.
                if (this.endId.contains("مقصد"))
                    return String.format("حدود %s متر به سمت %s پیاده روی کنید.", buildLineStyle(walkStepWithRoundedDistance), boldLabel(this.endId));
                return String.format("حدود %s  متر به سمت ایستگاه %s  پیاده روی کنید", buildLineStyle(walkStepWithRoundedDistance), boldLabel(this.endId));
            case BUS:
                // Values are wrapped in HTML font and bold tags, so this text keeps its styling
                // only where it is rendered as HTML.
                return String.format("در ایستگاه %s سوار اتوبوس  خط  %s شده و پس از گذشت  %s ایستگاه در ایستگاه %s از اتوبوس  پیاده شوید.",
                        boldStationName(startId),
                        boldStationName(lineName),
                        buildLineStyle(stationsBetween),
                        boldLabel(this.endId)
                );
            case TAXI:
                // The taxi text comes from a string resource and gets unstyled arguments, unlike
                // the other branches.
                return String.format(context.getString(R.string.taxi_routing_taxi), startId, lineName, endId);
            case METRO:
                return String.format("در ایستگاه %s سوار متروی خط %s شده و پس از گذشت %s ایستگاه، در ایستگاه %s از مترو پیاده شوید.",
                        boldStationName(startId),
                        boldStationName(lineName),
                        buildLineStyle(stationsBetween),
                        boldLabel(this.endId));
            default:
                return null;
        }
    }

    private String buildLineStyle(int stationsBetween) {
        return "<font color='#10c074'><b>" + stationsBetween + "</b></font>";
    }

    private String boldLabel(String endId) {
        return "<font color='#10c074'><b>" + endId + "</b></font>";
    }

    private String boldStationName(String station) {
        return "<font color='#10c074'><b>" + station + "</b></font>";
    }

    /**
     * Falls back to the theme color when strokeColor is absent or Color.parseColor rejects it.
     */
    @Override
    public int getColor() {
        try {
            if (strokeColor == null)
                return context.getResources().getColor(R.color.theme_color);
            // parseColor accepts "#RRGGBB" or "#AARRGGBB". Any alpha it supplies is discarded
            // below.
            int x = android.graphics.Color.parseColor(strokeColor);
            // keep the RGB part and apply a fixed alpha
            return (x & 0x00FFFFFF) | 0xA0000000;
        } catch (Exception ex) {
            ex.printStackTrace();
            return context.getResources().getColor(R.color.theme_color);
        }
    }

    /**
     * Transit sections carry no price labels.
     */
    @Override
    public List<PriceLabel> getDetails() {
        return null;
    }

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

    @Override
    public double getTravelTime() {
        return 0;
    }

    @Override
    public int getHeadway() {
        return 0;
    }

    /**
     * Constant names must match the upper-cased "type" strings, because valueOf looks them up by
     * exact name.
     */
    enum TransitSectionType {
        WALK,
        BUS,
        TAXI,
        METRO
    }
}
