/*
 * Queued job that reports one user event of a given type, with snapped and GPS positions, speed,
 * degree and capture time, through MapDataApi.saveEvent. Its state is kept as JSON so it survives
 * restarts. submit sends the time as the gap between capture and sending. The job is reported done
 * only on a reply whose body is non-null.
 */
package org.zenvevex.neshan.data.sender;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.talsario.core.MapPos;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import org.zenvevex.neshan.api.MapDataApi;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.tools.database.ServiceFactory;

public class SaveUserEventTask extends RemoteJob {

    private MapPos snappedPosition;
    private MapPos gpsPosition;
    private int speed;
    private float degree;
    /**
     * Same millisecond scale as System.currentTimeMillis, since submit subtracts the two.
     */
    private long currentTime;
    private String type;

    SaveUserEventTask(Context context, int requestId, String type,
                      MapPos snappedPosition,
                      MapPos gpsPosition,
                      int speed,
                      float degree,
                      long currentTime ) {
        super(context, requestId);
        this.snappedPosition = snappedPosition;
        this.gpsPosition = gpsPosition;
        this.type = type;
        this.speed = speed;
        this.degree = degree;
        this.currentTime = currentTime;
    }

    @Override
    public String saveState() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", type);
        jsonObject.put("snappedX", snappedPosition.getX());
        jsonObject.put("snappedY", snappedPosition.getY());
        jsonObject.put("gpsX", gpsPosition.getX());
        jsonObject.put("gpsY", gpsPosition.getY());
        jsonObject.put("speed", speed);
        jsonObject.put("degree", degree);
        jsonObject.put("currentTime", currentTime);
        return jsonObject.toString();
    }

    @Override
    public void restoreState(String content) throws JSONException {
        JSONObject jsonObject = new JSONObject(content);
        // Each field is restored only if its keys are present, and a missing key leaves the field
        // at its current value; submit dereferences both positions, so the constructor or this
        // method must set them.
        if (jsonObject.has("gpsX") && jsonObject.has("gpsY"))
            gpsPosition = new MapPos(jsonObject.getDouble("gpsX"), jsonObject.getDouble("gpsY"));

        if (jsonObject.has("snappedX") && jsonObject.has("snappedY"))
            snappedPosition = new MapPos(jsonObject.getDouble("snappedX"),jsonObject.getDouble("snappedY"));

        if(jsonObject.has("speed"))
            speed = jsonObject.getInt("speed");

        if(jsonObject.has("degree"))
            degree = (float) jsonObject.getDouble("degree");

        if (jsonObject.has("type"))
            type = jsonObject.getString("type");

        if (jsonObject.has("currentTime"))
            currentTime = jsonObject.getLong("currentTime");
    }

    @Override
    protected void submit(final JobCallback callback) {
        MapDataApi service = ServiceFactory.getNeshanService();
        // Absolute gap: an event captured 1500 ms ago sends 1500, and so does one stamped 1500 ms
        // ahead of the current clock.
        long timeDiff = Math.abs(currentTime - System.currentTimeMillis());
        service.saveEvent(AppHelper.getLoginToken(context),
                type, snappedPosition.getX(), snappedPosition.getY(), gpsPosition.getX(), gpsPosition.getY(),
                speed,
                degree,
                timeDiff)
                .enqueue(new Callback<Boolean>() {
            @Override
            public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                // A non-null response.body() marks the job done. onFailure does nothing, so the job
                // is not reported done.
                if (response != null && response.body() != null) {
                    callback.onJobDone(getRequestId());
                }
            }

            @Override
            public void onFailure(Call<Boolean> call, Throwable t) {
            }
        });

    }
}
