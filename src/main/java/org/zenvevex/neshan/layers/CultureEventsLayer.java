/*
 * Fetches culture events from a JSON API, places a marker for each one, and opens an event's
 * details in the main activity when its marker is tapped. The constructor builds the shared marker
 * style before it sends the request, because parseEvents gives every new marker that style. All
 * event fields travel as marker metadata under the class name CULTURE_EVENTS_LAYER. accept matches
 * that name and reads the fields back in the order showCultureEventDetail takes them.
 */
package org.zenvevex.neshan.layers;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.map.overlay.ElementFilter;
import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.talsario.core.MapPos;
import org.talsario.styles.MarkerStyle;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Marker;
import org.talsario.vectorelements.VectorElement;

public class CultureEventsLayer extends MarkerDataSource implements ElementFilter {
    /**
     * One style object, shared by every event marker.
     */
    private MarkerStyle markerStyle;
    private final Context context;

    public CultureEventsLayer(Context context) {
        super(MapView.PROJECTION);
        this.context = context;
        buildMarkerStyle();
        loadEvents();
    }

    private void loadEvents() {
        // Parameters, including the login token, are built when the request is made; success goes
        // to parseEvents and failure goes to logError.
        ApiClient.getJson(buildRequestParams(), response -> parseEvents(response), error -> logError(error));
    }

    private static void logError(Exception error) {
        Log.e("error", error + "");
    }

    private void parseEvents(JSONObject response) {
        try {
            JSONObject resObject = response.getJSONObject("res");
            JSONArray dataArray = resObject.getJSONArray("data");

            // Each of the seven fields is required: a missing key throws JSONException and ends
            // the loop, while events added before it stay in the layer.
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject eventObject = dataArray.getJSONObject(i);
                int id = eventObject.getInt("id");
                MapPos location = new MapPos(eventObject.getDouble("x"), eventObject.getDouble("y"));
                String name = eventObject.getString("name");
                // The JSON keys dec, vahed and url are stored on the marker as description, unit
                // and link.
                String description = eventObject.getString("dec");
                String unit = eventObject.getString("vahed");
                String date = eventObject.getString("date");
                String link = eventObject.getString("url");

                addEventMarker(id, location, name, description, unit, date, link);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void buildMarkerStyle() {
        MarkerStyleBuilder builder = new MarkerStyleBuilder();
        builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_culture_event_marker)));
        builder.setSize(15);
        markerStyle = builder.buildStyle();
    }

    private void addEventMarker(int id, MapPos location, String name, String description, String unit, String date, String link) {
        Marker marker = new Marker(location, markerStyle);
        marker.setMetaDataElement("__class_name", "CULTURE_EVENTS_LAYER");
        // Metadata values are strings, so the id is stored as text and parsed back with
        // Integer.parseInt in accept.
        marker.setMetaDataElement("id", String.valueOf(id));
        marker.setMetaDataElement("name", name);
        marker.setMetaDataElement("description", description);
        marker.setMetaDataElement("unit", unit);
        marker.setMetaDataElement("date", date);
        marker.setMetaDataElement("link", link);
        add(marker);
    }

    private Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV6");
        params.put("method", "getOnlineLayer");
        params.put("id", "229");
        params.put("uuid", AppHelper.getLoginToken(context));
        params.put("resName","res");
        return params;
    }

    @Override
    public boolean accept(VectorElement element) {
        // The casts need context to be a MainActivity2; the detail call is posted with
        // runOnUiThread, and true is returned right away to claim the tap.
        if ("CULTURE_EVENTS_LAYER".equals(element.getMetaDataElement("__class_name"))) {

            ((MainActivity2) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    ((MainActivity2) context).showCultureEventDetail(Integer.parseInt(element.getMetaDataElement("id")),
                            element.getGeometry().getCenterPos(),
                            element.getMetaDataElement("name"),
                            element.getMetaDataElement("description"),
                            element.getMetaDataElement("unit"),
                            element.getMetaDataElement("date"),
                            element.getMetaDataElement("link"));

                }
            });

            return true;
        }
        // Elements tagged by any other class name are rejected.
        return false;
    }
}
