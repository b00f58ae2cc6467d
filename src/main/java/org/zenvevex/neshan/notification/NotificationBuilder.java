package org.zenvevex.neshan.notification;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.ColorRes;
import android.support.v4.app.NotificationCompat;

/**
 * Builds the payload of a notification the app raises itself (a badge, the stop-detected prompt),
 * for handler/NotificationHelper.show.
 */
public class NotificationBuilder {

    private final NotificationPayload payload;

    public NotificationBuilder(String title, String message) {
        payload = new NotificationPayload();
        payload.title = title;
        payload.message = message;
    }

    public NotificationBuilder addAction(NotificationCompat.Action action) {
        payload.addAction(action);
        return this;
    }

    public NotificationBuilder setId(int id) {
        payload.id = id;
        return this;
    }

    public NotificationBuilder setSound(Uri uri) {
        payload.setSoundUri(uri);
        return this;
    }

    /**
     * The LED colour resource and its on/off times in milliseconds, in the order NotificationHelper
     * hands them to the system; the helper resolves the colour.
     */
    public NotificationBuilder setLights(@ColorRes int color, int onMs, int offMs) {
        payload.setLed(color, onMs, offMs);
        return this;
    }

    /**
     * A tap starts this activity intent.
     */
    public NotificationBuilder setManualIntent(Intent intent) {
        payload.contentIntent = intent;
        payload.clickAction = NotificationAction.intent;
        return this;
    }

    /**
     * The notification is removed after this many minutes.
     */
    public NotificationBuilder setCancelTime(int minutes) {
        payload.progress = minutes;
        return this;
    }

    public NotificationBuilder setLargeIcon(Bitmap icon, String url) {
        payload.setLargeIcon(icon, url);
        return this;
    }

    public NotificationPayload build() {
        return payload;
    }
}
