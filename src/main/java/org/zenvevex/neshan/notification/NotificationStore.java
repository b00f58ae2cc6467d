package org.zenvevex.neshan.notification;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The notification inbox: stored payloads in the preferences file "MESSAGE" (which logging out
 * clears), kept as a JSON array of NotificationPayload.toJson texts in the order they arrived.
 */
public class NotificationStore {

    private static final Object LOCK = new Object();
    private static final String KEY = "notifications";

    private final SharedPreferences prefs;

    public NotificationStore(Context context) {
        prefs = context.getSharedPreferences("MESSAGE", Context.MODE_PRIVATE);
    }

    private List<NotificationPayload> load() {
        List<NotificationPayload> payloads = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < array.length(); i++) {
                NotificationPayload payload = new NotificationPayload().fromJson(array.getString(i));
                if (payload != null)
                    payloads.add(payload);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payloads;
    }

    private void save(List<NotificationPayload> payloads) {
        JSONArray array = new JSONArray();
        for (NotificationPayload payload : payloads)
            array.put(payload.toJson());
        prefs.edit().putString(KEY, array.toString()).commit();
    }

    /**
     * Newest first.
     */
    public List<NotificationPayload> getNotifications() {
        synchronized (LOCK) {
            List<NotificationPayload> payloads = load();
            Collections.reverse(payloads);
            return payloads;
        }
    }

    /**
     * Adds the payload, replacing a stored one with the same id.
     */
    public void saveNotification(NotificationPayload payload) {
        synchronized (LOCK) {
            List<NotificationPayload> payloads = load();
            for (int i = payloads.size() - 1; i >= 0; i--) {
                if (payloads.get(i).id == payload.id)
                    payloads.remove(i);
            }
            payloads.add(payload);
            save(payloads);
        }
    }

    public void removeNotification(NotificationPayload payload) {
        synchronized (LOCK) {
            List<NotificationPayload> payloads = load();
            for (int i = payloads.size() - 1; i >= 0; i--) {
                if (payloads.get(i).id == payload.id)
                    payloads.remove(i);
            }
            save(payloads);
        }
    }

    public void markReadByNotificationId(int notificationId) {
        synchronized (LOCK) {
            List<NotificationPayload> payloads = load();
            for (NotificationPayload payload : payloads) {
                if (payload.id == notificationId)
                    payload.read = true;
            }
            save(payloads);
        }
    }

    /**
     * @param oneSignalId the id OneSignal gave the push
     */
    public void markReadByKey(String oneSignalId) {
        synchronized (LOCK) {
            List<NotificationPayload> payloads = load();
            for (NotificationPayload payload : payloads) {
                if (oneSignalId != null && oneSignalId.equals(payload.oneSignalId))
                    payload.read = true;
            }
            save(payloads);
        }
    }

    public void markAllRead() {
        synchronized (LOCK) {
            List<NotificationPayload> payloads = load();
            for (NotificationPayload payload : payloads)
                payload.read = true;
            save(payloads);
        }
    }

    public int countUnread() {
        synchronized (LOCK) {
            int count = 0;
            for (NotificationPayload payload : load()) {
                if (!payload.read)
                    count++;
            }
            return count;
        }
    }

    public void clearAll() {
        synchronized (LOCK) {
            prefs.edit().remove(KEY).commit();
        }
    }
}
