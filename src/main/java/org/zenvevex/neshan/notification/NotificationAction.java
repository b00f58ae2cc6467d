package org.zenvevex.neshan.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.services.NeshanNotificationClickService;
import org.zenvevex.neshan.services.OneSignalNotificationClickService;

/**
 * What a tap on a notification does; stored by name (payload key "action").
 * none marks it read only, open starts the app, intent starts the payload's own contentIntent, and
 * link opens the payload's uri.
 */
public enum NotificationAction {
    none, open, intent, link;

    /**
     * The activity intent for this action, or null when it opens nothing (none, and intent, whose
     * Intent travels in the payload instead).
     */
    public Intent toIntent(Context context, String uri) {
        switch (this) {
            case open:
                return new Intent(context, SplashScreenActivity.class);
            case link:
                if (TextUtils.isEmpty(uri))
                    return null;
                return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            default:
                return null;
        }
    }

    /**
     * The tap of a posted notification. intent starts payload.contentIntent with the notification
     * id added; the others go through a click service that marks the notification read and then
     * runs toIntent: OneSignalNotificationClickService (which also reports the open) for a push
     * with a OneSignal id, NeshanNotificationClickService otherwise.
     */
    public PendingIntent toPendingIntent(Context context, NotificationPayload payload) {
        if (this == intent && payload.contentIntent != null) {
            Intent target = new Intent(payload.contentIntent);
            target.putExtra("notification_id", payload.id);
            return PendingIntent.getActivity(context, payload.id, target, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Intent click;
        if (!TextUtils.isEmpty(payload.oneSignalId)) {
            click = new Intent(context, OneSignalNotificationClickService.class);
            click.putExtra("notification_id", payload.oneSignalId);
        } else {
            click = new Intent(context, NeshanNotificationClickService.class);
            click.putExtra("notification_id", payload.id);
        }
        click.putExtra("action", name());
        click.putExtra("uri", payload.deepLink);
        return PendingIntent.getService(context, payload.id, click, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
