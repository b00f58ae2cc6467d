package org.zenvevex.neshan.data.sender;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import org.zenvevex.neshan.handler.AppHelper;

/**
 * Tells the server that this login token is signed out. The token is kept as the state, because
 * logging out clears the stored one right after the job is queued (ProfileManager.clearAllData).
 */
public class LogoutTask extends ApiRequest {

    private String token;

    public LogoutTask(Context context, int requestId) {
        super(context, requestId);
        this.token = AppHelper.getLoginToken(context);
    }

    @Override
    public String saveState() {
        return token;
    }

    @Override
    public void restoreState(String content) {
        this.token = content;
    }

    @Override
    public Map<String, String> buildParams(int counter) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "logout");
        putCommonParams(params, counter);
        params.put("uuid", token);
        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) {
        return true;
    }
}
