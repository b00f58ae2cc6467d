/*
 * Queued request that asks the server to delete a point, identified by its server id rather than
 * its local id.
 */
package org.zenvevex.neshan.data.sender;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

import org.zenvevex.neshan.data.dao.PointDao;

public class DeletePointTask extends ApiRequest{

	private int pointId;


	public DeletePointTask(Context context, int requestID, int pointId) {
		super(context, requestID);
        try {
            PointDao pDao = new PointDao(context);
            // The local id is swapped for the server id at construction; if the lookup throws,
            // pointId keeps its default 0.
            this.pointId = pDao.getServerId(pointId);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

	@Override
	public String saveState() {
		// Saves e.g. "340 1"; restoreState sets isOnline to -1 when the second number is absent.
		return String.format(Locale.US,"%d %d", pointId,isOnline);
	}

	@Override
	public void restoreState(String content) {
		Scanner scanner = new Scanner(content);
		pointId = scanner.nextInt();
		if(scanner.hasNext())
			this.isOnline = scanner.nextInt();
		else
			this.isOnline= -1;
	}

	@Override
	public Map<String, String> buildParams(int counter) {
		Map<String,String> params = new HashMap<>();
		params.put("module","ZurichMobileV10");
		params.put("method","DeletePoint");
		params.put("pointId", String.valueOf(pointId));
        params.put("isOnline",String.valueOf(isOnline));
        putCommonParams(params,counter);

		return params;
	}

	@Override
	public boolean handleErrorResponse(int errorCode, JSONObject response) {
		// Adds no error codes of its own; every code goes to the base handling.
		return super.handleErrorResponse(errorCode, response);
	}

	@Override
	public boolean handleResponse(JSONObject response) {
		// A successful reply needs no local change, so it always returns true.
		return true;
	}

}
