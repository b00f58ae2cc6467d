/*
 * Static helpers for the app: connectivity and foreground checks, installed-package lookups,
 * device identifiers and the saved login token, process restart, icon caching, sharing, clipboard,
 * speech input, push-client setup with user tags, settings dialogs, the location permission and
 * background service scheduling. The class keeps no state of its own; it reads and writes the
 * SharedPreferences files "NESHAN", "LOGIN" and "ICONCACHE" and queries system services.
 * getLoginToken falls back to getAndroidId, and sendUserTags reports both. isPackageInstalled
 * relies on the -1 that getPackageVersionCode returns, and initOneSignal sends the user tags right
 * after it initializes the push client.
 */
package org.zenvevex.neshan.handler;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import com.onesignal.OneSignal;

import java.io.InputStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.services.AutoUpdateService;
import org.zenvevex.neshan.services.JobSendingService;
import org.zenvevex.neshan.services.PackHandlerService;
import org.zenvevex.neshan.services.UserInfoService;
import org.zenvevex.neshan.tools.ScreenId;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.zenvevex.neshan.util.BitmapUtils2;
import org.zenvevex.neshan.util.PreferenceStore;

/**
 * Every member is static, so the class is used without creating an instance.
 */
@SuppressWarnings({"WeakerAccess", "unused", "BooleanMethodIsAlwaysInverted"})
public class AppHelper {

    // True only when the "ping_state" key in the "NESHAN" preferences holds exactly "online"; a
    // missing key reads as "" and gives false.
    public static boolean isPingOnline(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("NESHAN", Context.MODE_PRIVATE);
            String ping = prefs.getString("ping_state", "");
            return ping.equals("online");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    // Reports whether any network the system knows of is in the CONNECTED state, not whether a
    // particular one such as Wi-Fi is up.
    public static boolean hasNetworkConnection(Context context) {
        // A null context, a missing connectivity service or a null network array all count as no
        // connection.
        if (context == null)
            return false;
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;
        NetworkInfo[] netInfo = cm.getAllNetworkInfo();
        if (netInfo == null)
            return false;
        for (NetworkInfo ni : netInfo) {
            if (ni.getState() == NetworkInfo.State.CONNECTED)
                return true;
        }
        return false;
    }

    // Takes the package of the top activity in the single most recent task and compares it with
    // this app's package.
    public static boolean isAppInForeground(Context applicationContext) {
        try {
            ActivityManager am = (ActivityManager) applicationContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
            // An empty task list counts as foreground, so callers get true when the system reveals
            // no tasks.
            return tasks.isEmpty() || tasks.get(0).topActivity.getPackageName().equals(applicationContext.getPackageName());
        } catch (Exception ignored) {
        }
        // Reached only when the lookup throws, so a failure is also treated as foreground.
        return true;
    }

    // Any version code of 0 or more counts as installed, because getPackageVersionCode uses -1 to
    // mean not found.
    public static boolean isPackageInstalled(Context context, String packageName) {
        return getPackageVersionCode(context, packageName) > -1;
    }

    // Returns -1 when the package is not installed or the lookup fails for any other reason, since
    // every exception is swallowed.
    public static int getPackageVersionCode(Context context, String packageName) {
        int versionCode = -1;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(packageName, 0);
            versionCode = info.versionCode;
        } catch (Exception ignored) {
        }
        return versionCode;
    }

    // Stores the token under "loginToken" in the "LOGIN" preferences; apply writes to disk
    // asynchronously, while a read right afterwards already sees the new value.
    public static void saveLoginToken(Context context, String token) {
        SharedPreferences prefs = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("loginToken", token);
        edit.apply();
    }

    // When no token has been saved, the device's Android ID is returned in its place, so the
    // result is an identifier even before login.
    public static String getLoginToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("LOGIN", Context.MODE_PRIVATE);
        return prefs.getString("loginToken", getAndroidId(context));
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Searches the network interfaces for the one named "wlan0", ignoring case, and formats its
    // hardware address as colon-separated hex.
    public static String getWlanMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                if (!networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    continue;
                }

