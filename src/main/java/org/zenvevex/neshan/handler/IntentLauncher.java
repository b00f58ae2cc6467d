/*
 * Builds explicit intents for the app's activities and services, attaches extras under fixed
 * string keys and starts them from the given context. Most helpers call startActivity. Those that
 * call startActivityForResult cast the context to an Activity type and use either a caller-given
 * request code or a fixed one: 2, 200 or 5000. scheduleService and scheduleImproveDataBase instead
 * register repeating alarms that start a service through a PendingIntent.
 */
package org.zenvevex.neshan.handler;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;

import org.zenvevex.neshan.activities.DebugActivity;
import org.zenvevex.neshan.activities.ErrorPointReportActivity;
import org.zenvevex.neshan.activities.ErrorRoadReportActivity;
import org.zenvevex.neshan.activities.EventReportActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.drawers.AboutActivity;
import org.zenvevex.neshan.activities.drawers.AddPointActivity;
import org.zenvevex.neshan.activities.drawers.ContactUsActivity;
import org.zenvevex.neshan.activities.drawers.LeaderBoardActivity;
import org.zenvevex.neshan.activities.drawers.LoginActivity;
import org.zenvevex.neshan.activities.drawers.MyActionActivity;
import org.zenvevex.neshan.activities.drawers.NotificationActivity;
import org.zenvevex.neshan.activities.drawers.PluginManagerActivity2;
import org.zenvevex.neshan.activities.drawers.PointErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;
import org.zenvevex.neshan.activities.drawers.ProfileActivity;
import org.zenvevex.neshan.activities.drawers.RoadErrorReviewActivity;
import org.zenvevex.neshan.activities.drawers.SettingsActivity;
import org.zenvevex.neshan.model2.PointError;
import org.zenvevex.neshan.model2.Road;
import org.zenvevex.neshan.model2.RoadError;
import org.zenvevex.neshan.services.ImproveDataBaseService;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.services.UserInfoService;
import org.talsario.core.MapPos;

/**
 * Utility class for launching intents and starting new activities
 */
public class IntentLauncher {
    public static void openMainActivity(Context context) {
        openMainActivityWithIntent(context, null);
    }

    public static void openMainActivityWithIntent(Context context, Intent intent) {
        // A caller's intent keeps its action, data and extras and is only redirected to
        // MainActivity2; a null intent is replaced by a plain new one.
        if (intent != null)
            intent.setClass(context, MainActivity2.class);
        else
            intent = new Intent(context, MainActivity2.class);
        context.startActivity(intent);
    }

    public static void openErrorPointReport(Context context, int pointId, String pointTitle) {
        Intent i = new Intent(context, ErrorPointReportActivity.class);
        i.putExtra("poiID", pointId);
        i.putExtra("detail", pointTitle);
        context.startActivity(i);
    }

    public static void openErrorRoadReport(Context context, Road road, MapPos touchLoc) {
        Intent i = new Intent(context, ErrorRoadReportActivity.class);
        i.putExtra("road", road);
        // The touch position travels as two separate X and Y extras rather than as a MapPos.
        i.putExtra("X", touchLoc.getX());
        i.putExtra("Y", touchLoc.getY());
        context.startActivity(i);
    }

    public static void showUserLayer(Context context, int playerId) {
        Intent intent = new Intent(context, MainActivity2.class);
        // The action string and the player_id extra set this launch apart from the plain one built
        // by openMainActivity.
        intent.setAction("SHOW_USER_LAYER");
        intent.putExtra("player_id", playerId);
        // setFlags sets exactly this one flag on the new intent rather than adding to existing
        // flags.
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        context.startActivity(intent);
    }

    public static void openMyActions(Context context, int requestCode) {
        // context must be an android.support.v7.app.AppCompatActivity, or the cast throws.
        Intent i = new Intent(context, MyActionActivity.class);
        ((android.support.v7.app.AppCompatActivity) context).startActivityForResult(i, requestCode);
    }

    public static void openLeaderBoard(Context context) {
        context.startActivity(new Intent(context, LeaderBoardActivity.class));
    }

