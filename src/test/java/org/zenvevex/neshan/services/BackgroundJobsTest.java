package org.zenvevex.neshan.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.talsario.core.MapPos;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.drawers.PointSubmissionActivity;
import org.zenvevex.neshan.data.dao.PointDao;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.data.sender.JobManager;
import org.zenvevex.neshan.fragments.BadgeProfileDialogFragment;
import org.zenvevex.neshan.index.PointSearcher;
import org.zenvevex.neshan.map.markers.PoiItem;
import org.zenvevex.neshan.notification.NeshanNotificationService;
import org.zenvevex.neshan.notification.StopDetectedApproveNotification;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.stub.server.CityStore;
import org.zenvevex.neshan.tools.database.ServiceFactory;
import org.zenvevex.neshan.tools.net.ApiClient;

/**
 * Background work as the program starts it: the main screen's periodic run, the alarms set at boot,
 * against the replacement servers.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    private CityStore server;
    private String token;

    @Before
    public void setUp() throws Exception {
        server = AppHarness.server().getStore();
        token = "background-" + System.nanoTime();
        AppHelper.saveLoginToken(app.app(), token);
        ApiClient.deviceUuid = token;
        app.installDatabase();
    }

    /** Runs the IntentService the app started last of this class, as the system would. */
    private static void runStartedService(Application application, Class<?> type) {
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(type.getName())) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
                return;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    private int localCount(String sql) throws Exception {
        try (Connection connection = ServiceFactory.getConnection(app.app());
             ResultSet row = connection.createStatement().executeQuery(sql)) {
            return row.next() ? row.getInt(1) : -1;
        }
    }

    private Map<String, Object> serverRow(String sql, Object... args) {
        try {
            return server.first(sql, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The main screen's periodic run sends a queued "don't know" vote, runs a remote
     * command that deletes a point, and fetches the two icons a pack could not download, both into the new folder.
     */
    @Test
    public void mainScreenSendsQueuedJobsRunsRemoteCommandsAndCachesIcons() throws Exception {
        int me = server.playerFor(token);
        JobManager.getInstance(app.app()).dontKnowJob(20);   // local point 20 is the server's 1020
        server.update("INSERT INTO SRV_COMMANDS(PLAYER_ID, COMMAND, DATA, DONE) VALUES(?, 'point', ?, FALSE)",
                me, "{\"id\":1012,\"action\":\"PointDeleted\"}");
        app.app().getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE).edit().putString("cafe", "http://maps.example/avatar/7.png")
                .putString("bank", "http://maps.example/avatar/8.png").commit();

        app.startFromLauncher();
        runStartedService(app.app(), JobSendingService.class);

        AppHarness.await(() -> serverRow("SELECT ID FROM SRV_VOTES WHERE PLAYER_ID=? AND POINT_ID=1020 AND KIND='notknow'", me), 30);
        AppHarness.await(() -> serverRow("SELECT ID FROM SRV_COMMANDS WHERE PLAYER_ID=? AND DONE=TRUE", me), 30);
        assertEquals(0, localCount("SELECT COUNT(*) FROM points WHERE server_id=1012"));
        AppHarness.await(() -> app.app().getSharedPreferences("JOB_QUEUE", Context.MODE_PRIVATE).getAll().size() == 1, 10);
        AppHarness.await(() -> app.app().getSharedPreferences("ICONCACHE", Context.MODE_PRIVATE).getAll().isEmpty(), 10);
        assertTrue(new File(app.app().getCacheDir(), "icons/cafe.png").length() > 0);
        assertTrue(new File(app.app().getCacheDir(), "icons/bank.png").length() > 0);
    }

    /** A badge the server awards comes as a remote command; its notification, tapped on the running main screen, shows it. */
    @Test
    public void badgeNotificationTappedOnMainScreenShowsTheBadge() throws Exception {
        server.history(server.playerFor(token), "addPoint", "نانوایی", 0);   // the first place earns badge 1
        app.startFromLauncher();
        runStartedService(app.app(), JobSendingService.class);
        NotificationManager manager = (NotificationManager) app.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification badge = AppHarness.await(() -> shadowOf(manager).getAllNotifications().stream().findFirst().orElse(null), 30);

        app.main.newIntent(shadowOf(badge.contentIntent).getSavedIntent());   // singleTask: the tap comes as a new intent
        AppHarness.idle();
        BadgeProfileDialogFragment dialog = (BadgeProfileDialogFragment) app.main.get().getSupportFragmentManager().findFragmentByTag("badgeProfile");
        assertEquals("نخستین مکان", dialog.getArguments().getString("title"));
    }

    /**
     * After boot, the pack alarm brings a place another player added, and others accepted, into the database and
     * the search index; one she added and deleted again stays out.
     */
    @Test
    public void packAlarmBringsNewPlaceIntoDatabaseAndSearch() throws Exception {
        Map<String, String> place = placeOfAnotherPlayer("کافه نارنج", "50.9712", "35.8431");
        int serverId = AppHarness.post(new HashMap<>(place)).getJSONObject("res").getJSONObject("data").getInt("serverId");
        place.put("metadata[31]", "کافه ترنج");
        int deleted = AppHarness.post(new HashMap<>(place)).getJSONObject("res").getJSONObject("data").getInt("serverId");
        place.put("method", "DeletePoint");
        place.put("pointId", String.valueOf(deleted));
        AppHarness.post(new HashMap<>(place));
        acceptByThreePlayers(place, serverId);
        UserProfile reviewer = UserProfile.getInstance(app.app());   // a reviewer gets others' new places
        reviewer.setPlayerId(server.playerFor(token));
        reviewer.setLevel(2);
        reviewer.saveProfile();

        app.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHarness.idle();
        fireAlarm(PackHandlerService.class);

        AppHarness.await(() -> app.app().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getBoolean("pack_finished", false), 30);
        assertEquals(1, localCount("SELECT COUNT(*) FROM points WHERE server_id=" + serverId + " AND layer_id=3 AND is_transparent=0"));
        List<PoiItem> found = new PointSearcher(app.app()).search("نارنج", new ArrayList<>());
        assertEquals(1, found.size());
        assertEquals(serverId, localCount("SELECT server_id FROM points WHERE id=" + found.get(0).getId()));
        assertEquals(0, localCount("SELECT COUNT(*) FROM points WHERE server_id=" + deleted));
        assertTrue(new PointSearcher(app.app()).search("ترنج", new ArrayList<>()).isEmpty());
    }

    /** A place that a pack brings in an older version than the phone holds keeps the phone's name, in the database and in search. */
    @Test
    public void packKeepsTheNewerPlaceOnThePhone() throws Exception {
        Map<String, String> place = placeOfAnotherPlayer("نانوایی سنگک", "50.9655", "35.8390");
        int serverId = AppHarness.post(new HashMap<>(place)).getJSONObject("res").getJSONObject("data").getInt("serverId");
        acceptByThreePlayers(place, serverId);
        Map<Integer, String> newer = new HashMap<>();
        newer.put(31, "نانوایی بربری");
        new PointDao(app.app()).savePoint(MapView.projection.fromWgs84(new MapPos(50.9655, 35.8390)), 3, false, 0, null,
                serverId, 7, 0, null, 0, newer, false);

        app.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHarness.idle();
        fireAlarm(PackHandlerService.class);

        AppHarness.await(() -> app.app().getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getBoolean("pack_finished", false), 30);
        assertEquals(1, new PointSearcher(app.app()).search("بربری", new ArrayList<>()).size());
        assertTrue(new PointSearcher(app.app()).search("سنگک", new ArrayList<>()).isEmpty());
    }

    /** Boot schedules the background services; the database upkeep alarm compacts the database and keeps its rows. */
    @Test
    public void bootSchedulesServicesAndDatabaseUpkeepKeepsRows() throws Exception {
        int points = localCount("SELECT COUNT(*) FROM points");
        try (Connection connection = ServiceFactory.getConnection(app.app())) {
            connection.createStatement().execute("DELETE FROM points WHERE id=25");
        }

        app.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        AppHarness.idle();

        Map<String, Long> intervals = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            intervals.put(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName(), alarm.interval);
        assertEquals(Long.valueOf(AlarmManager.INTERVAL_HOUR), intervals.get(JobSendingService.class.getName()));
        assertEquals(Long.valueOf(7 * AlarmManager.INTERVAL_HOUR), intervals.get(PackHandlerService.class.getName()));
        assertEquals(Long.valueOf(AlarmManager.INTERVAL_DAY), intervals.get(UserInfoService.class.getName()));
        assertEquals(Long.valueOf(7 * AlarmManager.INTERVAL_HOUR), intervals.get(AutoUpdateService.class.getName()));
        assertEquals(Long.valueOf(302400000L), intervals.get(ImproveDataBaseService.class.getName()));

        fireAlarm(ImproveDataBaseService.class);
        assertEquals(points - 1, localCount("SELECT COUNT(*) FROM points"));
    }

    /** The main screen's start syncs the profile from the server, reports the device and tags it for push. */
    @Test
    public void mainScreenSyncsProfileAndSendsDeviceInfo() throws Exception {
        int me = server.playerFor(token);
        server.history(me, "addPoint", "test", 250);

        app.startFromLauncher();
        runStartedService(app.app(), UserInfoService.class);

        AppHarness.await(() -> UserProfile.getInstance(app.app()).getPlayerId() == me, 30);
        assertEquals(3, UserProfile.getInstance(app.app()).getLevel());   // one level per 100 points
        assertEquals(250, UserProfile.getInstance(app.app()).getScore());
        Map<String, Object> device = AppHarness.await(() -> serverRow("SELECT DATA FROM SRV_REPORTS WHERE KIND='device' AND PLAYER_ID=?", me), 30);
        assertTrue(String.valueOf(device.get("DATA")), new JSONObject(String.valueOf(device.get("DATA"))).getString("is_active").equals("true"));
        // the push stand-in keeps the tags the OneSignal SDK sent for the device it registered
        String pushDevice = AppHarness.await(() -> app.app().getSharedPreferences("OneSignal", Context.MODE_PRIVATE).getString("GT_PLAYER_ID", null), 60);
        AppHarness.await(() -> serverRow("SELECT 1 AS X FROM SRV_PUSH_TAGS WHERE DEVICE=? AND NAME='PlayerID' AND VALUE=?", pushDevice, "" + me), 30);
        assertEquals("3", serverRow("SELECT VALUE FROM SRV_PUSH_TAGS WHERE DEVICE=? AND NAME='UserLvl'", pushDevice).get("VALUE"));
        assertEquals("250", serverRow("SELECT VALUE FROM SRV_PUSH_TAGS WHERE DEVICE=? AND NAME='Score'", pushDevice).get("VALUE"));
    }

    /** The stop prompt with the places near the stop; "open review" starts the app and reaches their submission screen. */
    @Test
    public void stopPromptOpensPointSubmissionAtTheStop() throws Exception {
        UserProfile reviewer = UserProfile.getInstance(app.app());
        reviewer.setPlayerId(server.playerFor(token));
        reviewer.setLevel(2);
        reviewer.saveProfile();

        // what ODLocationService sends at a trip's destination: next to the seed's reviewed hospital 1024
        app.app().sendBroadcast(new Intent(app.app(), StopDetectedApproveNotification.class)
                .putExtra("X", 5673600.0).putExtra("Y", 4279600.0));
        NotificationManager manager = (NotificationManager) app.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification prompt = AppHarness.await(() -> shadowOf(manager).getNotification(50), 30);
        // it takes itself away after an hour, give or take ten seconds
        ShadowAlarmManager.ScheduledAlarm expiry = AppHarness.await(() -> alarmFor(NeshanNotificationService.class), 10);
        assertEquals(System.currentTimeMillis() + 3590000, expiry.triggerAtTime, 5000);
        assertEquals(20000, expiry.getWindowLengthMs());

        Intent[] openReview = shadowOf(prompt.actions[1].actionIntent).getSavedIntents();
        app.start(openReview[openReview.length - 1]);
        Intent submission = shadowOf(app.app()).getNextStartedActivity();

        assertEquals(PointSubmissionActivity.class.getName(), submission.getComponent().getClassName());
        assertTrue(submission.getBooleanExtra("isStopDetectApprovePoint", false));
        assertTrue(submission.getIntegerArrayListExtra("entity_list").contains(24));
        Robolectric.buildActivity(PointSubmissionActivity.class, submission).setup();
        assertNull(shadowOf(manager).getNotification(50));   // the screen in stop mode takes the prompt away
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    private static ShadowAlarmManager.ScheduledAlarm alarmFor(Class<? extends IntentService> type) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms())
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(type.getName()))
                return alarm;
        return null;
    }

    /** The request by which another player adds a place of this name to layer 3 at the spot. */
    private Map<String, String> placeOfAnotherPlayer(String name, String longitude, String latitude) {
        Map<String, String> place = new HashMap<>();
        place.put("module", "ZurichMobileV10");
        place.put("method", "addPoint");
        place.put("resName", "res");
        place.put("uuid", "sara-" + token);
        place.put("layer_id", "3");
        place.put("geo[long]", longitude);
        place.put("geo[lat]", latitude);
        place.put("metadata[31]", name);
        return place;
    }

    /** Three players accept the place with this server id. */
    private void acceptByThreePlayers(Map<String, String> place, int serverId) throws Exception {
        place.put("method", "validate");
        place.put("pointId", String.valueOf(serverId));
        place.put("isValid", "1");
        for (int voter = 1; voter <= 3; voter++) {
            place.put("uuid", "voter" + voter + "-" + token);
            AppHarness.post(new HashMap<>(place));
        }
    }

    /** Runs the IntentService of the alarm set for it, as the alarm's firing would. */
    private static void fireAlarm(Class<? extends IntentService> type) {
        Intent intent = shadowOf(alarmFor(type).operation).getSavedIntent();
        Robolectric.buildIntentService(type, intent).create().handleIntent();
    }
}
