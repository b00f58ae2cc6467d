package org.zenvevex.neshan.data.sender;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

import org.zenvevex.neshan.data.dao.PointDao;

/**
 * Sends the player's vote on whether a point is correct, identified by its server id. The state
 * format is "pointId valid isOnline", valid being 1 or 0.
 */
public class ValidatePointTask extends ApiRequest {

    private int pointId;
    private boolean valid;

    /**
     * The local id is turned into the server id here. If the lookup throws, pointId stays 0.
     */
    public ValidatePointTask(Context context, int requestId, int pointId, boolean valid) {
        super(context, requestId);
        this.valid = valid;
        try {
            PointDao pDao = new PointDao(context);
            this.pointId = pDao.getServerId(pointId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String saveState() {
        return String.format(Locale.US, "%d %d %d", pointId, valid ? 1 : 0, isOnline);
    }

    @Override
    public void restoreState(String content) {
        Scanner scanner = new Scanner(content);
        pointId = scanner.nextInt();
        valid = scanner.nextInt() == 1;
        if (scanner.hasNext())
            this.isOnline = scanner.nextInt();
        else
            this.isOnline = -1;
    }

    @Override
    public Map<String, String> buildParams(int counter) {
        Map<String, String> params = new HashMap<>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "validate");
        params.put("pointId", String.valueOf(pointId));
        params.put("isValid", valid ? "1" : "0");
        params.put("isOnline", String.valueOf(isOnline));
        putCommonParams(params, counter);
        return params;
    }

    @Override
    public boolean handleErrorResponse(int errorCode, JSONObject response) {
        if (errorCode == -1 || errorCode == -2 || errorCode == -3)
            return true;
        return super.handleErrorResponse(errorCode, response);
    }

    @Override
    public boolean handleResponse(JSONObject response) {
        return true;
    }
}
