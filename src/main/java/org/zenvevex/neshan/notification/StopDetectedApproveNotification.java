/*
 * Reacts to a broadcast carrying a stop position in X and Y by offering the user a review
 * notification. For a user whose player id is above 0 and level above 1, it asks the server for
 * point errors at that position; showApproveNotification then builds the notification from those
 * errors or, without them, from point ids that NearbyPointFinder returns. Showing it also stores a
 * reminder time 60 hours ahead, while its dismiss button makes NeshanNotificationService store one
 * 30 days ahead.
 */
package org.zenvevex.neshan.notification;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.zenvevex.neshan.activities.SplashScreenActivity;
import org.zenvevex.neshan.model2.PointError;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.NotificationHelper;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.odmatrix.OdMatrixPrefs;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.NearbyPointFinder;
import org.talsario.core.MapPos;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class StopDetectedApproveNotification extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Missing coordinates default to 0.
        final double x = intent.getDoubleExtra("X", 0);
        final double y = intent.getDoubleExtra("Y", 0);
        UserProfile userProfile = UserProfile.getInstance(context);
        if (userProfile.getPlayerId() > 0 && userProfile.getLevel() > 1) {
            // The request is asynchronous; every outcome, including a failure or an empty body,
            // still reaches showApproveNotification, with null errors when the server gave none.
            ServiceFactory.getNeshanService().getPointErrorsByLocation(AppHelper.getLoginToken(context), x, y).enqueue(new Callback<ArrayList<PointError>>() {
                @Override
                public void onResponse(Call<ArrayList<PointError>> call, Response<ArrayList<PointError>> response) {
                    if (response != null && response.body() != null) {
                        showApproveNotification(context, x, y, response.body());
                    } else {
                        showApproveNotification(context, x, y, null);
                    }
                }

                @Override
                public void onFailure(Call<ArrayList<PointError>> call, Throwable t) {
                    t.printStackTrace();
                    showApproveNotification(context, x, y, null);
                }
            });
        }
    }


    // Without errors from the server, falls back to the points stored near the position.
    private void showApproveNotification(Context context, double x, double y, ArrayList<PointError> errors) {
        ArrayList<Integer> pids = null;
        int size;
        boolean isReviewList;
        // A non-empty server list selects the review screen; otherwise the nearby point ids
        // decide, and when there are none no notification appears.
        if (errors != null && errors.size() != 0) {
            isReviewList = true;
            size = errors.size();
        } else {
            isReviewList = false;
            pids = NearbyPointFinder.getNearbyPointIds(context, new MapPos(x, y));
            size = pids.size();
        }
        if (size > 0) {
            Intent intent = new Intent(context, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
            intent.putExtra("action", "open");
            if (isReviewList) {
                // The two targets get entity_list in different forms, PointError objects as a
                // parcelable list and point ids as a serializable ArrayList of Integer, so the
                // reader must match the target.
                intent.putParcelableArrayListExtra("entity_list", errors);
                intent.putExtra("target", "PointErrorReviewActivity");
            } else {
                intent.putExtra("entity_list", pids);
                intent.putExtra("target", "PointSubmissionActivity");
            }

            intent.putExtra("isStopDetectApprovePoint", true);

            intent.putExtra("X", x);
            intent.putExtra("Y", y);

            // Uses 50 as the request code, the same id this notification gets, so the service
            // cancels it and stores a reminder time 30 days ahead.
            PendingIntent dismiss = NeshanNotificationService.NotificationAction.approveTransparentPointDismiss.createPendingIntent(context, 50, null);
            NotificationCompat.Action dismissAction = new NotificationCompat.Action(R.drawable.ic_action_close, context.getString(R.string.notification_not_show_till_some_hours), dismiss);

            PendingIntent contentIntent = TaskStackBuilder.create(context).addNextIntent(intent)
                    .getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
            NotificationCompat.Action action = new NotificationCompat.Action(R.drawable.ic_action_done, context.getString(R.string.notification_open_review), contentIntent);


            // The id 50 set here is the one onHandleIntent in NeshanNotificationService checks for
            // its cancel action.
            NotificationHelper.show(context, new NotificationBuilder(context.getString(R.string.notification_transparent_approve_title), context.getString(R.string.notification_transparent_approve_desc))
                    .addAction(dismissAction)
                    .addAction(action)
                    .setId(50)
                    .setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131623942"))
                    .setLights(R.color.theme_color, 350, 350)
                    .setManualIntent(intent)
                    .setCancelTime(60)
                    .build());

            // Runs after every shown notification, so each one overwrites the stored time.
            scheduleReminder(context);
        }
    }

    private void scheduleReminder(Context context) {

        OdMatrixPrefs prefs = OdMatrixPrefs.getInstance(context);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar.HOUR adds 60 hours, i.e. two and a half days.
        calendar.add(Calendar.HOUR, 60);
        long millis = calendar.getTimeInMillis();
        prefs.setDismissApproveTransparentTime(millis);
    }


}
