package org.zenvevex.neshan.notification;

import android.content.Context;

import org.json.JSONObject;

/**
 * Builds a notification from the JSON of a push (OneSignal additionalData) or a server "message"
 * command; it reads the keys NotificationPayload.toJson writes.
 */
public class JsonNotificationFactory {

    /**
     * @return the payload, or null when the JSON has neither title nor message or names an unknown
     * style or action
     */
    public static NotificationPayload fromJson(Context context, JSONObject json) {
        try {
            NotificationPayload payload = new NotificationPayload();
            payload.title = json.optString("title", "");
            payload.message = json.optString("message", "");
            if (payload.title.isEmpty() && payload.message.isEmpty())
                return null;
            payload.date = json.optString("date", "");
            payload.setTextColors(json.optString("titleTextColor", payload.titleTextColor),
                    json.optString("messageTextColor", payload.messageTextColor));
            payload.largeIconUrl = json.optString("largeIconUrl", null);
            payload.backgroundUrl = json.optString("backgroundUrl", null);
            payload.setLocation(json.optDouble("x", 0), json.optDouble("y", 0), json.optDouble("r", 0));
            payload.priority = NotificationStyle.valueOf(json.optString("model", payload.priority.name()));
            payload.clickAction = NotificationAction.valueOf(json.optString("action", payload.clickAction.name()));
            payload.deepLink = json.optString("uri", payload.deepLink);
            payload.show = json.optBoolean("show", payload.show);
            payload.store = json.optBoolean("store", payload.store);
            payload.extraJson = json.optJSONObject("jsonObject");
            return payload;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
    }
}
