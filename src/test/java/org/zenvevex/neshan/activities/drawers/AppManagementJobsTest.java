package org.zenvevex.neshan.activities.drawers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.DebugActivity;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.activities.ShareAppActivity;
import org.zenvevex.neshan.fragments.drawers.RightDrawerFragment4;
import org.zenvevex.neshan.handler.PluginManager;
import org.zenvevex.neshan.handler.TrafficSettings;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.notification.NotificationAction;
import org.zenvevex.neshan.notification.NotificationPayload;
import org.zenvevex.neshan.notification.NotificationStore;
import org.zenvevex.neshan.routing.offline.bus.RouteFinder;
import org.zenvevex.neshan.routing.offline.bus.data.NodeReturn;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassFinalNode;
import org.zenvevex.neshan.services.AutoUpdateService;
import org.zenvevex.neshan.services.PluginDownloadService;

/**
 * Information, settings and app management from the left drawer and the main screen: the
 * notification inbox, plugins, settings with the debug screen, about / what's new / contact us / share,
 * and the self-update outside the store.
 */
@RunWith(RobolectricTestRunner.class)
public class AppManagementJobsTest {
    @Rule
    public AppHarness app = new AppHarness();

    @After
    public void lockEasterEgg() {
        RightDrawerFragment4.easterEggUnlocked = false;
    }

    /**
     * Marks ping_state online after launch, for the tests that need the server; the others start
     * with app.startFromLauncher alone.
     */
    private MainActivity2 startOnline() throws Exception {
        MainActivity2 main = app.startFromLauncher();
        main.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putString("ping_state", "online").commit();
        return main;
    }

    /**
     * Rows, counters included, are looked up inside the left drawer's view; click also idles
     * afterwards so the started activities and dialogs exist.
     */
    private static View drawerRow(Activity main, int row) {
        return main.findViewById(R.id.fLeftDrawer).findViewById(row);
    }

    private static void click(Activity main, int drawerRow) {
        drawerRow(main, drawerRow).performClick();
        AppHarness.idle();
    }

    /**
     * Builds a payload whose message is derived from the title; a link action is expected to open
     * deepLink with a VIEW intent when tapped.
     */
    private static NotificationPayload payload(int id, String title, NotificationAction action, String link) {
        NotificationPayload payload = new NotificationPayload();
        payload.id = id;
        payload.title = title;
        payload.message = "متن " + title;
        payload.clickAction = action;
        payload.deepLink = link;
        return payload;
    }

    /** Stored notifications are counted in the drawer, listed newest first, a link one opens its page, one is deleted. */
    @Test
    public void inboxListsStoredNotificationsOpensALinkAndDeletesOne() throws Exception {
        // Two notifications are saved before launch, the second with a link; the drawer's counter
        // shows 2, and opening the inbox marks them read, so countUnread drops to 0.
        NotificationStore store = new NotificationStore(app.app());
        store.saveNotification(payload(1001, "خبر قدیمی", NotificationAction.none, ""));
        store.saveNotification(payload(1002, "جشنواره", NotificationAction.link, "http://maps.example/festival"));
        MainActivity2 main = app.startFromLauncher();
        assertEquals("2", ((TextView) drawerRow(main, R.id.tvNotificationCounter)).getText().toString());

        click(main, R.id.tvNotification);
        NotificationActivity inbox = AppHarness.nextActivity(NotificationActivity.class);
        assertEquals(0, store.countUnread());
        ListView list = inbox.findViewById(R.id.lvMain);
        // populateItems makes the ListView create its child rows so they can be read and clicked;
        // child 0 is the newest, id 1002.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        View newest = list.getChildAt(0);
        assertEquals("جشنواره", ((TextView) newest.findViewById(R.id.tvTitle)).getText().toString());

        newest.performClick();
        Intent opened = shadowOf(inbox).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://maps.example/festival", opened.getDataString());

        // Deleting child 1, the older notification, leaves only 1002 in the store.
        list.getChildAt(1).findViewById(R.id.tvDelete).performClick();
        List<NotificationPayload> left = store.getNotifications();
        assertEquals(1, left.size());
        assertEquals(1002, left.get(0).id);
    }

