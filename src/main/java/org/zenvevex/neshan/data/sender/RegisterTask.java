package org.zenvevex.neshan.data.sender;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registers the display name the user typed for the player of this login token. The state is the
 * bare name.
 */
public class RegisterTask extends ApiRequest {

    private String fullName;

    public RegisterTask(Context context, int requestId, String fullName) {
        super(context, requestId);
        this.fullName = fullName;
    }

    @Override
    public String saveState() {
        return fullName;
    }

    @Override
    public void restoreState(String content) {
        this.fullName = content;
    }

    @Override
    public Map<String, String> buildParams(int counter) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "register");
        params.put("name", fullName);
        putCommonParams(params, counter);
        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) {
        return true;
    }
}
