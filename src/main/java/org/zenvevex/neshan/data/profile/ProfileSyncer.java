package org.zenvevex.neshan.data.profile;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.tools.net.ApiClient;

/**
 * Updates user profile in background using calls to server
 */
public class ProfileSyncer {

    private final Context context;

    /**
     * Private constructor
     * @param context
     * Application context
     */
    private ProfileSyncer(Context context) {
        this.context = context;
    }

    /**
     * Create new instance of ProfileSyncer class
     * @param context Application context
     * @return New instance of ProfileSyncer class
     */
    public static ProfileSyncer create(Context context) {
        return new ProfileSyncer(context);
    }

    /**
     * Calls up server and asks for user profile and then apply received response
     */
    public void sync() {
        // Asynchronous. A response updates the shared UserProfile and then sends user tags. An
        // error is only logged, so the stored profile stays as it was.
        ApiClient.getJson(buildParams(),
                this::onResponse,
                ProfileSyncer::onError);
    }

    private void onResponse(JSONObject response) {
        applyProfile(response);
        AppHelper.sendUserTags(context);
    }

    private static void onError(Exception error) {
        Log.e("req", "err:" + error.getMessage());
    }

    /**
     * The profile must be under res.data. If either level is missing, the exception is printed and
     * the profile is left unchanged.
     */
    private void applyProfile(JSONObject response) {
        try {
            JSONObject userData = response
                    .getJSONObject("res")
                    .getJSONObject("data");
            UserProfile.getInstance(context).updateFromJson(userData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Map<String, String> buildParams() {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "profile");
        params.put("uuid", AppHelper.getLoginToken(context));
        // applyProfile reads the response under "res", the same name given here.
        params.put("resName", "res");
        return params;
    }

}
