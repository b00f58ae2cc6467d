package org.zenvevex.neshan.data.sender;

import android.content.Context;

import java.util.Map;

import org.json.JSONObject;

/**
 * A queued job sent through its own Retrofit call instead of the res-keyed request of ApiRequest.
 * It reports success through JobCallback.onJobDone; until then it stays in the JobManager.
 */
abstract class RemoteJob extends ApiRequest {

    RemoteJob(Context context, int requestId) {
        super(context, requestId);
    }

    /**
     * Sends the job; calls callback.onJobDone(getRequestId()) once the server has accepted it.
     */
    protected abstract void submit(JobCallback callback);

    @Override
    public Map<String, String> buildParams(int resIndex) {
        return null;
    }

    @Override
    public boolean handleResponse(JSONObject response) {
        return false;
    }
}
