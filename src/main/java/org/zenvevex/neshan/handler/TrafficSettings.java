/*
 * Reads the traffic refresh time from the "SETTINGS" preferences file and returns 2 when
 * TRAFFIC_REFRESH_TIME has never been stored.
 */
package org.zenvevex.neshan.handler;

import android.content.Context;
import android.content.SharedPreferences;

@Deprecated
public class TrafficSettings {

    @Deprecated
    public static int getTrafficRefreshTime(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        return prefs.getInt("TRAFFIC_REFRESH_TIME", 2);
    }

}
