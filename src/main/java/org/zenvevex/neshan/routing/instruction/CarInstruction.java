/*
 * Turns one JSON step of a car route into a map-ready instruction. The constructor hands the
 * object to parseFromJson, which Base64-decodes most text fields, reads the numeric codes for
 * type, modifier and exit, decodes the route geometry into six styled Line objects that share one
 * point list, and lastly places a flag Marker at the step location. Those codes later index
 * Android string and icon arrays, from which getDescription, getNavigationText and
 * getShortNavigationText build sentences and getIconResId picks a direction icon. modifierString
 * is shared state: parsing fills it from one array, and each navigation-text build overwrites it
 * from another, so caption text depends on call order.
 */
package org.zenvevex.neshan.routing.instruction;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.Base64;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.util.BitmapHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model.SpeedCameraDetails;
import org.zenvevex.neshan.routing.cache.PriceLabels;
import org.zenvevex.neshan.util.StringUtils;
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

@SuppressWarnings({"ALL", "ImplicitArrayToString"})
public class CarInstruction implements RouteSegment {

    // Used after construction by every method that reads resources (texts, icons, color, flag
    // bitmap), as well as during parsing.
    final Context context;
    private String bearing;
    // Instruction kind from key t; it indexes the caption and navigation arrays and selects the
    // switch branch in each text builder.
    private int type;
    // Turn code from key m, 0 when absent; it indexes modifires and navigator_modifiers and is the
    // fallback icon index.
    private int modifier;
    // Holds a modifires entry after parsing, or null if m was absent; buildNavigationText and
    // buildShortNavigationText replace it with a navigator_modifiers entry, which buildCaption
    // then reads as well.
    private String modifierString;
    // Roundabout exit from key e, 0 when absent; values below 9 index roundabout_exit.
    private int exit;
    private String distance;
    private String name;
    // Stays null when key rn is absent; the type 11 builders compare it with an empty string, so
    // null takes the named-roundabout branch.
    private String rotaryName;
    // Holds the single flag marker that addMarker adds at the end of parsing.
    private final List<Marker> points = new ArrayList<>();
    // All six lines stay null until a non-empty g value is decoded; they share one point vector
    // and differ only in style.
    private Line routingLine = null;
    private Line alterRoutingLine = null;
    private Line navigatorNightLine = null;
    private Line navigatorNightLineBack = null;
    private Line navigatorDayLine = null;
    private Line navigatorDayLineBack = null;
    protected String message;
    private String wayType;
    private int realDistance;
    private int duration;
    private String totalDuration;
    private String totalDistance;
    private List<SpeedCameraDetails> speedCameraList;


    // Parsing runs immediately, so context must be assigned first because parseFromJson reads
    // string arrays and drawables through it. A missing required key (b, ds, n, t or l) surfaces
    // as JSONException.
    public CarInstruction(Context context, JSONObject jsonObject) throws JSONException {
        this.context = context;
        parseFromJson(jsonObject);
    }

    public int getDuration() {
        return duration;
    }

    public String getTotalDuration() {
        return totalDuration;
    }


    // Stores the Base64-decoded text only when StringUtils.isNotEmpty accepts the input; otherwise
    // the earlier value stays.
    public void setTotalDuration(String totalDuration) {
        if (StringUtils.isNotEmpty(totalDuration))
            this.totalDuration = new String(Base64.decode(totalDuration.getBytes(), Base64.DEFAULT));
    }

    public String getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(String totalDistance) {
        if (StringUtils.isNotEmpty(totalDistance))
            this.totalDistance = new String(Base64.decode(totalDistance.getBytes(), Base64.DEFAULT));
    }

    public int getRealDistance() {
        return realDistance;
    }

    public String getWayType() {
        return wayType;
    }

    // Returns the field itself, not a copy, so callers that add or remove markers change this
    // instruction's list.
    @Override
    public List<Marker> getMarkers() {
        return points;
    }

    @Override
    public Line getLine() {
        return routingLine;
    }

