/*
 * Reacts to a broadcast by checking connectivity: when connected and the app is in the foreground
 * it pings on a new thread, and when not connected it broadcasts "disconnectBroadcast" and records
 * "offline" as ping_state in the "NESHAN" preferences.
 */
package org.zenvevex.neshan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.services.PingService;

public class NetworkChangeStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AppHelper.hasNetworkConnection(context)) {
            boolean isInForeground = AppHelper.isAppInForeground(context);
            // The ping runs on its own thread so onReceive returns without waiting for it; when
            // the app is not in the foreground nothing happens.
            if (isInForeground)
                new Thread(() -> pingInBackground(context)).start();
        } else {
            context.sendBroadcast(new Intent("disconnectBroadcast"));
            SharedPreferences preferences = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("ping_state", "offline");
            editor.apply();
        }
    }

    private static void pingInBackground(Context context) {
        PingService.ping(context);
    }

}
