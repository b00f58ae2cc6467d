/*
 * Queues a report that a road is wrong and sends it later through Retrofit. The whole RoadError is
 * the state, written and read with Gson, so it survives a restart intact. submit unpacks its
 * fields into one call, sending the two enum fields by name and the login token read at send time,
 * and reports the job done only when a reply body arrives; a failure is only logged and the job
 * stays queued.
 */
package org.zenvevex.neshan.data.sender;

import android.content.Context;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.model2.RoadError;
import org.zenvevex.neshan.tools.database.ServiceFactory;

/**
 * Queued report of an error on a road, sent to road/setRoadError. The state is the RoadError as
 * JSON.
 */
class RoadErrorTask extends RemoteJob {

    private RoadError roadError;

    RoadErrorTask(Context context, int requestId, RoadError roadError) {
        super(context, requestId);
        this.roadError = roadError;
    }

    @Override
    public String saveState() {
        // A new Gson is made per call; restoreState reads with the same class, so the round trip
        // keeps every field Gson can map.
        return new Gson().toJson(roadError);
    }

    @Override
    public void restoreState(String content) {
        roadError = new Gson().fromJson(content, RoadError.class);
    }

    @Override
    protected void submit(final JobCallback callback) {
        // directionError and limitAccessError must be set, because their name() is called here; a
        // null in either throws before the request is queued.
        ServiceFactory.getNeshanService().setRoadError(AppHelper.getLoginToken(context),
                roadError.roadId, roadError.invalidName, roadError.newName, roadError.shapeError,
                roadError.directionError.name(), roadError.roadPublic, roadError.closed,
                roadError.limitAccessError.name(), roadError.uturn, roadError.description,
                roadError.x, roadError.y)
                .enqueue(new Callback<Boolean>() {
                    @Override
                    public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                        // Any non-null body completes the job; a non-2xx reply has a null body and
                        // leaves it queued.
                        if (response != null && response.body() != null) {
                            callback.onJobDone(getRequestId());
                        }
                    }

                    @Override
                    public void onFailure(Call<Boolean> call, Throwable t) {
                        // Without onJobDone the job stays for a later attempt.
                        t.printStackTrace();
                    }
                });
    }
}