    /** Settings from the drawer are stored and honoured (zoom controls, shake, traffic interval); the debug screen behind the easter egg. */
    @Test
    public void settingsAreStoredAndHonouredAndTheDebugScreenOpens() throws Exception {
        // Four zoom-in clicks reach full zoom, then the title is tapped in two bursts of five
        // separated by a 1.1 second wall-clock pause; the toast "OK!" marks the unlock.
        MainActivity2 main = app.startFromLauncher();
        // the debug screen's unlock: the map zoomed in fully with its buttons, the right drawer's title tapped five times, twice
        for (int i = 0; i < 4; i++)
            main.findViewById(R.id.ibZoomIn).performClick();
        View title = main.findViewById(R.id.fRightDrawer).findViewById(R.id.tvTitle);
        for (int i = 1; i <= 10; i++) {
            title.performClick();
            if (i == 5)
                Thread.sleep(1100);   // the bursts are timed by the wall clock
        }
        assertEquals("OK!", ShadowToast.getTextOfLatestToast());

        click(main, R.id.tvSetting);
        // Settings start for a result with request code 5000 and hide the debug section on a plain
        // open; the switch and option clicks store the settings, and the main activity applies
        // them on pause and resume after the cancelled result.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(5000, request.requestCode);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.debug_layout).getVisibility());
        settings.findViewById(R.id.zoomSwitch).performClick();
        settings.findViewById(R.id.nearShakeSwitch).performClick();
        settings.findViewById(R.id.timeRadioButton3).performClick();
        settings.finish();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        app.main.pause().resume();
        AppHarness.idle();

        // Zoom controls are now invisible, shake is enabled and the third time option reads back
        // as a refresh time of 10.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.vZoom).getVisibility());
        assertTrue(SettingsActivity.isNearShakeEnabled(main));
        assertEquals(10, TrafficSettings.getTrafficRefreshTime(main));

        // a long press on settings with the map zoomed out
        main.getMapView().setZoom(11, 0);
        assertTrue(drawerRow(main, R.id.tvSetting).performLongClick());
        request = shadowOf(main).getNextStartedActivityForResult();
        assertTrue(request.intent.getBooleanExtra("show_debug", false));
        settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
        settings.findViewById(R.id.showDebug).performClick();
        DebugActivity debug = AppHarness.nextActivity(DebugActivity.class);
        assertTrue(((TextView) debug.findViewById(R.id.txtDebugView)).getText().toString().contains("app version: 18"));
    }

    /** What's new lists this version's changes; contact us reaches the server; about shows its pages; the 10th exit offers share and rate. */
    @Test
    public void whatsNewContactUsAboutAndShareOnTheTenthExit() throws Exception {
        MainActivity2 main = startOnline();
        // What's new opens as a dialog listing more than one change and is closed with its cancel
        // text.
        click(main, R.id.tvWhatsNow);
        Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertTrue(whatsNew.isShowing());
        ListView changes = whatsNew.findViewById(R.id.lvWhatsNew);
        assertTrue(changes.getAdapter().getCount() > 1);
        whatsNew.findViewById(R.id.cancelTextView).performClick();

        click(main, R.id.tvFeedback);
        // With a subject, email and comment set, the send menu item posts to the server; the
        // activity finishes once sent, and the store then holds a contact row containing both
        // texts.
        ContactUsActivity contact = AppHarness.nextActivity(ContactUsActivity.class);
        ((Spinner) contact.findViewById(R.id.spSubject)).setSelection(0);
        ((EditText) contact.findViewById(R.id.etEmail)).setText("mina@example.com");
        ((EditText) contact.findViewById(R.id.etComment)).setText("نقشه عالی است");
        shadowOf(contact).clickMenuItem(R.id.action_send);
        AppHarness.await(contact::isFinishing, 30);
        Map<String, Object> kept = AppHarness.server().getStore()
                .first("SELECT DATA FROM SRV_REPORTS WHERE KIND='contact' AND DATA LIKE ?", "%mina@example.com%");
        assertTrue(String.valueOf(kept.get("DATA")).contains("نقشه عالی است"));

        click(main, R.id.tvInfo);   // the row is hidden in this build; its handler still opens the screen
        AboutActivity about = AppHarness.nextActivity(AboutActivity.class);
        assertNotNull(((android.support.v4.view.ViewPager) about.findViewById(R.id.viewpager)).getAdapter());

        // Share wraps a send intent in a chooser, and its text includes the package name.
        click(main, R.id.tvShare);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(main.getPackageName()));

