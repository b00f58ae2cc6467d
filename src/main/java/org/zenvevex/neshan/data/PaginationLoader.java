/*
 * Downloads the user's points from the server page by page and stores each one through PointDao.
 * fetchPage sends one request carrying the last seen id; the response handler saves every item in
 * the data array and calls fetchPage again with the last item's id. The chain ends when a page is
 * empty, when no item yields an id, or when the response fails to parse. The class keeps no state:
 * paging progress lives only in the id passed along the chain.
 */
package org.zenvevex.neshan.data;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.data.dao.PointDao;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.talsario.core.MapPos;

/**
 * Pulls every page by chaining requests. Each response saves its items, then requests the page
 * after the last item's id.
 */
public class PaginationLoader {
    public static void fetchPage(Context context, int lastId) {
        // The next page is requested only from inside the response handler, so the requests of one
        // chain never overlap.
        ApiClient.getJson(buildRequestParams(context, lastId), response -> onResponse(context, response), null);
    }

    private static void onResponse(Context context, JSONObject response) {
        processResponse(context, response);
    }

    private static void processResponse(Context context, JSONObject response) {
        try {
            JSONObject jsonObject = response.getJSONObject("res");
            JSONArray jsonData = jsonObject.getJSONArray("data");
            // Stays 0 when the array is empty, which stops the chain below.
            int _id = 0;
            if (null != jsonData && jsonData.length() > 0) {
                for (int i = 0; i < jsonData.length(); i++) {
                    // Only the last item's id is kept, taken from the item itself so paging
                    // continues even when that item fails to save.
                    JSONObject item = jsonData.getJSONObject(i);
                    saveItem(context, item);
                    // optInt keeps the previous value when id is missing or not numeric. Example:
                    // ids 12 and 15, then an item with no id, leave _id at 15, so the next request
                    // asks for lastId 15.
                    _id = item.optInt("id", _id);
                }
            }

            // continue with the next page after the last item's id
            if (0 != _id) fetchPage(context, _id);
        } catch (JSONException e) {
            // A missing res or data key ends paging with nothing saved; a page entry that isn't an
            // object also lands here and stops the loop partway through the page.
            e.printStackTrace();
        }
    }

    /**
     * Returns the item's id, or 0 when any required field is missing or malformed or saving
     * throws. A missing or null player_id gives player id 0 and an empty name, and a missing
     * groupid gives 0. The coordinates enter MapPos as lng, lat and are converted from WGS84 into
     * the map projection before they are stored.
     */
    private static int saveItem(Context context, JSONObject jsonObject) {
        try {
            int id = jsonObject.getInt("id");
            String playerName = "";
            int playerId = 0;
            if (!jsonObject.isNull("player_id")) {
                playerId = jsonObject.getInt("player_id");
                playerName = jsonObject.getString("player_name");
            }
            int layerId = jsonObject.getInt("layer_id");
            int version = jsonObject.getInt("version");
            Map<Integer, String> metaData = parseMetadata(jsonObject.getJSONObject("metadata"));
            double lat = jsonObject.getDouble("lat");
            double lng = jsonObject.getDouble("lng");
            int groupId = jsonObject.has("groupid") ? jsonObject.getInt("groupid") : 0;
            new PointDao(context).savePoint(MapView.projection.fromWgs84(new MapPos(lng, lat)), layerId, false, playerId, playerName, id, version, 0, null, groupId, metaData, false);
            return id;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Turns each metadata key into an Integer and keeps JSON nulls as null values. Example:
     * {"3":"red","7":null} gives {3=red, 7=null}. A non-numeric key makes Integer.valueOf throw,
     * and saveItem's catch then skips the whole item.
     */
    private static Map<Integer, String> parseMetadata(JSONObject metadata) throws JSONException {
        Map<Integer, String> map = new HashMap<>();
        Iterator<String> keys = metadata.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            if (metadata.isNull(key)) {
                map.put(Integer.valueOf(key), null);
            } else {
                map.put(Integer.valueOf(key), metadata.getString(key));
            }
        }
        return map;
    }

    /**
     * Every request names the same module and method; only lastId changes from page to page, and
     * the login token is read again for each page. resName is set to "res", the same key
     * processResponse reads the payload from.
     */
    private static Map<String, String> buildRequestParams(Context context, int lastId) {
        Map<String, String> params = new HashMap<>();

        params.put("module", "ZurichMobileV10");
        params.put("method", "myPointPagination");
        params.put("resName", "res");
        params.put("lastId", String.valueOf(lastId));
        params.put("uuid", AppHelper.getLoginToken(context));

        return params;
    }
}
