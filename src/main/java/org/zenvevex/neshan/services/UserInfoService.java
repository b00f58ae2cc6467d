/*
 * Sends a getInfo request with device and login details to the backend, with no callbacks, so the
 * reply is ignored. The request carries the login token, device model, the fixed version "18", the
 * Android release, the display metrics as text and the is_active flag from the intent.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.tools.net.ApiClient;

public class UserInfoService extends IntentService {

    private boolean active;

    public UserInfoService() {
        super("UserInfoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try {
            // If the intent has no extras, the exception is printed and active keeps its earlier
            // value, which is false on a fresh instance. getBoolean also returns false when the
            // key is absent.
            active = intent.getExtras().getBoolean("is_active");
        } catch (Exception e) {
            e.printStackTrace();
        }

        sendInfo();
    }

    private void sendInfo() {
        ApiClient.getJson(buildInfoParams(), null, null);
    }

    private Map<String, String> buildInfoParams() {
        final Map<String, String> infoParams = new HashMap<>();
        infoParams.put("module", "NativeV6");
        infoParams.put("method", "getInfo");
        infoParams.put("resName", "res");
        infoParams.put("uuid", AppHelper.getLoginToken(this));
        infoParams.put("model", Build.MODEL);
        infoParams.put("version", "18");
        infoParams.put("android", Build.VERSION.RELEASE);
        // The display metrics are sent as their string form, concatenated onto an empty string.
        infoParams.put("screen", "" + getResources().getDisplayMetrics());
        infoParams.put("is_active", "" + active);
        return infoParams;
    }
}