        // With exitcount at 10, the second back press finishes the main screen and opens
        // ShareAppActivity; after its share and rate clicks the dont-show flag is set and
        // exitcount reads 11.
        main.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).edit().putInt("exitcount", 10).commit();
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(main.isFinishing());
        ShareAppActivity prompt = AppHarness.nextActivity(ShareAppActivity.class);
        prompt.findViewById(R.id.tvShareApp).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app.app()).getNextStartedActivity().getAction());
        // The rate row opens a store details uri built from the package name.
        prompt.findViewById(R.id.llRateBazaar).performClick();
        Intent rate = shadowOf(prompt).getNextStartedActivity();
        assertEquals("bazaar://details?id=" + main.getPackageName(), rate.getDataString());
        assertTrue(main.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getBoolean("shareActivity_dont_show", false));
        assertEquals(11, main.getSharedPreferences("NESHAN", Context.MODE_PRIVATE).getInt("exitcount", 0));
    }

    /** The update check boot schedules downloads the newer version the update server offers; the main screen's banner hands it to the installer. */
    @Test
    public void scheduledUpdateCheckDownloadsANewerVersionAndTheBannerInstallsIt() throws Exception {
        AppHarness.server().getStandIns().offerVersion(19);
        try {
            // The boot broadcast lets the app schedule its update check with AlarmManager; the
            // test takes the pending intent aimed at AutoUpdateService from the scheduled alarms
            // and runs the service directly instead of waiting for the alarm.
            app.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            AppHarness.idle();
            Intent check = null;
            for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
                if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AutoUpdateService.class.getName()))
                    check = shadowOf(alarm.operation).getSavedIntent();
            Robolectric.buildIntentService(AutoUpdateService.class, check).create().handleIntent();
            SharedPreferences update = app.app().getSharedPreferences("UPDATE", Context.MODE_PRIVATE);
            AppHarness.await(() -> update.getInt("version", 0) == 19, 30);
            File apk = new File(update.getString("address", ""));
            assertEquals("karaj 19", new String(Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));

            // A launch after the download shows the vUpdate banner; clicking it starts an install
            // intent with the APK MIME type and a content uri from the app's provider under
            // download/Download.
            MainActivity2 main = app.startFromLauncher();
            View banner = main.findViewById(R.id.vUpdate);
            AppHarness.await(() -> banner.getVisibility() == View.VISIBLE, 30);
            banner.performClick();
            Intent install = shadowOf(main).getNextStartedActivity();
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("content://org.zenvevex.neshan.karaj.provider/download/Download/" + apk.getName(), install.getDataString());
        } finally {
            AppHarness.server().getStandIns().offerVersion(18);
        }
    }

    /** The plugin list from the server, the bus router's data downloaded and installed, and the offline router finding a bus ride on it. */
    @Test
    public void busPluginIsListedDownloadedInstalledAndRoutes() throws Exception {
        // The main screen fetches the plugin list at start and caches it as plugins.json; the
        // manager screen then shows one row with a download action and no update link.
        MainActivity2 main = startOnline();
        File list = new File(main.getCacheDir(), "plugins.json");
        AppHarness.await(list::exists, 30);   // MainActivity2 fetched the list at its start
        click(main, R.id.tvPlugin);
        PluginManagerActivity2 plugins = AppHarness.nextActivity(PluginManagerActivity2.class);
        ViewGroup rows = plugins.findViewById(R.id.llBase);
        assertEquals(1, rows.getChildCount());
        TextView action = rows.getChildAt(0).findViewById(R.id.tvAction);
        assertEquals("دانلود", action.getText().toString());
        assertEquals(View.GONE, rows.getChildAt(0).findViewById(R.id.tvMore).getVisibility());   // nothing installed to update

        // The download click may start other services first, so started services are drained until
        // the PluginDownloadService one; running it installs the bus plugin at version 1, switches
        // the action to delete and places routing.mv.db under plugins.
        action.performClick();
        Intent download;
        do {
            download = shadowOf(plugins).getNextStartedService();
        } while (!download.getComponent().getClassName().equals(PluginDownloadService.class.getName()));
        Robolectric.buildIntentService(PluginDownloadService.class, download).create().handleIntent();
        AppHarness.idle();
        assertEquals("حذف", action.getText().toString());
        assertTrue(PluginManager.hasActivePlugin(plugins));
        assertEquals(1, PluginManager.getPluginVersion(plugins, "bus"));
        assertTrue(new File(plugins.getApplicationInfo().dataDir, "plugins/routing.mv.db").exists());

        // from near the seed's Gohardasht station to near Azadi Square: the BRT line 12 towards Azadi
        List<Object> routes = new RouteFinder(plugins).findRoutes(35.8475, 50.9352, 35.8332, 50.9797);
        List<?> first = (List<?>) routes.get(0);
        NodeReturn ride = null;
        for (Object section : first)
            if (section instanceof NodeReturn && "bus".equals(((NodeReturn) section).section.type))
                ride = (NodeReturn) section;
        assertNotNull(ride);
        assertEquals("گوهردشت", ((StdClassFinalNode) ride.start).unique_id);
        assertEquals("میدان آزادی", ((StdClassFinalNode) ride.end).unique_id);
        assertEquals(3, ride.station_between);
    }
}
