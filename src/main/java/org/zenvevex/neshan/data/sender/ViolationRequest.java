/*
 * Sends one violation code to the server's check_violation method and saves itself so the job
 * manager can run it again later. saveState and restoreState round-trip the code and the online
 * flag as two space-separated integers. A successful response always lets the job be removed,
 * while an error response keeps it.
 */
package org.zenvevex.neshan.data.sender;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class ViolationRequest extends ApiRequest {
    private int violationCode;

    public ViolationRequest(Context context, int requestId, int violationCode) {
        super(context, requestId);
        this.violationCode = violationCode;
    }

    @Override
    public String saveState() {
        return String.format(Locale.US, "%d %d", violationCode, isOnline);
    }

    @Override
    public void restoreState(String state) {
        Scanner scanner = new Scanner(state);
        violationCode = scanner.nextInt();
        // A state holding only the code, such as "7", has no second token, so isOnline becomes -1
        // instead of the 0 or 1 the constructor sets.
        if (scanner.hasNext())
            isOnline = scanner.nextInt();
        else
            isOnline = -1;
    }

    @Override
    public Map<String, String> buildParams(int resIndex) {
        Map<String, String> params = new HashMap<>();

        params.put("module", "ZurichMobileV10");
        params.put("method", "check_violation");
        params.put("violation_code", violationCode + "");
        params.put("isOnline", String.valueOf(isOnline));

        putCommonParams(params, resIndex);
        return params;
    }

    @Override
    public boolean handleErrorResponse(int errorCode, JSONObject response){
        return super.handleErrorResponse(errorCode, response);
    }

    @Override
    public boolean handleResponse(JSONObject response) {
        return true;
    }
}
