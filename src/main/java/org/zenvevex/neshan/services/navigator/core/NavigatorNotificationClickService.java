/*
 * Handles the navigator notification's actions. "open" brings up MainActivity2 with the action
 * OPEN_NAVIGATOR. "stop" stops navigation through NavigatorServiceResolver and then broadcasts
 * "navigatorBroadcast" with the extra action "stopNavigator". Null intents, empty actions and any
 * other action are ignored.
 */
package org.zenvevex.neshan.services.navigator.core;

import android.app.IntentService;
import android.content.Intent;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.util.StringUtils;
import org.zenvevex.neshan.handler.NavigatorServiceResolver;

public class NavigatorNotificationClickService extends IntentService {


    public NavigatorNotificationClickService() {
        super("NavigatorNotificationClickService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A switch on a null String throws NullPointerException, so the action is checked
            // before the switch.
            if (StringUtils.isNotEmpty(intent.getAction())) {
                switch (intent.getAction()) {
                    case "open": {
                        Intent i = new Intent(getBaseContext(), MainActivity2.class);
                        // This flag is needed to start an activity from a service context rather
                        // than an activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.setAction("OPEN_NAVIGATOR");
                        startActivity(i);
                        break;
                    }
                    case "stop": {
                        NavigatorServiceResolver.stopNavigator(getBaseContext());
                        Intent localIntent = new Intent("navigatorBroadcast");
                        localIntent.putExtra("action", "stopNavigator");
                        sendBroadcast(localIntent);
                        break;
                    }
                }
            }
        }
    }
}
