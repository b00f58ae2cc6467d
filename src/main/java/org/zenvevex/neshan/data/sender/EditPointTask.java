/*
 * Sends a point as an edit by reusing AddPointTask's flow with method editPoint and an extra
 * pointId field that holds the server id.
 */
package org.zenvevex.neshan.data.sender;

import android.content.Context;

import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import org.zenvevex.neshan.data.dao.PointDao;

public class EditPointTask extends AddPointTask {

	/**
	 * Shadows AddPointTask's field: this one is the server id, while the inherited one stays the
	 * local id used by the database queries.
	 */
	private int pointId;


	public EditPointTask(Context context, int requestId, int pointId, int localPointId) {
		super(context, requestId, pointId);
		try {
			PointDao pDao = new PointDao(context);
			this.pointId = pDao.getServerId(localPointId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public String saveState() {
		// Appends |serverId to the parent state, e.g. "12 <date> <time> 1|340"; restoreState
		// splits on the pipe and hands the left half to the parent.
		return String.format(Locale.US,"%s|%d",super.saveState(),pointId);
	}


	@Override
	public void restoreState(String content) {
		String[] parts = content.split("\\|");
		pointId = Integer.parseInt(parts[1]);
		super.restoreState(parts[0]);
	}

	@Override
	protected void putModuleHeader(Map<String, String> params) {
		params.put("module", "ZurichMobileV10");
		params.put("method", "editPoint");
	}

	@Override
	protected void putPointDetails(Map<String, String> params) throws SQLException {
		super.putPointDetails(params);
		// pointId is added even when the parent found no local row.
		params.put("pointId",String.valueOf(pointId));
	}

	@Override
	public boolean handleErrorResponse(int errorCode, JSONObject response) {
		// Codes -8, -7, -5 and -6 return true here, so for them the parent's local delete never
		// runs.
		if (errorCode==-8) {
			return true;
		}
		if (errorCode==-7)
			return true;

		if (errorCode == -5)
			return true;

		if (errorCode == -6)
			return true;

		return super.handleErrorResponse(errorCode,response);
	}
}
