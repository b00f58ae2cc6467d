/*
 * Turns a JSON response into RouteDetails for display. parse reads the "data" field as text, lets
 * Gson map it onto RouteSegmentData, and builds one RouteLayer per segment with its label, icon
 * index, path and flag markers. All layers go into a single instruction list inside a car-mode
 * RouteDetails. The context given to parse is stored in a field because the markers load their
 * flag drawable through it, so createMarkers only works after parse has set it.
 */
package org.zenvevex.neshan.routing.offline.route;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.utils.BitmapHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.routing.cache.RouteDetails;
import org.zenvevex.neshan.routing.instruction.RouteSegment;
import org.talsario.core.MapPos;
import org.talsario.styles.MarkerStyle;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Marker;

public class RouteParser {
    private Context context;

    /**
     * A missing "data" key only prints the JSONException, so the result holds one empty
     * instruction list. Gson parse errors are not caught here and reach the caller.
     */
    public RouteDetails parse(Context context, JSONObject jsonObject) {
        this.context = context;
        List<RouteSegmentData> routeSegmentDataList;
        Type listType = new TypeToken<List<RouteSegmentData>>() {
        }.getType();
        routeSegmentDataList = new ArrayList<>();
        try {
            Gson gson = new Gson();
            routeSegmentDataList = gson.fromJson(jsonObject.getString("data"), listType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        List<RouteSegment> routeLayers = new ArrayList<>();
        for (RouteSegmentData segment : routeSegmentDataList) {
            RouteLayer layer = new RouteLayer(context);
            layer.setText(segment.getLabel());
            layer.setIconIndex(segment.getIconIndex());
            layer.setPath(segment.getRoutePoints());
            layer.setMarkers(createMarkers(segment.getMarkerPositions()));
            routeLayers.add(layer);
        }

        List<List<RouteSegment>> routeInstructions = new ArrayList<>();
        routeInstructions.add(routeLayers);
        RouteDetails routeDetails = new RouteDetails(RouteDetails.TravelMode.Car);
        routeDetails.setRouteInstructions(routeInstructions);

        return routeDetails;
    }

    /**
     * Creates a new size-15 flag style and bitmap for every position, with values taken as MapPos
     * x then y. The markers stay visible even when they overlap others.
     */
    private List<Marker> createMarkers(List<Double[]> markerPositions) {
        List<Marker> markerList = new ArrayList<>();
        for (Double[] p : markerPositions) {
            MapPos mapPos = new MapPos(p[0],p[1]);
            MarkerStyleBuilder builder = new MarkerStyleBuilder();
            builder.setSize(15);
            builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(loadFlagBitmap()));
            builder.setHideIfOverlapped(false);
            MarkerStyle style = builder.buildStyle();
            Marker marker = new Marker(mapPos,style);
            markerList.add(marker);
        }
        return markerList;
    }

    private Bitmap loadFlagBitmap() {
        return BitmapHelper.drawableToBitmap(context.getResources().getDrawable(R.drawable.ic_flag));
    }
}
