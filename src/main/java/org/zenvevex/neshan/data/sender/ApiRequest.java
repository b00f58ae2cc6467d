package org.zenvevex.neshan.data.sender;

import android.content.Context;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.tools.net.ApiClient;

/**
 * Base for queued server requests. A subclass supplies its parameters, saves and restores its own
 * fields as a string, and decides from the response whether its job is removed from the
 * JobManager.
 */
public abstract class ApiRequest {
    private final int requestId;
    final Context context;
    private String resName ;
    int isOnline;

    //region abstract methods
    //region save data methods
    /**
     * save request data as a string
     *
     * @return a string containing the data needed for finishing the job
     * @throws JSONException
     */
    public abstract String saveState() throws JSONException;

    /**
     * restore request data from a string created by saveState
     *
     * @param data data similar to the string the save function returns
     * @throws JSONException
     */
    public abstract void restoreState(String data) throws JSONException;
    //endregion

    //region build Params method
    /**
     * Build Params is a method for building all parameters of your api request.
     * Implementations call putCommonParams to add the parameters shared by all requests
     *
     * @param resIndex the name of res object is set to the value of this parameter
     * @return parameters of request based on this class parameters
     */
    public abstract Map<String, String> buildParams(int resIndex);
    //endregion

    //region handle response
    /**
     * called when the server response has no error
     *
     * @param response a json object containing the data part of the response
     * @return true if the job should be removed from the job manager
     */
    public abstract boolean handleResponse(JSONObject response);
    /**
     * called when the server response contains an error code
     *
     * @param errorCode the error in the response
     * @param response  a json object containing response from server
     * @return true if the job should be removed from the job manager
     */
    public boolean handleErrorResponse(int errorCode, JSONObject response) {
        // By default the job is kept after an error response, so it stays in the job manager.
        return false;
    }
    //endregion
    //endregion

    //region initial methods
    /**
     * @param context   context of the application
     * @param requestId id of request
     */
    ApiRequest(Context context, int requestId) {
        this.requestId = requestId;
        this.context = context;
        // Captured once at construction: 1 when the ping check reports online, otherwise 0. A
        // subclass's restoreState may overwrite it.
        this.isOnline = AppHelper.isPingOnline(context) ? 1 : 0;
    }

    /**
     * filling param with common parameters between all request types
     *
     * @param params params which are going to be sent through network
     * @param resIndex counter used for building res{counter} string
     */
    void putCommonParams(Map<String, String> params, int resIndex) {
        params.put("uuid", AppHelper.getLoginToken(context));
        // Also records resName, which processResponse later uses as the key into the server reply.
        params.put("resName", buildResName(resIndex));
    }
    //endregion

    //region getters and inner methods
    private String buildResName(int counter) {
        // E.g. counter 3 gives "res3"; the reply must then carry this request's result under
        // "res3". Each call overwrites the previous name.
        resName = "res" + counter;
        return resName;
    }

    /**
     * returning Request identifier
     *
     * @return Request identifier
     */
    public final int getRequestId() {
        return requestId;
    }

    /**
     * get generated response name for this request
     *
     * @return name of response object
     */
    public final String getResName() {
        return resName;
    }
    //endregion

    //region run method
    /**
     * sends the request to the server and removes the job from the job manager
     * once its response has been handled
     *
     * @param counter    res num
     * @param jobManager manager which is responsible for this job
     */
    public void fetch(int counter, JobManager jobManager) {
        Map<String, String> paramMap = buildParams(counter);

        ApiClient.getJson(paramMap, new ApiClient.ResponseListener() {
                    @Override
                    public void onResponse(Object resultObject) {
                        JSONObject object = (JSONObject) resultObject;
                        processResponse(object);
                    }

                    public void processResponse(JSONObject text) {
                        // Read when the reply arrives, so a later buildParams call with another
                        // counter changes which key is looked up.
                        String resName = getResName();
                        try {
                            // A missing res key or error field throws JSONException, which is only
                            // logged, so the job is kept.
                            JSONObject innerObject = text.getJSONObject(resName);
                            if (innerObject.getInt("error") == 0) {
                                // Exceptions from the handlers are logged and swallowed; the job
                                // is removed only when a handler returns true.
                                try {
                                    // success error code
                                    JSONObject data = innerObject.getJSONObject("data");
                                    if (handleResponse(data)) {
                                        jobManager.removeJob(getRequestId());
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            } else {
                                try {
                                    //fail error code
                                    if (handleErrorResponse(innerObject.getInt("error"), innerObject)) {
                                        jobManager.removeJob(getRequestId());
                                    }
                                } catch (Throwable e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }, null
        );
    }
    //endregion
}
