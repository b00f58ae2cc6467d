/*
 * Queues a report that a point is wrong and sends it later through Retrofit. The constructor turns
 * the local point id into the server id and the type ordinal into its enum name, so the saved
 * state already holds what the server takes. saveState writes the four fields as JSON and
 * restoreState reads them back, so both must use the same keys. submit reads the login token when
 * it sends, not from the state, and reports the job done only when a reply body arrives; a failure
 * is only logged, so the job stays queued.
 */
package org.zenvevex.neshan.data.sender;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.data.dao.PointDao;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.model2.PointError;
import org.zenvevex.neshan.tools.database.ServiceFactory;

/**
 * Queued report of an error on a point (closed, missing, moved, wrong information, duplicate),
 * sent to point/{serverId}/setPointError.
 */
class PointErrorTask extends RemoteJob {

    private int pointId;
    private String errorType;
    private String description;
    private String image;

    /**
     * The local id is turned into the server id here, and the type ordinal into its
     * PointError.PointErrorType name. If the lookup throws, pointId stays 0.
     */
    PointErrorTask(Context context, int requestId, int pointId, int errorType, String description, String image) {
        super(context, requestId);
        // errorType must be a valid ordinal of PointErrorType, or values()[errorType] throws
        // before any field is set; 0 gives the name of the first constant.
        this.errorType = PointError.PointErrorType.values()[errorType].name();
        this.description = description;
        this.image = image;
        try {
            // The lookup runs last, so the other three fields are already set when it throws.
            this.pointId = new PointDao(context).getServerId(pointId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String saveState() throws JSONException {
        // With org.json, putting a null value removes the key, so a null image is left out here
        // and restoreState turns it back into null.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("pointId", pointId);
        jsonObject.put("errorType", errorType);
        jsonObject.put("description", description);
        jsonObject.put("image", image);
        return jsonObject.toString();
    }

    @Override
    public void restoreState(String content) throws JSONException {
        JSONObject jsonObject = new JSONObject(content);
        pointId = jsonObject.getInt("pointId");
        errorType = jsonObject.getString("errorType");
        // A missing description comes back as "" rather than null.
        description = jsonObject.optString("description", "");
        image = jsonObject.has("image") ? jsonObject.getString("image") : null;
    }

    @Override
    protected void submit(final JobCallback callback) {
        // The token is read at send time, so a job restored after a new login is sent with the
        // current token.
        ServiceFactory.getNeshanService().setPointError(pointId, AppHelper.getLoginToken(context),
                errorType, image, description)
                .enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                        // Any non-null body, true or false, completes the job; a null body, which
                        // Retrofit gives for a non-2xx reply, leaves it queued.
                        if (response != null && response.body() != null) {
                            callback.onJobDone(getRequestId());
                        }
                    }

                    @Override
                    public void onFailure(Call<Boolean> call, Throwable t) {
                        // onJobDone is not called here, so the job stays for a later attempt.
                        t.printStackTrace();
                    }
                });
    }
}