    public Line getAlterRoutingLine() {
        return alterRoutingLine;
    }

    // The interface getters map onto the navigator lines this way: previous is night front, next
    // is night back, walk is day front, overlay is day back.
    @Override
    public Line getPreviousLine() {
        return navigatorNightLine;
    }

    @Override
    public Line getNextLine() {
        return navigatorNightLineBack;
    }

    @Override
    public Line getWalkLine() {
        return navigatorDayLine;
    }

    @Override
    public Line getOverlayLine() {
        return navigatorDayLineBack;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    // Car steps carry no travel time or headway here; both report 0.
    @Override
    public double getTravelTime() {
        return 0;
    }

    @Override
    public int getHeadway() {
        return 0;
    }

    public int getModifier() {
        return modifier;
    }

    public List<SpeedCameraDetails> getSpeedCameras() {
        return speedCameraList;
    }

    public String getNavigationText() {
        return buildNavigationText();
    }

    public String getShortNavigationText() {
        return buildShortNavigationText();
    }

    // Picks an index into instruction_direction_icon_new: roundabout types 10 and 11 map exits 1
    // to 4 onto 11 to 14 and any other exit onto 10, type 2 uses 8, type 3 uses 9, and every other
    // type uses the modifier itself. Example: type 10 with exit 3 gives index 13.
    @Override
    public int getIconResId() {
        int modify = modifier;
        switch (type) {
            case 11:
            case 10: {
                switch (exit) {
                    case 1:
                        modify = 11;
                        break;
                    case 2:
                        modify = 12;
                        break;
                    case 3:
                        modify = 13;
                        break;
                    case 4:
                        modify = 14;
                        break;
                    default:
                        modify = 10;
                }
                break;
            }
            case 2: {
                modify = 8;
                break;
            }
            case 3: {
                modify = 9;
            }
        }
        // The TypedArray is recycled right after the lookup; an index with no resource falls back
        // to ic_straight.
        TypedArray icons = context.getResources().obtainTypedArray(R.array.instruction_direction_icon_new);
        int drawable = icons.getResourceId((modify), R.drawable.ic_straight);
        icons.recycle();
        return drawable;
    }

    @Override
    public String getDescription() {
        return buildCaption();
    }

    // The same theme color is returned whatever the type or modifier.
    @Override
    public int getColor() {
        return context.getResources().getColor(R.color.theme_color);
    }

    // Keys b, ds, n, t and l are required; the others are optional and leave field defaults when
    // missing.
    @SuppressWarnings("ConstantConditions")
    protected void parseFromJson(JSONObject jsonObject) throws JSONException {

        bearing = jsonObject.getString("b");

        // ds, n, rn, y, rd and du arrive Base64-encoded; rd and du must decode to decimal text, or
        // Integer.parseInt throws NumberFormatException and construction fails.
        distance = new String(Base64.decode(jsonObject.getString("ds"), Base64.DEFAULT));

        if (jsonObject.has("m")) {
            modifier = jsonObject.getInt("m");
            // An m value outside the bounds of modifires throws ArrayIndexOutOfBoundsException
            // here, aborting construction.
            modifierString = context.getResources().getStringArray(R.array.modifires)[modifier];
        }

        name = new String(Base64.decode(jsonObject.getString("n"), Base64.DEFAULT));
        type = jsonObject.getInt("t");

        if (jsonObject.has("e")) {
            exit = jsonObject.getInt("e");
        }
        if (jsonObject.has("rn")) {
            rotaryName = new String(Base64.decode(jsonObject.getString("rn"), Base64.DEFAULT));
        }
        // An empty g or y string is skipped, so the lines or wayType stay null.
        if (jsonObject.has("g")) {
            if (!jsonObject.getString("g").equals(""))
                decodePolyline(jsonObject.getString("g"));
        }
        if (jsonObject.has("y")) {
            if (!jsonObject.getString("y").equals(""))
                wayType = new String(Base64.decode(jsonObject.getString("y"), Base64.DEFAULT));
        }
        if (jsonObject.has("rd")) {
            realDistance = Integer.parseInt(new String(Base64.decode(jsonObject.getString("rd"), Base64.DEFAULT)));
        }

        if (jsonObject.has("du")) {
            duration = Integer.parseInt(new String(Base64.decode(jsonObject.getString("du"), Base64.DEFAULT)));
        }
        // Speed cameras come as a JSON array string mapped by Jackson. On IOException the trace is
        // printed and the list becomes empty; if the text parses to null the list stays null, as
        // it does when sp is absent.
        if (jsonObject.has("sp")) {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, true);
            SpeedCameraDetails[] speedCameras = new SpeedCameraDetails[0];
            try {
                speedCameras = objectMapper.readValue(jsonObject.getString("sp"), SpeedCameraDetails[].class);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (speedCameras != null) {

                speedCameraList = new ArrayList<>(Arrays.asList(speedCameras));
            }
        }


        // Runs last because the flag bitmap is requested with modifier, which must already be
        // parsed.
        addMarker(jsonObject.getString("l"));
    }

    // Accepts text such as [1.5,2.5]: brackets are stripped, and the first two comma-separated
    // numbers become x and y before projection, the same order the polyline decoder uses for
    // longitude and latitude.
    private void addMarker( String point) {
        String[] data = point.replace("[", "").replace("]", "").split(",");
        MapPos position = MapView.projection.fromWgs84(new MapPos(Double.parseDouble(data[0]), Double.parseDouble(data[1])));
        MarkerStyleBuilder builder = new MarkerStyleBuilder();
        builder.setSize(12f);
        builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(getFlagBitmap(modifier)));
        // Turned off so the flag is not hidden when it overlaps other markers.
        builder.setHideIfOverlapped(false);
        MarkerStyle style = builder.buildStyle();
        points.add(new Marker(position, style));
    }

