package org.zenvevex.neshan.data.sender;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.talsario.core.MapPos;

import org.zenvevex.neshan.model2.RoadError;

/**
 * The queue of the user's work that is sent to the server when it can be. Every job is stored in
 * the preferences file "JOB_QUEUE" under its request id, as its class name and its saveState()
 * text, so queued work survives a restart. executeAll restores every stored job and sends it; a job
 * leaves the queue through removeJob (ApiRequest, once its reply is handled) or onJobDone
 * (RemoteJob).
 */
public class JobManager implements JobCallback {

    private static final String COUNTER_KEY = "counter";

    private static JobManager instance;

    private final Context context;
    private final SharedPreferences store;

    public static synchronized JobManager getInstance(Context context) {
        if (instance == null) {
            instance = new JobManager(context.getApplicationContext());
        }
        return instance;
    }

    private JobManager(Context context) {
        this.context = context;
        this.store = context.getSharedPreferences("JOB_QUEUE", Context.MODE_PRIVATE);
    }

    //region queue
    /**
     * Request ids increase across restarts; the last one given is kept under "counter".
     */
    private synchronized int nextRequestId() {
        int requestId = store.getInt(COUNTER_KEY, 0) + 1;
        store.edit().putInt(COUNTER_KEY, requestId).commit();
        return requestId;
    }

    /**
     * @param localPointId the local point row the job sends, or 0; deleteJobsForPoint finds jobs by
     *                     it
     */
    private synchronized void addJob(ApiRequest job, int localPointId) {
        try {
            JSONObject record = new JSONObject();
            record.put("type", job.getClass().getSimpleName());
            record.put("state", job.saveState());
            if (localPointId != 0)
                record.put("point", localPointId);
            store.edit().putString(String.valueOf(job.getRequestId()), record.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public synchronized void removeJob(int requestId) {
        store.edit().remove(String.valueOf(requestId)).commit();
    }

    @Override
    public void onJobDone(int requestId) {
        removeJob(requestId);
    }

    private synchronized List<Integer> storedJobIds() {
        List<Integer> ids = new ArrayList<>();
        for (String key : store.getAll().keySet()) {
            if (!key.equals(COUNTER_KEY))
                ids.add(Integer.parseInt(key));
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * Builds the job of the stored class with placeholder arguments, then gives it its saved
     * fields. Returns null for a class this manager does not know.
     */
    private ApiRequest restoreJob(int requestId, String type, String state) throws JSONException {
        ApiRequest job;
        switch (type) {
            case "AddPointTask":
                job = new AddPointTask(context, requestId, 0);
                break;
            case "EditPointTask":
                job = new EditPointTask(context, requestId, 0, 0);
                break;
            case "DeletePointTask":
                job = new DeletePointTask(context, requestId, 0);
                break;
            case "ImpactPointTask":
                job = new ImpactPointTask(context, requestId, 0);
                break;
            case "UnknownMethodTask":
                job = new UnknownMethodTask(context, requestId, 0);
                break;
            case "ValidatePointTask":
                job = new ValidatePointTask(context, requestId, 0, false);
                break;
            case "ConfirmTokenTask":
                job = new ConfirmTokenTask(context, requestId, "");
                break;
            case "ViolationRequest":
                job = new ViolationRequest(context, requestId, 0);
                break;
            case "RegisterTask":
                job = new RegisterTask(context, requestId, "");
                break;
            case "LogoutTask":
                job = new LogoutTask(context, requestId);
                break;
            case "PointErrorTask":
                job = new PointErrorTask(context, requestId, 0, 0, "", null);
                break;
            case "RoadErrorTask":
                job = new RoadErrorTask(context, requestId, null);
                break;
            case "AddPointWithMediaTask":
                job = new AddPointWithMediaTask(context, requestId, null, null, null, null);
                break;
            case "SaveUserEventTask":
                job = new SaveUserEventTask(context, requestId, null, null, null, 0, 0, 0);
                break;
            default:
                return null;
        }
        job.restoreState(state);
        return job;
    }

    /**
     * Sends every queued job, oldest first. The requests are asynchronous: a job stays queued
     * until its reply removes it, so an unreachable server leaves it for the next run. A stored job
     * that can no longer be read is dropped.
     */
    public void executeAll() {
        int counter = 0;
        for (int requestId : storedJobIds()) {
            ApiRequest job;
            try {
                JSONObject record = new JSONObject(store.getString(String.valueOf(requestId), ""));
                job = restoreJob(requestId, record.getString("type"), record.getString("state"));
            } catch (Exception e) {
                e.printStackTrace();
                job = null;
            }
            if (job == null) {
                removeJob(requestId);
                continue;
            }
            try {
                if (job instanceof RemoteJob)
                    ((RemoteJob) job).submit(this);
                else
                    job.fetch(counter++, this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the queued add and edit jobs of a local point that has not been sent yet.
     *
     * @return true if such a job was found and removed, false if none was queued (the point has
     * already gone to the server)
     */
    public synchronized boolean deleteJobsForPoint(int localPointId) {
        boolean deleted = false;
        for (Map.Entry<String, ?> entry : store.getAll().entrySet()) {
            if (entry.getKey().equals(COUNTER_KEY))
                continue;
            try {
                JSONObject record = new JSONObject((String) entry.getValue());
                if (record.optInt("point", 0) == localPointId) {
                    removeJob(Integer.parseInt(entry.getKey()));
                    deleted = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return deleted;
    }
    //endregion

    //region jobs
    public void addPointJob(int localPointId) {
        addJob(new AddPointTask(context, nextRequestId(), localPointId), localPointId);
    }

    public void editPointJob(int pointId, int localPointId) {
        addJob(new EditPointTask(context, nextRequestId(), pointId, localPointId), pointId);
    }

    public void deletePointJob(int localPointId) {
        addJob(new DeletePointTask(context, nextRequestId(), localPointId), 0);
    }

    public void viewPointJob(int pointId) {
        addJob(new ImpactPointTask(context, nextRequestId(), pointId), 0);
    }

    public void dontKnowJob(int pointId) {
        addJob(new UnknownMethodTask(context, nextRequestId(), pointId), 0);
    }

    public void validateJob(int pointId, boolean valid) {
        addJob(new ValidatePointTask(context, nextRequestId(), pointId, valid), 0);
    }

    public void confirmTokenJob(String token) {
        addJob(new ConfirmTokenTask(context, nextRequestId(), token), 0);
    }

    public void violationJob(int code) {
        addJob(new ViolationRequest(context, nextRequestId(), code), 0);
    }

    public void registerJob(String fullName) {
        addJob(new RegisterTask(context, nextRequestId(), fullName), 0);
    }

    public void logoutJob() {
        addJob(new LogoutTask(context, nextRequestId()), 0);
    }

    public void pointErrorJob(int poiId, int errorType, String description, String image) {
        addJob(new PointErrorTask(context, nextRequestId(), poiId, errorType, description, image), 0);
    }

    public void roadErrorJob(RoadError roadError) {
        addJob(new RoadErrorTask(context, nextRequestId(), roadError), 0);
    }

    public void addEventJob(MapPos position, String description, String imagePath, String audioPath) {
        addJob(new AddPointWithMediaTask(context, nextRequestId(), position, description, imagePath, audioPath), 0);
    }

    public void crowdReportJob(String type, MapPos snapped, MapPos gps, int speed, float degree, long time) {
        addJob(new SaveUserEventTask(context, nextRequestId(), type, snapped, gps, speed, degree, time), 0);
    }
    //endregion
}
