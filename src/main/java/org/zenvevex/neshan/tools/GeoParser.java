/*
 * Reads a link from an Android intent into one or two points with optional titles, a mode and an
 * index, and can write them back out as Google Maps URLs. Short links on the configured link
 * domain are decoded from their last characters into an Open Location Code. Anything else, or a
 * short link that fails to decode, goes through query and coordinate parsing. Both paths end in
 * notifyFound, which projects the WGS84 points into map coordinates and then calls the listener.
 * The build methods project those points back to WGS84, so every point kept in the fields is in
 * map coordinates.
 */
package org.zenvevex.neshan.tools;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.NeshanConfig;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.routing.cache.RoutingUtils;
import org.zenvevex.neshan.util.StringUtils;
import org.talsario.core.MapPos;

/**
 * This class resolve any geo URL and convert to GMaps geo URL
 * WARNING : All data structures are in internal maps coordinate
 */
public class GeoParser {

    /**
     * Set only by the intent constructor; objects built from points keep it null.
     */
    private Context context;
    public enum Mode {location, direction, point}

    /**
     * Null for the point constructors, so notifyFound calls nothing for them.
     */
    private FindListener findListener;
    public Mode mode = Mode.location;
    /**
     * Holds map-projection coordinates once notifyFound has run, not latitude/longitude.
     */
    public MapPos pointA;
    public String titleA;
    public MapPos pointB;
    public String titleB;
    /**
     * Taken from the "i" query parameter, or left at 0 when that parameter is missing or not a
     * number.
     */
    public int index = 0;
    public String message;

    /**
     * Called synchronously from inside the intent constructor, so the listener receives the object
     * before the constructor returns.
     */
    public interface FindListener {
        void onFind(GeoParser geoParser);
    }

    /**
     * Parsing runs here; intent.getData() must be non-null, because parseIntent calls toString on
     * it straight away.
     */
    public GeoParser(Context context, Intent intent, FindListener findListener) {
        this.findListener = findListener;
        parseIntent(context, intent);
    }

    /**
     * The point is stored without projection, so the caller must pass map coordinates for
     * buildPointUrl's toWgs84 to give the right result.
     */
    public GeoParser(MapPos pointA) {
        this.pointA = pointA;
    }
    public GeoParser(MapPos pointA, int index) {
        this.pointA = pointA;
        this.index = index;
    }

    public GeoParser(MapPos pointA, String titleA, MapPos pointB, String titleB, int index) {
        this.pointA = pointA;
        this.titleA = titleA;
        this.pointB = pointB;
        this.titleB = titleB;
        this.index = index;
    }

    /**
     * The context is stored first because parseUri later uses it to write preferences.
     */
    private void parseIntent(Context context, Intent intent) {
        this.context = context;
        String uri = intent.getData().toString();

        if (uri.contains(context.getResources().getString(R.string.telegram_link_domain))) {
            try {
                // The final character is a digit from 1 upward that picks a prefix, so a link
                // ending in "3" uses array index 2. A non-digit or out-of-range value throws a
                // RuntimeException, which the catch handles.
                int i = Integer.parseInt(uri.substring(uri.length() - 1)) - 1;
                TypedArray types = context.getResources().obtainTypedArray(R.array.olc_prefixes);
                String type = types.getString(i);
                types.recycle();
                // The seven characters before that final digit carry the encoded suffix.
                String decode = OlcCodec.decodeSuffix(uri.substring(uri.length() - 8, uri.length() - 1));
                decode = (type + decode).toUpperCase();
                // A '+' goes in after the first eight characters, the position an Open Location
                // Code's separator needs.
                OlcCodec.CodeArea codeArea = OlcCodec.decode(decode.substring(0, 8) + "+" + decode.substring(8));
                // MapPos takes x = longitude and y = latitude, still in WGS84 here.
                pointA = new MapPos(codeArea.getLongitude(), codeArea.getLatitude());
            } catch (RuntimeException e) {
                // Not a short code: read it as an ordinary link.
                parseUri(intent.getData());
                return;
            }
            // The check is case-sensitive and runs against the whole link string.
            if (uri.contains("/MAP")) {
                mode = Mode.location;
            } else {
                mode = Mode.point;
            }
            notifyFound();
        } else {
            parseUri(intent.getData());
        }
    }