    // This version returns the same flag drawable whatever code is passed; being protected and
    // non-final, subclasses can vary it.
    protected Bitmap getFlagBitmap(int type) {
        return BitmapHelper.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
    }



    // Builds the caption from the with-name and without-name templates at index type, choosing by
    // whether name is empty and filling the placeholders per type with modifier text, bearing
    // label, exit text, rotary name or distance.
    private String buildCaption() {
        String caption = "";

        Map<String, String> labels = new HashMap<>();
        String captionWithoutName = context.getResources().getStringArray(R.array.instruction_caption_without_name)[type];
        String captionWithName = context.getResources().getStringArray(R.array.instruction_caption_with_name)[type];

        String[] bearings = context.getResources().getStringArray(R.array.bearings);
        String[] labelParts;
        String exitString = "";

        // Exit codes 9 and above leave exitString empty instead of indexing roundabout_exit; a
        // negative exit would throw.
        if (exit < 9) {
            exitString = context.getResources().getStringArray(R.array.roundabout_exit)[exit];
        }
        // Each bearings entry is split on the pipe into key and label, so an entry K|Label maps K
        // to Label; the map is rebuilt on every call.
        for (String id :
                bearings) {
            labelParts = id.split("\\|");
            labels.put(labelParts[0], labelParts[1]);
        }

        // Types not listed here, such as 12 or 13, return an empty caption; type itself must still
        // be a valid index into both arrays.
        switch (type) {
            case 1: {
                caption = "".equals(name) ? captionWithoutName : String.format(captionWithName, name);
                break;
            }
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                // Modifier 4 reuses the type 1 templates and ignores modifierString.
                if (modifier == 4) {
                    caption = context.getResources().getStringArray(R.array.instruction_caption_without_name)[1];
                    String temp = context.getResources().getStringArray(R.array.instruction_caption_with_name)[1];
                    caption = "".equals(name) ? caption : String.format(temp, name);
                } else {
                    caption = "".equals(name) ? String.format(captionWithoutName, modifierString) : String.format(captionWithName, name, modifierString);
                }
                break;
            }
            case 2: {
                // An unknown bearing key yields null, which String.format prints as the text null.
                caption = "".equals(name) ? String.format(captionWithoutName, labels.get(bearing)) : String.format(captionWithName, labels.get(bearing), name);
                break;
            }
            // Types 3 and 15 use the with-name template as is, with no arguments.
            case 3:
            case 15: {
                caption = captionWithName;
                break;
            }
            case 10: {
                caption = "".equals(name) ? String.format(captionWithoutName, exitString) : String.format(captionWithName, name, exitString);
                break;
            }
            // Index 16 of each array holds a roundabout template for an unnamed road; the rotary
            // name picks the with-name or without-name array, and name picks index 16 or the
            // type's own entry.
            case 11: {
                if ("".equals(rotaryName)) {
                    caption = "".equals(name)
                            ? String.format(context.getResources().getStringArray(R.array.instruction_caption_without_name)[16], modifierString, exitString)
                            : String.format(captionWithoutName, modifierString, exitString, name);

                } else {
                    caption = "".equals(name)
                            ? String.format(context.getResources().getStringArray(R.array.instruction_caption_with_name)[16], modifierString, rotaryName, exitString)
                            : String.format(captionWithName, modifierString, rotaryName, exitString, this.name);
                }
                break;
            }
            // Modifier 8 picks the without-name template; both variants receive distance and then
            // name.
            case 14: {
                caption = modifier == 8 ? String.format(captionWithoutName, distance, name) : String.format(captionWithName, distance, name);
                break;
            }
        }

