/*
 * Answers questions about the stored user profile, downloads a player's profile behind a
 * cancellable progress dialog, and wipes local user data. downloadProfile needs an Activity
 * context, since its callbacks cast context to Activity to get back onto the UI thread. On that
 * thread the dialog is dismissed and the profile screen opened. clearAllData flushes pending jobs
 * and stops background services. It then clears several preference files, the preference store and
 * the profile singleton before writing the app version back.
 */
package org.zenvevex.neshan.handler;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.PackHandlerService;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.zenvevex.neshan.util.FileUtils;
import org.zenvevex.neshan.util.PreferenceStore;
import org.zenvevex.neshan.util.StringUtils;

public class ProfileManager {

    /**
     * A user counts as stored when the profile has a non-empty full name.
     */
    public static boolean hasStoredUser(Context context) {
        return StringUtils.isNotEmpty(UserProfile.getInstance(context).getFullName());
    }

    /**
     * True only for a positive player id; zero or a negative value means none.
     */
    public static boolean hasStoredItems(Context context) {
        return UserProfile.getInstance(context).getPlayerId() > 0;
    }

    /**
     * True once the stored level is 1 or more.
     */
    public static boolean hasStoredRecords(Context context) {
        return UserProfile.getInstance(context).getLevel() >= 1;
    }

    /**
     * Shows the dialog before starting the request. Cancelling hides the dialog and suppresses
     * only the opening of the profile; the request itself runs on and its response is discarded.
     */
    public static void downloadProfile(final Context context, int playerId) {

        // Each call keeps its own cancel flag, so cancelling affects only this request.
        final boolean[] requestCancelled = {false};

        final ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(context.getString(R.string.loading_profile_title));
        dialog.setMessage(context.getString(R.string.loading_profile_message));
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                context.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dialog.cancel() fires the OnCancelListener below, which sets the flag;
                        // dismiss() alone would not.
                        dialog.cancel();
                    }
                });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestCancelled[0] = true;
            }
        });
        dialog.show();

        Map<String,String> params = buildProfileParams(context, playerId);

        ApiClient.getJson(params,
                new ApiClient.ResponseListener() {
                    @Override
                    public void onResponse(Object response) {
                        processJson((JSONObject) response);
                    }

                    public void processJson(final JSONObject object) {
                        ((Activity)context)
                            .runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The flag is read on the UI thread, the same thread that sets
                                    // it in onCancel, so a cancel that happened before this
                                    // runnable runs is seen here.
                                    if(!requestCancelled[0]) {
                                        IntentLauncher.openProfileWithData(context, object.toString());
                                    }
                                    // Dismissing a dialog that was already cancelled has no
                                    // effect, so dismiss runs in both cases.
                                    dialog.dismiss();
                                }
                            });
                    }
                }, new ApiClient.ErrorListener() {
                    @Override
                    public void onErrorResponse(Exception ex) {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Errors only close the dialog; the user gets no message from
                                // here.
                                dialog.dismiss();
                            }
                        });
                    }
                });
    }

    /**
     * The uuid parameter carries the login token from AppHelper, and playerId selects whose
     * profile the server returns.
     */
    private static Map<String, String> buildProfileParams(Context context, int playerId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("module", "ZurichMobileV10");
        params.put("method", "profile");
        params.put("uuid", AppHelper.getLoginToken(context));
        params.put("resName", "res");
        params.put("playerId", String.valueOf(playerId));

        return params;
    }

    /**
     * Runs on the calling thread and blocks it for 1.5 seconds after executeAll returns, plus the
     * time of every later step.
     */
    @SuppressLint("CommitPrefEdits")
    public static void clearAllData(Context context) {
        try {

            // Pending jobs are executed first, and the pause gives them time to finish before
            // their services are stopped. An exception or interrupt is only printed, and clearing
            // continues.
            JobManager.getInstance(context).executeAll();
            Thread.sleep(1500);
        } catch (Exception e) {
            e.printStackTrace();
        }
        context.stopService(new Intent(context, JobSendingService.class));
        context.stopService(new Intent(context, PackHandlerService.class));


        FileUtils.clearCache(context);

        SharedPreferences settings = context.getSharedPreferences("ROUTING", Context.MODE_PRIVATE);

        settings.edit()
                .clear()
                .apply();
        settings = context.getSharedPreferences("FAVORITE", Context.MODE_PRIVATE);
        settings.edit()
                .clear()
                .apply();
        settings = context.getSharedPreferences("NESHAN", Activity.MODE_PRIVATE);
        settings.edit()
                .clear()
                .apply();

        settings = context.getSharedPreferences("MESSAGE", Context.MODE_PRIVATE);
        settings.edit()
                .clear()
                .apply();
        settings = context.getSharedPreferences("LOGIN", Activity.MODE_PRIVATE);
        settings.edit()
                .clear()
                .apply();

        settings = context.getSharedPreferences("SETTINGS", Context.MODE_PRIVATE);
        settings.edit()
                .clear()
                .apply();

        settings = context.getSharedPreferences("DATABASE", Context.MODE_PRIVATE);
        settings.edit().clear().apply();
        PreferenceStore preferences = PreferenceStore.getInstance(context);
        preferences.clear();

        UserProfile.getInstance(context).clearInstance();

        // This write comes after NESHAN was cleared above, so the app version 18 survives the
        // wipe. apply updates the in-memory preferences at once and in order, so this put lands
        // after the clear.
        context.getSharedPreferences("NESHAN", Activity.MODE_PRIVATE)
                .edit()
                .putInt("app_version", 18)
                .apply();

    }

}
