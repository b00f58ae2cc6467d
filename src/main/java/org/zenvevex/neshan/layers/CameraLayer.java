/*
 * Fetches camera points from a JSON API and shows each one as a marker; tapping a marker opens its
 * details in the main activity. The constructor builds the shared marker style before it starts
 * the request, because every marker that parseCameras creates uses that style. Each marker carries
 * its id and title as metadata under the class name CAMERA_LAYER, which accept later matches and
 * reads back.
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

public class CameraLayer extends MarkerDataSource implements ElementFilter {
    /**
     * Shared by every camera marker and set once in the constructor.
     */
    private MarkerStyle markerStyle;
    private final Context context;

    public CameraLayer(Context context) {
        super(MapView.PROJECTION);
        this.context = context;
        buildMarkerStyle();
        loadCameras();
    }

    private void loadCameras() {
        // Success goes to parseCameras and failure goes to logError; the parameters are built at
        // call time, so the login token is read at that moment.
        ApiClient.getJson(buildRequestParams(), response -> parseCameras(response), error -> logError(error));
    }


    private static void logError(Exception error) {
        Log.e("error", error + "");
    }

    private void parseCameras(JSONObject response) {
        try {
            JSONObject resObject = response.getJSONObject("res");
            JSONArray dataArray = resObject.getJSONArray("data");

            // A missing or mistyped field throws JSONException and ends the loop, but markers
            // already added for earlier entries stay in the layer.
            for (int i = 0; i < dataArray.length(); i++) {
                JSONObject cameraObject = dataArray.getJSONObject(i);
                MapPos location = new MapPos(cameraObject.getDouble("x"), cameraObject.getDouble("y"));
                String title = cameraObject.getString("title");
                int id = cameraObject.getInt("id");

                addCameraMarker(id, location, title);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void buildMarkerStyle() {
        MarkerStyleBuilder builder = new MarkerStyleBuilder();
        builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(
                BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_camera)));
        builder.setSize(15);
        markerStyle = builder.buildStyle();
    }

    private void addCameraMarker(int id, MapPos location, String title) {
        Marker marker = new Marker(location, markerStyle);
        marker.setMetaDataElement("__class_name", "CAMERA_LAYER");
        // Metadata holds only strings, so the id is stored as text and parsed back in accept.
        marker.setMetaDataElement("id", String.valueOf(id));
        marker.setMetaDataElement("title", title);
        add(marker);
    }

    private Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "NativeV6");
        params.put("method", "getActiveImage");
        params.put("resName", "res");
        params.put("uuid", AppHelper.getLoginToken(context));
        return params;
    }

    @Override
    public boolean accept(VectorElement element) {
        // The casts need context to be a MainActivity2; the detail view is shown through
        // runOnUiThread, and true is returned at once to claim the tap.
        if ("CAMERA_LAYER".equals(element.getMetaDataElement("__class_name"))) {


            ((MainActivity2) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((MainActivity2) context).showCameraDetail(Integer.parseInt(element.getMetaDataElement("id")),
                            element.getMetaDataElement("title"),element.getGeometry().getCenterPos());
                }
            });

            return true;
        }
        // Elements tagged by any other class name are rejected.
        return false;
    }
}
