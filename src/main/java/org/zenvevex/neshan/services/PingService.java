/*
 * Pings the backend and records the outcome in the "NESHAN" preferences under "ping_state". The
 * static ping method can be called directly with any context; the service only runs it on a new
 * thread. A successful reply stores the res.data string and the current time, then broadcasts
 * connectBroadcast or disconnectBroadcast depending on the current network state. An error stores
 * "offline" and leaves ping_time unchanged.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.tools.net.ApiClient;

public class PingService extends IntentService {


    public PingService() {
        super("PingService");
    }


    private void pingNow() {
        ping(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        new Thread(() -> pingNow()).start();
    }

    public static void ping(Context context) {
        ApiClient.getJson(buildPingParams(),
                json -> onPingSuccess(context, json),
                e -> onPingError(context, e));
    }

    private static void onPingSuccess(Context context, JSONObject responseObject) {
        SharedPreferences prefs = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        try {
            // If "res" or its "data" field is missing, getString throws before apply, so nothing
            // is stored and no broadcast is sent.
            edit.putString("ping_state", responseObject.getJSONObject("res").getString("data"));
            edit.putLong("ping_time", System.currentTimeMillis());
            edit.apply();

            // The broadcast reflects the device's network state at this moment, not the ping
            // result itself.
            context.sendBroadcast(new Intent(AppHelper.hasNetworkConnection(context) ? "connectBroadcast" :
                    "disconnectBroadcast"));

            Log.d("Ping status:", "Ping : " + responseObject.getJSONObject("res").getString("data"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void onPingError(Context context, Exception e) {
        SharedPreferences prefs = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("ping_state", "offline");
        edit.apply();

        Log.e("Ping error:", "Ping : " + e.getMessage());
    }

    /**
     * The "res" passed as resName here is the same name as the "res" object that onPingSuccess
     * reads from the reply.
     */
    public static Map<String, String> buildPingParams() {
        final Map<String, String> infoParams = new HashMap<>();
        infoParams.put("module", "NativeV6");
        infoParams.put("method", "ping");
        infoParams.put("resName", "res");
        return infoParams;
    }


}
