/*
 * Turns a server point record into a locally stored point. addPoint reads ids, metadata and
 * coordinates from the JSON, projects the WGS84 position into the map view's projection and saves
 * everything through PointDao. apply stores points as validated, while PointAddHandler calls
 * addPoint with isValidated set to false. For a validated point that the current player neither
 * made nor edited, a "Validation_count" preference is incremented under a lock shared by all
 * instances.
 */
package org.zenvevex.neshan.data.request.point;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.data.dao.Dao;
import org.zenvevex.neshan.data.dao.PointDao;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.data.request.PackAction;
import org.talsario.core.MapPos;

public class PointValidationHandler extends PackAction {

    /**
     * Static so that every handler instance serializes the counter's read and write; without it,
     * two threads could read the same count and lose an increment.
     */
    private static final Object lock = new Object();

    /**
     * Instantiates a new PointValidationHandler
     *
     * @param context Application context
     */
    public PointValidationHandler(Context context) {
        super(context);
    }

    /**
     * Save received point info in local database
     *
     * @param data Json object containing pack information
     * @param dao  Database object for point
     * @throws IOException   If input is not readable
     * @throws JSONException If inner point info is not valid
     */
    @Override
    public void apply(JSONObject data, Dao dao) throws IOException, JSONException {
        if (dao instanceof PointDao) {
            addPoint(data, true, (PointDao) dao);
        }
    }

    void addPoint(JSONObject data, boolean isValidated, PointDao dao) throws IOException, JSONException {
        int serverId = data.getInt("point_id");
        String userName = "";
        int userId = 0;
        // isNull is also true for an absent key, so a missing or null player_id leaves userId at 0
        // and userName empty. When player_id is present, player_name must be present too.
        if (!data.isNull("player_id")) {
            userId = data.getInt("player_id");
            userName = data.getString("player_name");
        }
        int layerType = data.getInt("layer_id");
        int version = data.getInt("version");
        Map<Integer, String> fields = parseMetadata(data.getJSONObject("metadata"));
        double lat = data.getJSONObject("shape").getDouble("lat");
        double lng = data.getJSONObject("shape").getDouble("lng");
        // MapPos takes x before y, so longitude goes first, then latitude.
        MapPos point = MapView.projection.fromWgs84(new MapPos(lng, lat));
        boolean isTrap;

        try {
            // A missing or non-integer isTrap logs the whole record under the tag "trapp" before
            // rethrowing, so the bad record shows in the log.
            isTrap = data.getInt("isTrap") == 1;
        } catch (Exception e) {
            Log.d("trapp", "data:" + data.toString());
            throw e;
        }

        int editorId = 0;
        if (!data.isNull("editor_id")) {
            editorId = data.getInt("editor_id");
        }
        String editorName = null;
        if (!data.isNull("editor_name")) {
            editorName = data.getString("editor_name");
        }
        int group_id = 0;
        // group_id is checked with has rather than isNull, so a group_id present but set to null
        // throws JSONException.
        if (data.has("group_id")) {
            group_id = data.getInt("group_id");
        }
        // Read only to validate the fields; the values are not used
        if (data.has("zoom_level_icon_visibility")) {
            data.getInt("zoom_level_icon_visibility");
        }
        if (data.has("zoom_level_text_visibility")) {
            data.getInt("zoom_level_text_visibility");
        }
        if (data.has("title_id")) {
            data.getInt("title_id");
        }


        try {

            dao.savePoint(point, layerType, isValidated,
                    userId, userName, serverId, version, editorId, editorName, group_id, fields, isTrap);

            if (isValidated) {
                // When nobody is logged in this is -1, and the editor and author ids are compared
                // against -1.
                int validatePlayerId = UserProfile.getInstance(context).getPlayerId();
                // Example: with current player 42, a point whose author is 42 is not counted. A
                // point with author 10 and editor 0 raises the count from 4 to 5.
                if(editorId != validatePlayerId && userId != validatePlayerId) {
                    synchronized (lock) {
                        SharedPreferences preferences = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
                        int lastCount = preferences.getInt("Validation_count", 0);
                        preferences.edit()
                                .putInt("Validation_count", lastCount + 1)
                                .apply();
                    }
                }
            }


        } catch (SQLException e) {


            // A failed save logs the server id and returns without counting, because the counter
            // update comes after savePoint.
            Log.e("error", "server_id:" + serverId);
            e.printStackTrace();
        }

    }

    /**
     * Keys must be integer strings, or Integer.valueOf throws NumberFormatException.
     * {"12":"Cafe","15":null} gives {12="Cafe", 15=null}, keeping null values as null entries.
     */
    private Map<Integer, String> parseMetadata(JSONObject data) throws JSONException {
        Map<Integer, String> fields = new HashMap<>();
        @SuppressWarnings("unchecked") Iterator<String> iter = data.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            if (data.isNull(key)) {
                fields.put(Integer.valueOf(key), null);
            } else {
                fields.put(Integer.valueOf(key), data.getString(key));
            }
        }
        return fields;
    }


}
