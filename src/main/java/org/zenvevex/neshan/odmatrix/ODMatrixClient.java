package org.zenvevex.neshan.odmatrix;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.tools.net.ApiClient;

/**
 * Sends trip (origin-destination) data to the server: single positions in map coordinates with
 * the speed in km/h, flagged 0 at a trip's start, 1 on a reroute and 2 at its end, and the finished
 * travels queued in OdMatrixPrefs.
 */
public class ODMatrixClient {

    public void sendPointWithFlag(Context context, byte flag, int x, int y, short speed) {
        Map<String, String> params = buildPointParams(context, x, y, speed);
        params.put("flag", String.valueOf(flag));
        ApiClient.getJson(params, null, null);
    }

    public void sendPoint(Context context, int x, int y, short speed) {
        ApiClient.getJson(buildPointParams(context, x, y, speed), null, null);
    }

    private Map<String, String> buildPointParams(Context context, int x, int y, short speed) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "odPoint");
        params.put("uuid", AppHelper.getLoginToken(context));
        params.put("x", String.valueOf(x));
        params.put("y", String.valueOf(y));
        params.put("speed", String.valueOf(speed));
        params.put("time", String.valueOf(System.currentTimeMillis()));
        return params;
    }

    /**
     * Sends every queued travel at once. When the request fails or the server answers with an
     * error, the travels go back to the queue for the next finished trip.
     */
    void sendTravels(Context context) {
        final OdMatrixPrefs prefs = OdMatrixPrefs.getInstance(context);
        final List<Travel> travels = prefs.drainTravels();
        if (travels.isEmpty())
            return;

        JSONArray array = new JSONArray();
        try {
            for (Travel travel : travels) {
                JSONObject item = new JSONObject();
                item.put("origin", travel.origin);
                item.put("destination", travel.destination);
                item.put("distance", travel.distance);
                item.put("duration", travel.duration);
                item.put("stopCount", travel.stopCount);
                array.put(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "odTravels");
        params.put("uuid", AppHelper.getLoginToken(context));
        params.put("resName", "res");
        params.put("travels", array.toString());
        ApiClient.getJson(params, new ApiClient.ResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject res = response.optJSONObject("res");
                if (res == null || res.optInt("error", -1) != 0)
                    prefs.addTravels(travels);
            }
        }, new ApiClient.ErrorListener() {
            @Override
            public void onErrorResponse(Exception error) {
                prefs.addTravels(travels);
            }
        });
    }
}
