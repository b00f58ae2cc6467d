/*
 * Handles a tap on a locally stored notification. It marks the notification read by its integer
 * id, then maps the "action" extra to a NotificationAction and starts the activity intent built
 * from the "uri" extra.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Intent;

import org.zenvevex.neshan.notification.NotificationAction;
import org.zenvevex.neshan.notification.NotificationStore;

public class NeshanNotificationClickService extends IntentService {


    public NeshanNotificationClickService() {
        super("NeshanNotificationClickService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        String actionType = intent.getExtras().getString("action");
        String action_uri = intent.getExtras().getString("uri");
        int notificationId = intent.getExtras().getInt("notification_id");

        NotificationStore nStore = new NotificationStore(getBaseContext());
        nStore.markReadByNotificationId(notificationId);

        // valueOf throws if the action string is null or matches no constant. A null intent opens
        // nothing.
        Intent openIntent = NotificationAction.valueOf(actionType).toIntent(getBaseContext(), action_uri);
        if (openIntent != null) {
            // NEW_TASK is required to start an activity from a service context.
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(openIntent);
        }
    }


}
