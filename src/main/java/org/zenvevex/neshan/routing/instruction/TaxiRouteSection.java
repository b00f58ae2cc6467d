/*
 * Builds one step of a taxi route from a JSON step object, either a walk or a taxi ride as chosen
 * by its "type" field, and exposes it through RouteSegment. The constructor parses everything at
 * once. A taxi step fills the line name, colour, start and end names, a coloured line, two markers
 * and a price list. A walk step keeps only a rounded distance and the end name, so it reports no
 * line, no markers and no prices.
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
import org.talsario.styles.MarkerStyle;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Line;
import org.talsario.vectorelements.Marker;
import org.talsario.wrappedcommons.MapPosVector;

public class TaxiRouteSection implements RouteSegment {

    private final Context context;
    private TaxiStepType type;
    private int distance;
    private String endName;
    private String startName;
    private String lineName;
    private String strokeColor;

    private final List<Marker> markers = new ArrayList<>();
    private Line line = null;

    private final List<PriceLabel> prices = new ArrayList<>();

    /**
     * The context is kept for the resources used later by getColor, getDescription and the taxi
     * icon.
     */
    public TaxiRouteSection(Context context, JSONObject step) throws JSONException {
        this.context = context;
        parseSection(step);
    }

    private void parseSection(JSONObject step) throws JSONException {
        // The type string is upper-cased before matching, so "walk" or "Taxi" are accepted. Any
        // other value makes valueOf throw IllegalArgumentException, which is not a JSONException.
        type = TaxiStepType.valueOf(step.getString("type").toUpperCase());
        switch (type) {
            case WALK:
                parseWalk(step);
                break;
            case TAXI:
                parseTaxi(step);
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: strokeColor must be set before parseRoutePath runs, because the line style is
     * built from getColor.
     */
    private void parseTaxi(JSONObject step) throws JSONException {
        JSONObject metadata = step.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONObject("metadata");
        lineName = metadata.getString("name");
        strokeColor = metadata.getString("strokeColor");

        startName = step.getJSONObject("start").getJSONObject("metadata").getString("name");
        endName = step.getJSONObject("end").getJSONObject("metadata").getString("name");

        parseRoutePath(step);
        parseMarkers(step);
        parsePrices(step);
    }

    private void parsePrices(JSONObject step) throws JSONException {
        // The first two strings of each price entry become one PriceLabel, in that order.
        JSONArray pricesJson = step.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("price");
        if (pricesJson.length() > 0) {
            for (int i = 0; i < pricesJson.length(); i++) {
                prices.add(new PriceLabel(
                        pricesJson.getJSONArray(i).getString(0),
                        pricesJson.getJSONArray(i).getString(1)
                ));
            }
        }
    }

    private void parseMarkers(JSONObject step) throws JSONException {
        // MapPos takes longitude first, so lng is x and lat is y before the point is projected
        // from WGS84.
        MapPos startLocation = MapView.projection.fromWgs84(new MapPos(step.getJSONObject("start").getDouble("lng"), step.getJSONObject("start").getDouble("lat")));

        MarkerStyleBuilder markerStyleBuilder = new MarkerStyleBuilder();
        markerStyleBuilder.setSize(12f);
        markerStyleBuilder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(getTaxiBitmap()));
        markerStyleBuilder.setHideIfOverlapped(false);
        // The start and end markers share this one style, which uses the taxi icon at size 12 and
        // stays visible when markers overlap.
        MarkerStyle markerStyle = markerStyleBuilder.buildStyle();

        Marker startMarker = new Marker(startLocation, markerStyle);
        markers.add(startMarker);

        MapPos finishLocation = MapView.projection.fromWgs84(new MapPos(step.getJSONObject("end").getDouble("lng"), step.getJSONObject("end").getDouble("lat")));
        Marker finishMarker = new Marker(finishLocation, markerStyle);
        markers.add(finishMarker);
    }

    private void parseRoutePath(JSONObject step) throws JSONException {
        // A null or absent "path" leaves line null. Otherwise each point of the first list entry's
        // path is projected and joined into one Line.
        if (!step.isNull("path")) {
            JSONArray jsonArray = step.getJSONObject("path").getJSONArray("list").getJSONObject(0).getJSONArray("path");
            MapPosVector path = new MapPosVector();
            for (int j = 0; j < jsonArray.length(); j++) {
                MapPos location = MapView.projection.fromWgs84(new MapPos(jsonArray.getJSONObject(j).getDouble("lng"), jsonArray.getJSONObject(j).getDouble("lat")));
                path.add(location);
            }

            this.line = new Line(path, createLineStyle(getColor()));
        }
    }

    /**
     * Builds a line of width 4 with stretch factor 5 in the given colour.
     */
    public LineStyle createLineStyle(int color) {
        LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new Color(color));
        lineStyleBuilder.setWidth(4);
        lineStyleBuilder.setStretchFactor(5f);
        return lineStyleBuilder.buildStyle();
    }

    private Bitmap getTaxiBitmap() {
        return BitmapHelper.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_taxi));
    }

    private void parseWalk(JSONObject step) throws JSONException {
        // Rounds to the nearest whole number for the walk description: 12.5 becomes 13 and 12.4
        // becomes 12.
        distance = (int) Math.round(step.getDouble("dist"));
        endName = step.getJSONObject("end").getJSONObject("metadata").getString("name");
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
            case TAXI:
                return R.drawable.ic_directions_taxi_white_24dp;
            default:
                return 0;
        }
    }

    @Override
    public String getDescription() {
        // Walk text is formatted with distance and end name; taxi text uses start name, line name
        // and end name, in that argument order.
        if (type == TaxiStepType.WALK)
            return String.format(context.getString(R.string.routing_taxi_walk_new), distance, endName);
        else
            return String.format(context.getString(R.string.taxi_routing_taxi_new), startName, lineName, endName);
    }

    @Override
    public int getColor() {
        try {
            // Walk steps never set strokeColor, so they get the theme colour. A string that
            // parseColor rejects also falls back to it through the catch.
            if (strokeColor == null)
                return context.getResources().getColor(R.color.theme_color);
            // For "#FF3366", parseColor gives 0xFFFF3366, masking leaves 0x00FF3366, and the
            // result is 0xA0FF3366, about 63% opaque.
            int x = android.graphics.Color.parseColor(strokeColor);
            // keep the RGB part and apply a fixed alpha
            return (x & 0x00FFFFFF) | 0xA0000000;
        } catch (Exception ex) {
            ex.printStackTrace();
            return context.getResources().getColor(R.color.theme_color);
        }
    }

    @Override
    public List<PriceLabel> getDetails() {
        return prices;
    }

    /**
     * Taxi sections have no neighbouring, walk or overlay lines, no travel time and no headway, so
     * these getters return null or 0.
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

    @Override
    public double getTravelTime() {
        return 0;
    }

    @Override
    public int getHeadway() {
        return 0;
    }

    /**
     * parseSection accepts only these two step types.
     */
    enum TaxiStepType {WALK, TAXI}
}