    public static void openAbout(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    public static void openContactUs(Context context) {
        context.startActivity(new Intent(context, ContactUsActivity.class));
    }

    public static void openPluginManager(Context context) {
        context.startActivity(new Intent(context, PluginManagerActivity2.class));
    }

    public static void openPluginManagerForResult(Context context, int requestCode) {
        // Only an Activity context can start for a result; any other Context makes this cast throw
        // ClassCastException.
        Intent i = new Intent(context, PluginManagerActivity2.class);
        ((Activity) context).startActivityForResult(i, requestCode);
    }

    public static void openNotifications(Context context) {
        context.startActivity(new Intent(context, NotificationActivity.class));
    }

    public static void openLogin(Context context) {
        context.startActivity(new Intent(context, LoginActivity.class));
    }

    public static void openProfile(Context context) {
        openProfileWithData(context, null);
    }

    public static void openProfileWithData(Context context, String data) {
        Intent intent = new Intent(context, ProfileActivity.class);
        // openProfile passes null, so the player_data extra is then present but holds null.
        intent.putExtra("player_data", data);
        context.startActivity(intent);
    }

    public static void openPointSubmission(Context context, ArrayList<Integer> acceptedPointIds) {
        // With a null list, nothing is launched at all.
        if (acceptedPointIds == null) return;
        Intent intent = new Intent(context, PointSubmissionActivity.class);
        // The list goes through the Serializable overload of putExtra, since ArrayList is
        // Serializable.
        intent.putExtra("entity_list", acceptedPointIds);
        // Its callers list the places around the user (NearbyPointFinder): the screen's NearBy mode.
        intent.putExtra("is_near_by", true);
        context.startActivity(intent);
    }

    public static void openPointErrorReview(Context context, ArrayList<PointError> acceptedPointErrorIds, double x, double y) {
        Intent intent = new Intent(context, PointErrorReviewActivity.class);
        intent.putExtra("X", x);
        intent.putExtra("Y", y);
        // When the list is null, the entity_list extra is simply absent; X and Y are sent in every
        // case.
        if (acceptedPointErrorIds != null)
            intent.putParcelableArrayListExtra("entity_list", acceptedPointErrorIds);
        context.startActivity(intent);
    }

    public static void openRoadErrorReview(Context context, ArrayList<RoadError> acceptedRoadErrorIds, double x, double y) {
        Intent intent = new Intent(context, RoadErrorReviewActivity.class);
        intent.putExtra("X", x);
        intent.putExtra("Y", y);
        // Uses the same extras as openPointErrorReview, with RoadError items in entity_list.
        if (acceptedRoadErrorIds != null)
            intent.putParcelableArrayListExtra("entity_list", acceptedRoadErrorIds);
        context.startActivity(intent);
    }

    public static void openAddPoint(Context context, int type, double x, double y, int poiId, int layerId, float mapZoom, float mapRotate, double mapCenterX, double mapCenterY) {
        // The picked point, its ids and the current map camera (zoom, rotation, center) all travel
        // as extras. The result returns under request code 2, and the context must be an Activity.
        Intent loc = new Intent(context, AddPointActivity.class);
        loc.putExtra("type", type);
        loc.putExtra("x", x);
        loc.putExtra("y", y);
        loc.putExtra("point_id", poiId);
        loc.putExtra("layer_id", layerId);
        loc.putExtra("map_zoom", mapZoom);
        loc.putExtra("map_rotate", mapRotate);
        loc.putExtra("map_center_x", mapCenterX);
        loc.putExtra("map_center_y", mapCenterY);
        ((Activity) context).startActivityForResult(loc, 2);
    }

    public static void openSettings(Context context, boolean showDebug) {
        Intent i = new Intent(context, SettingsActivity.class);
        // The result comes back under request code 5000, and the cast requires an AppCompatActivity context.
        i.putExtra("show_debug", showDebug);
        ((android.support.v7.app.AppCompatActivity) context).startActivityForResult(i, 5000);
    }

    public static void startPingService(Context context) {
        Intent intent = new Intent(context, PingService.class);
        context.startService(intent);
    }

    public static void startUserInfoService(Context context, boolean isActive) {
        Intent intent = new Intent(context, UserInfoService.class);
        // is_active carries the caller's flag to UserInfoService on each start.
        intent.putExtra("is_active", isActive);
        context.startService(intent);
    }

    public static void openDebug(Context context) {
        context.startActivity(new Intent(context, DebugActivity.class));
    }

    /**
     * Taking an AppCompatActivity parameter avoids a cast. The result returns under request code
     * 200, and point_id is sent instead of a list.
     */
    public static void openPointSubmissionById(android.support.v7.app.AppCompatActivity context, int pointID) {
        Intent intent = new Intent(context, PointSubmissionActivity.class);
        intent.putExtra("point_id", pointID);
        context.startActivityForResult(intent, 200);
    }

    public static void scheduleService(Context context, Class<?> serviceClass, long repeatIntervalMs) {
        Intent intent = new Intent(context, serviceClass);
        // Request code 0 with FLAG_UPDATE_CURRENT returns the same PendingIntent for the same
        // service class, so a repeat call replaces the earlier alarm instead of adding another
        // one.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot, so a first trigger at 1000 ms is already past and the
        // first run comes almost at once. This alarm type does not wake a sleeping device, and it
        // repeats roughly every repeatIntervalMs.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, 1000L, repeatIntervalMs, pendingIntent);
    }

    public static void scheduleImproveDataBase(Context context) {

        // first run seven hours from now, then every three and a half days
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Adding to HOUR_OF_DAY moves the wall-clock time seven hours forward and rolls the date
        // over when needed.
        calendar.add(Calendar.HOUR_OF_DAY, 7);

        Intent intent = new Intent(context, ImproveDataBaseService.class);
        // Same request code and component as scheduleService(context,
        // ImproveDataBaseService.class, ...), so either call replaces the other's alarm.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC measures from the wall-clock time in calendar, unlike the boot-relative clock in
        // scheduleService, and it does not wake the device.
        alarmManager.setInexactRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), 302400000L, pendingIntent);
    }

    public static void openEventReport(Context context, MapPos position) {
        Intent intent = new Intent(context, EventReportActivity.class);
        // The keys here are lower-case x and y, as in openAddPoint, while the report and review
        // screens get upper-case X and Y; extra keys are case-sensitive.
        intent.putExtra("x", position.getX());
        intent.putExtra("y", position.getY());
        context.startActivity(intent);
    }
}