    /**
     * Later blocks overwrite earlier ones, so saddr replaces whatever q set in pointA and titleA.
     */
    private void parseUri(Uri uri) {

        // geo:lat,lng and geo:0,0?q=... are opaque URIs, which give no query parameters: read them as geo://...
        if (uri.isOpaque())
            uri = Uri.parse(uri.toString().replaceFirst(":", "://"));
        String q, saddr, daddr;
        int i;

        q = uri.getQueryParameter("q");
        saddr = uri.getQueryParameter("saddr");
        daddr = uri.getQueryParameter("daddr");
        uri.getQueryParameter("dirflg");
        // Integer.parseInt throws on a null parameter as well as on text, so both give index 0.
        try {
            i = Integer.parseInt(uri.getQueryParameter("i"));
        } catch (Exception e) {
            i = 0;
        }
        index = i;


        // Both numbers need exactly two digits before the point, so negative or single-digit
        // coordinates do not match. For "19.27493,50.13890 (name)", group 1 is 19.27493, group 2
        // is 50.13890 and group 4 is "name". groupCount() is always 4, so m.group(m.groupCount())
        // is the bracketed name, or null when there is none.
        String geoParserPattern = "(\\d{2}\\.\\d+),(\\d{2}\\.\\d+)[ ]?(\\((.+)\\))*";
        Pattern p = Pattern.compile(geoParserPattern);
        Matcher m;
        boolean found;

        //        19.27493,50.13890 (name)
        if (!StringUtils.isNotEmpty(q) && !StringUtils.isNotEmpty(saddr) && !StringUtils.isNotEmpty(daddr)) {
            m = p.matcher(uri.toString());
            found = m.find();
            if (found && m.groupCount() > 1 && StringUtils.isNotEmpty(m.group(1)) && StringUtils.isNotEmpty(m.group(2))) {
                // The first number is read as latitude (y) and the second as longitude (x).
                pointA = new MapPos(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1)));
            }
            if (found && m.groupCount() > 2 && StringUtils.isNotEmpty(m.group(m.groupCount()))) {
                titleA = m.group(m.groupCount());
            }
        }

        //            q=19.27493,50.13890 (name)
        if (StringUtils.isNotEmpty(q)) {
            m = p.matcher(q);
            found = m.find();
            if (found && m.groupCount() > 1 && StringUtils.isNotEmpty(m.group(1)) && StringUtils.isNotEmpty(m.group(2))) {
                pointA = new MapPos(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1)));
            }
            if (found && m.groupCount() > 2 && StringUtils.isNotEmpty(m.group(m.groupCount()))) {
                titleA = m.group(m.groupCount());
            }
        }

        //            saddr=19.27493,50.013890 (name)
        if (StringUtils.isNotEmpty(saddr)) {
            // Direction mode is set even when the value does not match, leaving the points unset.
            mode = Mode.direction;
            m = p.matcher(saddr);
            found = m.find();
            if (found && m.groupCount() > 1 && StringUtils.isNotEmpty(m.group(1)) && StringUtils.isNotEmpty(m.group(2))) {
                pointA = new MapPos(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1)));
            }
            if (found && m.groupCount() > 2 && StringUtils.isNotEmpty(m.group(m.groupCount()))) {
                titleA = m.group(m.groupCount());
            }
        }

        //            daddr=19.27493,50.013890 (name)
        if (StringUtils.isNotEmpty(daddr)) {
            mode = Mode.direction;
            m = p.matcher(daddr);
            found = m.find();
            if (found && m.groupCount() > 1 && StringUtils.isNotEmpty(m.group(1)) && StringUtils.isNotEmpty(m.group(2))) {
                pointB = new MapPos(Double.parseDouble(m.group(2)), Double.parseDouble(m.group(1)));
            }
            if (found && m.groupCount() > 2 && StringUtils.isNotEmpty(m.group(m.groupCount()))) {
                titleB = m.group(m.groupCount());
            }
        }
        // Runs after every link parsed on this path, whatever mode it gave.
        context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putString("routing_type_2", RoutingUtils.RoutingType.ROUTING_TYPE_CAR.name()).apply();
        notifyFound();
    }

    /**
     * Must run exactly once per parse, because it projects the fields in place and a second call
     * would project them again.
     */
    private void notifyFound() {
        if (pointA != null) {
            pointA = MapView.projection.fromWgs84(pointA);
        }
        if (pointB != null) {
            pointB = MapView.projection.fromWgs84(pointB);
        }
        // A direction link that gives only one point treats that point as the destination. For
        // example, saddr alone moves pointA and titleA into pointB and titleB.
        if (mode == Mode.direction && pointB == null && pointA != null) {
            pointB = new MapPos(pointA.getX(), pointA.getY());
            titleB = titleA;
            pointA = null;
            titleA = null;
        }
        if (findListener != null) {
            findListener.onFind(this);
        }
    }

    /**
     * Points are compared in map coordinates, and null is reported as out of bounds.
     */
    private boolean isInBounds(MapPos coordinate) {
        return coordinate != null && NeshanConfig.defaultEnvelope.getBounds().contains(coordinate);
    }

    public boolean isPointAInBounds() {
        return isInBounds(pointA);
    }

    public boolean isPointBInBounds() {
        return isInBounds(pointB);
    }

    public String buildPointUrl() {
        if (pointA != null) {
            MapPos pointA = MapView.projection.toWgs84(this.pointA);
            if (index != 0) {
                return String.format(Locale.ENGLISH, "http://maps.google.com/maps?i=%d&q=%f,%f", index,
                        pointA.getY(), pointA.getX());
            } else {
                return String.format(Locale.ENGLISH, "http://maps.google.com/maps?q=%f,%f",
                        pointA.getY(), pointA.getX());
            }
        }
        return null;
    }

    /**
     * Returns null unless both points are set. Otherwise one of four branches is chosen by which
     * titles are non-empty, and "&i=" is always added, even when index is 0.
     */
    public String buildRouteUrl() {

        if (pointA != null && pointB != null) {
            MapPos pointA = MapView.projection.toWgs84(this.pointA);
            MapPos pointB = MapView.projection.toWgs84(this.pointB);
            if (StringUtils.isNotEmpty(titleA) && StringUtils.isNotEmpty(titleB)) {
                return String.format(
                        Locale.ENGLISH,
                        "http://maps.google.com/maps?" +
                                "saddr=%f,%f(%s)"
                                + "&daddr=%f,%f(%s)"
                                + "&i=%d",
                        pointA.getY(),
                        pointA.getX(),
                        titleA,
                        pointB.getY(),
                        pointB.getX(),
                        titleB,
                        index);
            } else if (StringUtils.isNotEmpty(titleA) && !StringUtils.isNotEmpty(titleB)) {
                return String.format(
                        Locale.ENGLISH,
                        "http://maps.google.com/maps?" +
                                "saddr=%f,%f(%s)"
                                + "&daddr=%f,%f"
                                + "&i=%d",
                        pointA.getY(),
                        pointA.getX(),
                        titleA,
                        pointB.getY(),
                        pointB.getX(),
                        index);
            } else if (!StringUtils.isNotEmpty(titleA) && StringUtils.isNotEmpty(titleB)) {
                return String.format(
                        Locale.ENGLISH,
                        "http://maps.google.com/maps?" +
                                "saddr=%f,%f"
                                + "&daddr=%f,%f(%s)"
                                + "&i=%d",
                        pointA.getY(),
                        pointA.getX(),
                        pointB.getY(),
                        pointB.getX(),
                        titleB,
                        index);
            } else if (!StringUtils.isNotEmpty(titleA) && !StringUtils.isNotEmpty(titleB)) {
                // The four branches cover every title combination, so the final null is reached
                // only when a point is missing.
                return String.format(
                        Locale.ENGLISH,
                        "http://maps.google.com/maps?" +
                                "saddr=%f,%f"
                                + "&daddr=%f,%f"
                                + "&i=%d",
                        pointA.getY(),
                        pointA.getX(),
                        pointB.getY(),
                        pointB.getX(),
                        index);
            }
        }
        return null;
    }

    @Override
    public String toString() {
        // The points print in map coordinates, not WGS84.
        return "GeoParser{" +
                "findLocation=" + findListener +
                ", mode=" + mode +
                ", mapPosA=" + pointA +
                ", titleA='" + titleA + '\'' +
                ", mapPosB=" + pointB +
                ", titleB='" + titleB + '\'' +
                ", i=" + index +
                ", message='" + message + '\'' +
                '}';
    }
}