                byte[] mac = networkInterface.getHardwareAddress();
                // The interface exists but reports no address, so an empty string is returned
                // without looking at other interfaces.
                if (mac == null) {
                    return "";
                }
                StringBuilder builder = new StringBuilder();
                for (byte mac1 : mac) {
                    // Each byte becomes two uppercase hex digits plus a colon; a negative byte
                    // prints as its unsigned value, so -1 gives "FF".
                    builder.append(String.format("%02X:", mac1));
                }
                // Drops the trailing colon: bytes 0x0A and 0x1B build "0A:1B:", which becomes
                // "0A:1B".
                if (builder.length() > 0) {
                    builder.deleteCharAt(builder.length() - 1);
                }
                return builder.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no "wlan0" interface exists or enumeration fails; callers get "" in both
        // cases.
        return "";
    }


    // Schedules MainActivity2 to open about one second from now, then ends the process so it
    // starts again fresh.
    public static void restartApp(Context context) {
        Intent mStartActivity = new Intent(context, MainActivity2.class);
        int mPendingIntentId = 1234567890;
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same fixed request
        // code, so repeated restarts leave a single alarm.
        PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, mPendingIntent);
        // The process ends here; the alarm set above must already be registered, or nothing would
        // start the app again.
        System.exit(0);
    }


    // Each "ICONCACHE" entry maps a file name (key) to a download URL (value); every entry starts
    // its own request.
    public static void cacheRemoteIcons(final Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE);
        Map<String, ?> icons = prefs.getAll();

        for (final Map.Entry<String, ?> entry : icons.entrySet()) {

            ApiClient.getStream(ApiClient.HttpMethod.GET, entry.getValue().toString(), null,
                    new ApiClient.ResponseListener() {
                        @Override
                        public void onResponse(Object response) {
                            // The listener receives the raw response object, which getStream is
                            // expected to deliver as an InputStream.
                            saveIcon((InputStream) response);
                        }

                        public void saveIcon(InputStream response) {

                            Bitmap icon = BitmapFactory.decodeStream(response);
                            // Writes the decoded bitmap into the "icons" folder under the cache
                            // directory, using the preference key as the file name.
                            BitmapUtils2.saveToFile(icon, context.getCacheDir() + "/icons/", entry.getKey());

                            SharedPreferences prefs = context.getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = prefs.edit();
                            // The entry is removed only after the icon is saved, so icons whose
                            // download never calls back are retried on the next call.
                            edit.remove(entry.getKey());
                            edit.apply();
                        }
                    }, null);
        }
    }

    // Asks the system speech recognizer for free-form Persian input; the result reaches the
    // activity's onActivityResult under requestCode.
    public static void startVoiceRecognition(Activity activity, String prompt, int requestCode) {

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, prompt);

        try {
            activity.startActivityForResult(intent, requestCode);

        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "عدم پشتیبانی گفتار!",
                    Toast.LENGTH_SHORT).show();
        }
    }

    // Shares plain text only through the messenger package named in the code and does nothing when
    // that package is missing.
    public static void shareToTelegram(Activity context, String text) {

        if (!isPackageInstalled(context, "org.telegram.messenger"))
            return;

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        // Lists every activity that accepts a plain-text send, so the matching one can be targeted
        // directly.
        List<ResolveInfo> resInfos = context.getPackageManager().queryIntentActivities(i, 0);

        // Only share when Telegram can actually handle the intent
        for (ResolveInfo res : resInfos) {
            if (res.activityInfo.packageName.equals("org.telegram.messenger")) {
                ActivityInfo activity = res.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                i.addCategory(Intent.CATEGORY_LAUNCHER);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // An explicit component makes the send go straight to that activity, even though
                // it is still wrapped in a chooser.
                i.setComponent(name);
                context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.share)));
                return;
            }
        }
    }

    // The first format string takes the app name and the second takes this package's name; the
    // three parts are separated by blank lines.
    public static void shareApp(Context context) {
        String text = String.format(context.getString(R.string.share_with_friends_message),
                context.getString(R.string.app_name)) + "\n\n"
                + String.format(context.getString(R.string.share_with_friends_bazaar), context.getPackageName()) +
                "\n\n" + context.getString(R.string.share_with_friends_telegram) + "\n\n";
        shareText(context, text);
    }

    // Always shows the system chooser, titled with the share string, so the user picks the target
    // app.
    public static void shareText(Context context, String text) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(i, context.getResources().getString(R.string.share)));
    }

    // The name is the clip label and also opens the confirmation toast, followed by a fixed
    // suffix.
    public static void copyToClipboard(Context context, String text, String name) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(name, text);
        clipboardManager.setPrimaryClip(clip);
        String message = name + " کپی شد";
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // Below Jelly Bean neither the push client nor the tags are set up.
    public static void initOneSignal(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            OneSignal.startInit(context)
                    .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                    .init();
            sendUserTags(context);
        }
    }

    // Has its own API check, so it can also be called directly to refresh tags without
    // initializing again.
    @SuppressWarnings("deprecation")
    public static void sendUserTags(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Identity tags: the Android ID, and the login token, which equals the Android ID when
            // no token has been saved.
            OneSignal.sendTag("uuid", AppHelper.getAndroidId(context));
            OneSignal.sendTag("token", AppHelper.getLoginToken(context));
            OneSignal.sendTag("debug", "false");
            OneSignal.sendTag("flavor", "karaj");

            // Gets every launcher activity once and reuses the list for each installed-app tag
            // below.
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);

            // Each tag value is "true" or "false", depending on whether a launcher activity from
            // that package is installed.
            OneSignal.sendTag("carpino", String.valueOf(hasActivityWithPackage(list, "com.radnik.carpino.driver")));
            OneSignal.sendTag("snapp", String.valueOf(hasActivityWithPackage(list, "cab.snapp.driver")));
            OneSignal.sendTag("tap30", String.valueOf(hasActivityWithPackage(list, "taxi.tap30.driver")));
            OneSignal.sendTag("taxi1880", String.valueOf(hasActivityWithPackage(list, "ir.taxi1880.driver")));
            OneSignal.sendTag("touchsi", String.valueOf(hasActivityWithPackage(list, "ir.touchsi.touch.driver")));
            OneSignal.sendTag("cheetax", String.valueOf(hasActivityWithPackage(list, "com.cheetax.operator")));
            OneSignal.sendTag("daal", String.valueOf(hasActivityWithPackage(list, "ir.daal.app")));
            OneSignal.sendTag("waze", String.valueOf(hasActivityWithPackage(list, "com.waze")));
            OneSignal.sendTag("mapsme", String.valueOf(hasActivityWithPackage(list, "com.mapswithme.maps.pro")));
            OneSignal.sendTag("mapsme", String.valueOf(hasActivityWithPackage(list, "com.mapswithme.maps")));
            OneSignal.sendTag("ponez", String.valueOf(hasActivityWithPackage(list, "tech.tookan.locs")));
            OneSignal.sendTag("datashahr", String.valueOf(hasActivityWithPackage(list, "com.datashahr")));
            OneSignal.sendTag("downro", String.valueOf(hasActivityWithPackage(list, "ir.peykebartar.android")));
            OneSignal.sendTag("bazaar", String.valueOf(hasActivityWithPackage(list, "com.farsitel.bazaar")));
            OneSignal.sendTag("mashhad", String.valueOf(hasActivityWithPackage(list, "org.zenvevex.map.traffic.mashhad")));
            OneSignal.sendTag("tehran", String.valueOf(hasActivityWithPackage(list, "org.zenvevex.neshan.traffic.tehran")));
            OneSignal.sendTag("shiraz", String.valueOf(hasActivityWithPackage(list, "org.zenvevex.neshan.traffic.shiraz")));
            OneSignal.sendTag("kish", String.valueOf(hasActivityWithPackage(list, "org.zenvevex.neshan.kish")));
            OneSignal.sendTag("qazvin", String.valueOf(hasActivityWithPackage(list, "org.zenvevex.map.traffic.qazvin")));
            OneSignal.sendTag("isfahan", String.valueOf(hasActivityWithPackage(list, "org.zenvevex.map.traffic.isfahan")));
            OneSignal.sendTag("qom", String.valueOf(hasActivityWithPackage(list, "org.zenvevex.neshan.traffic.qom")));
            OneSignal.sendTag("ahwaz", String.valueOf(hasActivityWithPackage(list, "org.zenvevex.map.traffic.ahwaz")));
            OneSignal.sendTag("kashan", String.valueOf(hasActivityWithPackage(list, "org.zenvevex.map.kashan")));
            OneSignal.sendTag("qeshm", String.valueOf(hasActivityWithPackage(list, "org.zenvevex.neshan.qeshm")));
            OneSignal.sendTag("yazd", String.valueOf(hasActivityWithPackage(list, "org.zenvevex.neshan.yazd")));
            OneSignal.sendTag("hamedan", String.valueOf(hasActivityWithPackage(list, "org.zenvevex.neshan.traffic.hamedan")));
            OneSignal.sendTag("karaj", String.valueOf(hasActivityWithPackage(list, "org.zenvevex.neshan.karaj")));
            OneSignal.sendTag("navigator", String.valueOf(hasActivityWithPackage(list, "org.zenvevex.neshan.traffic.tehran.navigator")));

            UserProfile userProfile = UserProfile.getInstance(context);
            if (userProfile != null) {
                // A logged-out user is tagged with level -1 so they can be told apart from any
                // real level.
                OneSignal.sendTag("UserLvl", String.valueOf(!userProfile.isLoggedIn() ? -1 : userProfile.getLevel()));
                OneSignal.sendTag("Score", String.valueOf(userProfile.getScore()));
                OneSignal.sendTag("PlayerID", String.valueOf(userProfile.getPlayerId()));
            }
        }
    }

    // Package names are compared ignoring case; an empty list gives false.
    private static boolean hasActivityWithPackage(List<ResolveInfo> list, String packageName) {
        for (ResolveInfo info : list) {
            if (info.activityInfo.packageName.equalsIgnoreCase(packageName))
                return true;
        }
        return false;
    }

    // Shows a no-internet message with two buttons: one opens Wi-Fi settings and the other, drawn
    // in the theme color, opens the data roaming settings screen.
    public static void showNoInternetDialog(final Activity activity) {
        new OptionDialog(activity,
                null,
                "اتصال شما به اینترنت برقرار نیست. لطفا به اینترنت متصل شوید.",
                null,
                null,
                new OptionDialog.DialogButton("اینترنت وای\u200cفای", new OptionDialog.DialogAction() {
                    @Override
                    public void run() {
                        Intent panelIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        activity.startActivity(panelIntent);
                        // Each action closes the dialog itself once the settings screen has been
                        // launched.
                        getDialog().dismiss();
                    }
                }),
                new OptionDialog.DialogButton("اینترنت موبایل", R.color.theme_color, new OptionDialog.DialogAction() {
                    @Override
                    public void run() {
                        Intent callGPSSettingIntent = new Intent();
                        callGPSSettingIntent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
                        activity.startActivity(callGPSSettingIntent);
                        getDialog().dismiss();
                    }
                }),
                null);
    }

    // Shows a message asking the user to turn on location, with a dismiss-only button and a themed
    // button that opens the location source settings.
    public static void showGpsDialog(final Activity activity) {
        new OptionDialog(activity,
                null,
                "برای انتخاب مکان فعالی خود، باید سرویس موقعیت\u200cیابی (GPS) را روشن کنید.",
                null,
                null,
                new OptionDialog.DialogButton("بعدا", new OptionDialog.DialogAction() {
                    @Override
                    public void run() {
                        getDialog().dismiss();
                    }
                }),
                new OptionDialog.DialogButton("تنظیمات", R.color.theme_color, new OptionDialog.DialogAction() {
                    @Override
                    public void run() {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(myIntent);
                        getDialog().dismiss();
                    }
                }),
                null);
    }

    // Returns true when location can be used now and false when a permission request was just
    // shown.
    public static boolean requestLocationPermission(Activity activity) {
        // request location permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Either fine or coarse permission is enough; with one granted, the push client is
            // asked to prompt for location.
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                OneSignal.promptLocation();
            } else {
                // The answer arrives asynchronously in the activity's onRequestPermissionsResult
                // under request code 1; this call does not wait for it.
                activity.requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}
                        , 1);
                return false;
            }
        }
        // Below Android M, permissions come from the manifest at install time, so the method
        // returns true without asking.
        return true;
    }

    // Matches by fully qualified class name among the running services that ActivityManager
    // reports.
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // Without force, jobs are scheduled only once the stored database version is at least 9; a
    // missing value reads as 0, so nothing is scheduled.
    public static void scheduleBackgroundJobs(Context context, boolean force) {
        if (force || 9 <= PreferenceStore.getInstance(context).getInt(ScreenId.Database, "databaseVersion", 0)) {
            // Intervals: job sending hourly, pack handling and auto-update every 7 hours, user
            // info daily; the database job uses its own scheduling call.
            IntentLauncher.scheduleService(context, JobSendingService.class, AlarmManager.INTERVAL_HOUR);
            IntentLauncher.scheduleService(context, PackHandlerService.class, 7 * AlarmManager.INTERVAL_HOUR);
            IntentLauncher.scheduleService(context, UserInfoService.class, AlarmManager.INTERVAL_DAY);
            IntentLauncher.scheduleImproveDataBase(context);
            IntentLauncher.scheduleService(context, AutoUpdateService.class, 7 * AlarmManager.INTERVAL_HOUR);
        }
    }
}