        return caption;
    }

    // Mirrors buildCaption over the navigation arrays, but first overwrites modifierString with
    // the navigator_modifiers entry, which also changes later getDescription results.
    private String buildNavigationText() {
        String text = "";
        Map<String, String> labels = new HashMap<>();
        String captionWithoutName = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[type];
        String captionWithName = context.getResources().getStringArray(R.array.instruction_navigation_with_name)[type];
        modifierString = context.getResources().getStringArray(R.array.navigator_modifiers)[modifier];
        String[] bearings = context.getResources().getStringArray(R.array.bearings);
        String[] labelParts;
        String exitString = "";
        if (exit < 9) {
            exitString = context.getResources().getStringArray(R.array.roundabout_exit)[exit];
        }
        for (String id :
                bearings) {
            labelParts = id.split("\\|");
            labels.put(labelParts[0], labelParts[1]);
        }

        switch (type) {
            case 1: {
                text = "".equals(name) ? captionWithoutName : String.format(captionWithName, name);
                break;
            }
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {

                if (modifier == 4) {
                    text = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[1];
                    String temp = context.getResources().getStringArray(R.array.instruction_navigation_with_name)[1];
                    text = "".equals(name) ? text : String.format(temp, name);
                } else {
                    text = "".equals(name) ? String.format(captionWithoutName, modifierString) : String.format(captionWithName, name, modifierString);
                }
                break;
            }

            case 2: {
                text = "".equals(name) ? String.format(captionWithoutName, labels.get(bearing)) : String.format(captionWithName, labels.get(bearing), name);
                break;
            }
            case 3:
            case 15: {
                text = captionWithName;
                break;
            }
            case 10: {
                text = "".equals(name) ? String.format(captionWithoutName, exitString) : String.format(captionWithName, name, exitString);
                break;
            }
            // An exit above 0 uses the exit templates; exit 0 falls back to fixed literal
            // sentences, one of which inserts the road name.
            case 11: {
                if (exit > 0) {
                    if ("".equals(rotaryName)) {
                        text = "".equals(name)
                                ? String.format(context.getResources().getStringArray(R.array.instruction_navigation_without_name)[16], exitString)
                                : String.format(captionWithoutName, exitString, name);
                    } else {
                        text = "".equals(name)
                                ? String.format(context.getResources().getStringArray(R.array.instruction_navigation_with_name)[16], rotaryName, exitString)
                                : String.format(captionWithName, rotaryName, exitString);
                    }
                } else {
                    text = "".equals(name)
                            ? "\u0648\u0627\u0631\u062f \u0645\u06cc\u062f\u0627\u0646\u060c \u0634\u0648\u06cc\u062f."
                            : String.format(" \u0648\u0627\u0631\u062f\u0650 %s \u0634\u0648\u06cc\u062f.", name);
                }
                break;
            }
            case 14: {
                text = modifier == 8 ? String.format(captionWithoutName, distance, name) : String.format(captionWithName, distance, name);
                break;
            }
        }

        return text;
    }

    // Uses only the without-name navigation array, apart from the literal sentences for type 11
    // with exit 0, and also overwrites modifierString.
    private String buildShortNavigationText() {
        String text = "";
        Map<String, String> labels = new HashMap<>();
        String captionWithoutName = context.getResources().getStringArray(R.array.instruction_navigation_without_name)[type];
        modifierString = context.getResources().getStringArray(R.array.navigator_modifiers)[modifier];
        String[] bearings = context.getResources().getStringArray(R.array.bearings);
        String[] labelParts;
        String exitString = "";

        if (exit < 9) {
            exitString = context.getResources().getStringArray(R.array.roundabout_exit)[exit];
        }
        for (String id :
                bearings) {
            labelParts = id.split("\\|");
            labels.put(labelParts[0], labelParts[1]);
        }

        switch (type) {
            case 1: {
                text = captionWithoutName;
                break;
            }
            case 0:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {

                // Modifier 4 again borrows the type 1 entry instead of formatting the modifier
                // text.
                text = modifier == 4
                        ? context.getResources().getStringArray(R.array.instruction_navigation_without_name)[1]
                        : String.format(captionWithoutName, modifierString);
                break;
            }
            case 2: {
                text = String.format(captionWithoutName, labels.get(bearing));
                break;
            }
            case 3:
            case 15: {
                text = captionWithoutName;
                break;
            }
            case 10: {
                text = String.format(captionWithoutName, exitString);
                break;
            }
            case 11: {
                if (exit > 0) {
                    text = "".equals(name)
                            ? String.format(context.getResources().getStringArray(R.array.instruction_navigation_without_name)[16], exitString)
                            : String.format(captionWithoutName, exitString, name);
                } else {
                    text = "".equals(name)
                            ? "\u0648\u0627\u0631\u062f \u0645\u06cc\u062f\u0627\u0646\u060c \u0634\u0648\u06cc\u062f."
                            : String.format(" \u0648\u0627\u0631\u062f\u0650 %s \u0634\u0648\u06cc\u062f.", name);
                }
                break;
            }
            case 14: {
                text = String.format(captionWithoutName, distance, name);
                break;
            }

        }

        return text;
    }

    // After decodeRouteString unwraps the input, this follows the common encoded-polyline scheme:
    // each coordinate is a run of 5-bit chunks, each character minus 63, where a chunk of 32 or
    // more means another follows; the low bit of the gathered value marks a negative delta. Deltas
    // accumulate and are divided by 100000 before projection.
    public void decodePolyline(String route) {
        route = decodeRouteString(route);
        int index = 0;
        int lat = 0;
        int lng = 0;

        double g = Math.pow(10, 5);
        MapPosVector locationList = new MapPosVector();

        while (index < route.length()) {
            int b;
            int shift = 0;
            int result = 0;
            do {
                // Example: A is 65, so b is 2; being below 32 it ends the run with result 2, which
                // is even and gives delta 1, that is 0.00001 degrees. The character @ gives result
                // 1, odd, so the delta is ~0, which is -1.
                b = route.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;

            } while (b >= 0x20);
            int dlat = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = route.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;

            } while (b >= 0x20);
            int dlng = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
            lng += dlng;

            // Longitude goes in as x and latitude as y, matching addMarker.
            MapPos geoPoint = MapView.projection.fromWgs84(new MapPos((double) lng / g, (double) lat / g));
            locationList.add(geoPoint);
        }

        LineStyle style;

        // All six lines share locationList, so one decoded shape serves the route, alternate and
        // day or night navigator views.
        style = createLineStyle(0xA0068CF3);
        routingLine = new Line(locationList, style);

        style = createLineStyle(0xC0B8C0C6);
        alterRoutingLine = new Line(locationList, style);

        style = createNavigatorLineStyle(true, false);
        navigatorNightLine = new Line(locationList, style);

        style = createNavigatorLineStyle(true, true);
        navigatorNightLineBack = new Line(locationList, style);

        style = createNavigatorLineStyle(false, false);
        navigatorDayLine = new Line(locationList, style);

        style = createNavigatorLineStyle(false, true);
        navigatorDayLineBack = new Line(locationList, style);
    }

    public LineStyle createLineStyle(int color) {
        return buildLineStyle(color, 4);
    }

    // Back variants are 6 wide against 4 for front variants, and each night or day pair gets its
    // own colors.
    public LineStyle createNavigatorLineStyle(boolean isNight, boolean isBack) {
        int color = 0;
        float width = 4;
        if (isNight) {
            if (isBack) {
                color = 0xFF008ACC;
                width = 6;
            } else {
                color = 0xFF00AAF7;
            }
        } else {
            if (isBack) {
                color = 0xFF0662DD;
                width = 6;
            } else {
                color = 0xFF217CF1;
            }
        }

        return buildLineStyle(color, width);
    }

    // Shared by both style factories, so every route line gets the same stretch factor of 0.
    private LineStyle buildLineStyle(int color, float width) {
        LineStyleBuilder lineStyleBuilder2 = new LineStyleBuilder();
        lineStyleBuilder2.setColor(new Color(color));
        lineStyleBuilder2.setWidth(width);
        lineStyleBuilder2.setStretchFactor(0f);
        return lineStyleBuilder2.buildStyle();
    }

    // Swaps the first and last characters, Base64-decodes the result, then swaps the first and
    // last characters of the decoded text. Example: XabcY becomes YabcX before decoding. Both the
    // input and the decoded text need at least two characters, or substring throws
    // StringIndexOutOfBoundsException.
    @SuppressWarnings("ConstantConditions")
    private String decodeRouteString(String route) {
        String str = route.substring(route.length() - 1) + route.substring(1, route.length() - 1) + route.substring(0, 1);
        str = new String(Base64.decode(str, Base64.DEFAULT));
        str = str.substring(str.length() - 1) + str.substring(1, str.length() - 1) + str.substring(0, 1);
        return str;
    }

    // Prints every field, including the context and the full marker and line objects.
    @Override
    public String toString() {
        return "CarInstruction{" +
                "context=" + context +
                ", bearing='" + bearing + '\'' +
                ", type=" + type +
                ", modifier=" + modifier +
                ", modifierString='" + modifierString + '\'' +
                ", exit=" + exit +
                ", distance='" + distance + '\'' +
                ", name='" + name + '\'' +
                ", rotaryName='" + rotaryName + '\'' +
                ", points=" + points +
                ", routingLine=" + routingLine +
                ", alterRoutingLine=" + alterRoutingLine +
                ", navigatorNightLine=" + navigatorNightLine +
                ", navigatorNightLineBack=" + navigatorNightLineBack +
                ", navigatorDayLine=" + navigatorDayLine +
                ", navigatorDayLineBack=" + navigatorDayLineBack +
                ", message='" + message + '\'' +
                ", wayType='" + wayType + '\'' +
                ", realDistance=" + realDistance +
                ", duration=" + duration +
                ", totalDuration='" + totalDuration + '\'' +
                ", totalDistance='" + totalDistance + '\'' +
                ", speedCameraList=" + speedCameraList +
                '}';
    }

    // Car steps expose no price details and return null, so callers must check before iterating.
    @Override
    public List<PriceLabels.PriceLabel> getDetails() {
        return null;
    }
}
