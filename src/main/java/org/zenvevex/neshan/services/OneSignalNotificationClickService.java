/*
 * Handles a tap on a push notification. It reports the open to the OneSignal REST API, marks the
 * stored notification read by its string key, and then starts the activity that the "action" and
 * "uri" extras map to. The report is sent first, and no callbacks are passed, so its outcome never
 * affects the rest.
 */
package org.zenvevex.neshan.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.onesignal.OneSignal;

import java.util.HashMap;
import java.util.Map;

import org.zenvevex.neshan.notification.NotificationAction;
import org.zenvevex.neshan.notification.NotificationStore;
import org.zenvevex.neshan.tools.net.ApiClient;

public class OneSignalNotificationClickService extends IntentService {


    public OneSignalNotificationClickService() {
        super("OneSignalNotificationClickService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        String actionType = intent.getExtras().getString("action");
        String action_uri = intent.getExtras().getString("uri");
        // The id here is a string key, which is why markReadByKey is used instead of the integer
        // lookup in NeshanNotificationClickService.
        String notificationId = intent.getExtras().getString("notification_id");

        reportOpened(getBaseContext(), notificationId);
        NotificationStore nStore = new NotificationStore(getBaseContext());
        nStore.markReadByKey(notificationId);

        Intent openIntent = NotificationAction.valueOf(actionType).toIntent(getBaseContext(), action_uri);
        if (openIntent != null) {
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(openIntent);
        }
    }

    /**
     * Sends a PUT to the notification's endpoint, with the notification id appended to the path.
     */
    private void reportOpened(Context context, String notificationId) {
        final String api = "https://onesignal.com/api/v1/notifications/" + notificationId;
        ApiClient.putJson(api, buildOpenedParams(context), null, null);
    }

    /**
     * The app id and player id come from the preferences file named after the OneSignal class. If
     * a value is missing, the map holds null for that key.
     */
    private Map<String, String> buildOpenedParams(Context context) {
        final Map<String, String> infoParams = new HashMap<>();
        infoParams.put("module", getOneSignalPrefs(context).getString("GT_APP_ID", null));
        infoParams.put("player_id", getOneSignalPrefs(context).getString("GT_PLAYER_ID", null));
        infoParams.put("opened", "true");
        return infoParams;
    }

    private SharedPreferences getOneSignalPrefs(Context context) {
        return context.getSharedPreferences(OneSignal.class.getSimpleName(), Context.MODE_PRIVATE);
    }


}
