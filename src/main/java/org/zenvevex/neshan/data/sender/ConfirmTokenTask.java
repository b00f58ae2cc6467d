/*
 * Queued request that asks the server to confirm a new login token and, once it is accepted,
 * stores the token and refreshes data that depends on it.
 */
package org.zenvevex.neshan.data.sender;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import org.zenvevex.neshan.actions.ActionFactory;
import org.zenvevex.neshan.data.PaginationLoader;
import org.zenvevex.neshan.data.profile.ProfileSyncer;
import org.zenvevex.neshan.handler.AppHelper;

public class ConfirmTokenTask extends ApiRequest {
    private String token = "";
    /**
     * Holds the same Context given to the superclass; handleResponse uses this copy.
     */
    private Context context2;

    public ConfirmTokenTask(Context context, int requestID, String token) {
        super(context, requestID);
        this.context2 = context;
        this.token = token;
    }

    @Override
    public String saveState() {
        // The state is the raw token, so restoreState takes the whole string back unchanged.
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
        params.put("method", "confirmToken");
        params.put("newToken", token);
        putCommonParams(params,counter);
        return params;
    }

    @Override
    public boolean handleResponse(JSONObject response) {
        // The token is saved only after a successful reply; then profile sync, command fetch and
        // loading of page 0 run in that order.
        AppHelper.saveLoginToken(context2, token);
        ProfileSyncer.create(context2).sync();
        ActionFactory.getInstance(context2).fetchCommands();
        PaginationLoader.fetchPage(this.context2, 0);
        return true;
    }

    @Override
    public boolean handleErrorResponse(int errorCode, JSONObject response) {
        // Codes -1 and -5 return true without the base handling.
        if(errorCode == -1 || errorCode == -5)
            return true;
        return super.handleErrorResponse(errorCode, response);
    }
}
