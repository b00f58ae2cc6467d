/*
 * On any broadcast it receives, reschedules background jobs through AppHelper with a true flag,
 * then starts OD location tracking.
 */
package org.zenvevex.neshan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.odmatrix.ODLocationService;

public class DeviceBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppHelper.scheduleBackgroundJobs(context, true);
        ODLocationService.startTracking(context);
    }
}
