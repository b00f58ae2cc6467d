/*
 * Carries out the actions behind notification buttons. Each NotificationAction constant builds,
 * through createPendingIntent, a PendingIntent that starts this service with the notification id
 * and an optional bundle. onHandleIntent cancels that notification, then dispatches on the action
 * to answer or share a where-is location request with the server, open a person screen, open a
 * downloaded package, or push back a reminder time. The three request fields are refilled by
 * initRequestFields before every server call.
 */
package org.zenvevex.neshan.notification;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.model2.ApprovalOption;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.NotificationHelper;
import org.zenvevex.neshan.odmatrix.ODLocationService;
import org.zenvevex.neshan.odmatrix.OdMatrixPrefs;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.util.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NeshanNotificationService extends IntentService {
    /**
     * Key of the Bundle extra that createPendingIntent stores and the action cases read.
     */
    private static String extraBundleKey = "more";
    private int userId;
    private String deviceId;
    private String cityName;

    public NeshanNotificationService() {
        super("NeshanNotificationService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // The Intent action is the constant's name set by createPendingIntent; any other string,
        // or none, makes valueOf throw.
        NotificationAction action = NotificationAction.valueOf(intent.getAction());
        int notificationId = intent.getIntExtra("notificationId", 0);
        // Zero, the default when the extra is missing, skips the cancel.
        if (notificationId > 0) {
            NotificationHelper.cancelNotification(this, notificationId);
        }

        // The cancel action has no case below; only for notification 50, the id the stop-detect
        // approval notification uses, does it push the reminder time back.
        if (notificationId == 50 && action == NotificationAction.cancel) {
            postponeReminder();
        }
        switch (action) {

            // Comes from the dismiss button of the stop-detect approval notification and stores a
            // reminder time 30 days ahead.
            case approveTransparentPointDismiss: {
                postponeReminder();
            }
            break;

            case installUpdate: {
                // This case and those below read from the bundle under extraBundleKey, so their
                // PendingIntent must be created with a non-null bundle.
                String address = intent.getBundleExtra(extraBundleKey).getString("address");
                installUpdate(address);
            }
            break;

            case acceptWhereIS: {
                int playerId = intent.getBundleExtra(extraBundleKey).getInt("playerId");
                sendResponse(playerId, ApprovalOption.Accept);

                // Accept, always and send also broadcast "where-is"; reject and no-send do not.
                broadcastWhereIs(this);
            }
            break;
            case rejectWhereIs: {
                int playerId = intent.getBundleExtra(extraBundleKey).getInt("playerId");
                sendResponse(playerId, ApprovalOption.Reject);
            }
            break;
            case alwaysWhereIs: {
                int playerId = intent.getBundleExtra(extraBundleKey).getInt("playerId");
                sendResponse(playerId, ApprovalOption.Always);

                broadcastWhereIs(this);
            }
            break;
            case sendWhereIs: {
                int playerId = intent.getBundleExtra(extraBundleKey).getInt("playerId");
                sendWhereIsLocation(playerId);

                broadcastWhereIs(this);
            }
            break;
            case noSendWhereIs: {
                int playerId = intent.getBundleExtra(extraBundleKey).getInt("playerId");
                sendNoResponse(playerId);
            }
            break;
            case showWhereIs: {
                int playerId = intent.getBundleExtra(extraBundleKey).getInt("playerId");
                String title = intent.getBundleExtra(extraBundleKey).getString("title");
                showPersonActivity(playerId, title);
            }
            break;

        }
    }

    private void showPersonActivity(int playerId, String title) {
        // Opens MainActivity2 in a fresh task cleared of earlier activities, carrying the
        // showPerson action with the player id and title.
        Intent openIntent = new Intent(this, MainActivity2.class);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        openIntent.putExtra("action", "showPerson");
        openIntent.putExtra("playerId", playerId);
        openIntent.putExtra("title", title);
        startActivity(openIntent);
    }

    // Answers the request without a position (all values -1).
    private void sendNoResponse(int playerId) {
        initRequestFields();
        ServiceFactory.getWhereisService().updateLocation(userId, deviceId, cityName, playerId, -1.0, -1.0, -1.0, -1).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private void sendWhereIsLocation(int playerId) {
        initRequestFields();
        // Sends the location that loadLastLocation returns, as longitude, latitude, accuracy and
        // fix time.
        Location lastLocation = ODLocationService.loadLastLocation(this);
        ServiceFactory.getWhereisService().updateLocation(userId, deviceId, cityName, playerId, lastLocation.getLongitude(), lastLocation.getLatitude(), lastLocation.getAccuracy(), lastLocation.getTime()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // Only a 2xx reply records the send, under "send_" plus the player id in the
                // WhereIs preferences; e.g. player 7 gets key send_7 set to the current epoch
                // milliseconds.
                if (response != null && response.code() >= 200 && response.code() < 300) {
                    SharedPreferences.Editor preferences = getSharedPreferences("WhereIs", Context.MODE_PRIVATE).edit();
                    preferences.putLong("send_" + playerId, System.currentTimeMillis());
                    preferences.apply();
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private void sendResponse(int playerId, ApprovalOption option) {
        initRequestFields();
        // Posts the chosen ApprovalOption for the player; the reply is ignored and a failure only
        // prints its stack trace.
        ServiceFactory.getWhereisService().confirmWhere(userId, deviceId, cityName, playerId, option).enqueue(new Callback<Void>() {
            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                t.printStackTrace();
            }

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

            }

        });
    }

    private void initRequestFields() {
        // Uses the profile's player id as the user id and the login token as the device id; the
        // city is a fixed string.
        userId = UserProfile.getInstance(this).getPlayerId();
        deviceId = AppHelper.getLoginToken(this);
        cityName = "karaj";
    }



    private void installUpdate(String path) {
        // A path that StringUtils.isNotEmpty rejects, or a file that does not exist, opens
        // nothing.
        if (!StringUtils.isNotEmpty(path)) return;
        File file = new File(path);
        if (file.exists()) {
            Intent openIntent = new Intent(Intent.ACTION_VIEW);
            // The file is shared as a content URI from the FileProvider whose authority is the
            // package name followed by ".provider", typed as an Android package archive.
            openIntent.setDataAndType(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file), "application/vnd.android.package-archive");
            // The read grant lets the receiving app open the content URI, and the new-task flag is
            // needed to start an activity from a service.
            openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(openIntent);
        }
    }

    private void postponeReminder() {
        OdMatrixPrefs prefs = OdMatrixPrefs.getInstance(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.DATE, 30);
        long millis = calendar.getTimeInMillis();
        prefs.setDismissApproveTransparentTime(millis);
    }

    private static void broadcastWhereIs(Context context) {
        Intent intent = new Intent();
        intent.setAction("where-is");
        context.sendBroadcast(intent);
    }


    public enum NotificationAction {
        installUpdate, acceptWhereIS, rejectWhereIs, alwaysWhereIs, sendWhereIs, noSendWhereIs, showWhereIs, approveTransparentPointDismiss, cancel;

        public PendingIntent createPendingIntent(Context context, int notificationId, Bundle bundle) {
            Intent intent = new Intent(context, NeshanNotificationService.class);
            intent.putExtra("notificationId", notificationId);
            // A null bundle adds no extra, which suits only actions that read nothing from it,
            // such as approveTransparentPointDismiss and cancel.
            if (bundle != null) {
                intent.putExtra(extraBundleKey, bundle);
            }
            // An enum's toString is its name unless overridden, and none is here, so valueOf in
            // onHandleIntent maps it back.
            intent.setAction(toString());
            // The request code is the notification id, so PendingIntents differ by action and
            // notification; reusing both replaces the earlier extras through FLAG_UPDATE_CURRENT.
            return PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
    }
}
