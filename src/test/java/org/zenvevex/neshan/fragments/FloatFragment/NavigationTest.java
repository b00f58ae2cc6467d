package org.zenvevex.neshan.fragments.FloatFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.talsario.core.MapPos;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.services.PingService;
import org.zenvevex.neshan.services.navigator.KarajNavigatorService3;
import org.zenvevex.neshan.services.navigator.core.NavigatorNotificationClickService;
import org.zenvevex.neshan.speech.TextToSpeechService;
import org.zenvevex.neshan.util.StringUtils;

/**
 * At a GPS fix on بلوار موذن, routing to the north end of خیابان شهید بهشتی (the seed's roads, routed
 * by the replacement server) starts navigation; the navigator service started by the navigator screen is fed the
 * drive as GPS fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    @Rule
    public AppHarness app = new AppHarness();

    /** on بلوار موذن, 1396.6 before its turn onto خیابان شهید بهشتی and 598.5 before the server's speed camera */
    private static final MapPos START = new MapPos(5674945.16, 4279589.21);
    private static final MapPos TURN = new MapPos(5675958.2, 4278627.9);
    /** the south end of خیابان شهید بهشتی, the wrong way at the turn */
    private static final MapPos SOUTH = new MapPos(5676737.4, 4277117.5);
    private static final MapPos DESTINATION = new MapPos(5676737.4, 4280001.2);

    private LocationManager locations;
    private MainActivity2 main;
    private FloatNavigatorFragment navigator;
    private ServiceController<KarajNavigatorService3> service;

    /**
     * The screen tells the distance to the turn and the street after it, shows and speaks the instructions
     * (the spoken one is fetched from the speech server, cached and played), warns of the speed camera, and a
     * wrong turn gets a new route from where the car is. Its notification is shown; stopped from it, the routing
     * button runs on.
     */
    @Test
    public void fixesAlongTheRouteGiveInstructionsCameraWarningSpeechAndReroute() throws Exception {
        startNavigation();
        for (int k = 1; k <= 28; k++) {
            drive(k * 50);
            if (k == 6) { // 298.5 before the camera
                assertEquals(View.VISIBLE, navigator.getView().findViewById(R.id.ivSpeedCamera).getVisibility());
                assertEquals("به دوربین کنترل سرعت نزدیک می شوید.", text(R.id.tvMessage));
            }
            if (k == 22) { // 296.6 before the turn
                assertEquals("200", text(R.id.tvDistance));
                assertEquals("خیابان شهید بهشتی", text(R.id.tvNextPosition));
                assertTrue(text(R.id.tvMessage), text(R.id.tvMessage).contains("200 متر دیگر،به چپ بپیچید"));
            }
        }

        // the instruction was spoken: the speech service fetches it, caches it and plays it
        Intent speak = null;
        for (Intent started : shadowOf(app.app()).getAllStartedServices())
            if (started.getAction() != null && started.getAction().endsWith("READ_IMMEDIATELY")
                    && started.getStringExtra("org.zenvevex.mocklocation.extra.TEXT").contains("200 مترِ دیگر"))
                speak = started;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.buildService(TextToSpeechService.class, speak).create().startCommand(0, 1);
        File spoken = new File(app.app().getCacheDir(), "speech/" + StringUtils.toFileName(speak.getStringExtra("org.zenvevex.mocklocation.extra.TEXT")));
        AppHarness.await(() -> app.app().getSharedPreferences("TTS", Context.MODE_PRIVATE).getLong("lastPlay", 0) > 0, 30);
        assertTrue(spoken.length() > 44);

        // wrong way at the turn: 53.4 south on خیابان شهید بهشتی the route is asked again from there
        MapPos wrongWay = drive(29 * 50);
        NavigatorDataSaverHandler saved = new NavigatorDataSaverHandler(main);
        AppHarness.await(() -> {
            saved.load();
            return saved.getRoute() != null && startOf(saved.getRoute()).distanceFromPoint(MapView.projection.toWgs84(wrongWay)) < 1e-4;
        }, 30);

        NotificationManager notifications = (NotificationManager) app.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getNotification(8585);
        assertTrue(notifications.getNotificationChannel(shown.getChannelId()).getImportance() > NotificationManager.IMPORTANCE_NONE);

        // stopped from the notification, then the routing button: routing hands over to the navigator (the stopped
        // service is still listed), which finds no route and closes at once; its zone tasks end after it
        Robolectric.buildIntentService(NavigatorNotificationClickService.class, new Intent("stop")).create().handleIntent();
        service.destroy();
        AppHarness.idle();
        int layers = main.getMapView().getLayers().count();
        main.findViewById(R.id.vRouting).performClick();
        AppHarness.idle();
        AppHarness.await(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 30);
        AppHarness.idle();
        assertEquals(layers, main.getMapView().getLayers().count());
    }

    /** A report picked in the crowd-report sheet goes through the job queue to the server; the navigator thanks */
    @Test
    public void crowdReportWhileNavigatingReachesServer() throws Exception {
        startNavigation();
        drive(50);
        drive(100);
        navigator.getView().findViewById(R.id.crowdReportButton).performClick();
        AppHarness.idle();
        DialogFragment sheet = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bottom_sheet_dialog_fragment_crowd_report");
        itemTitled(sheet.getDialog().getWindow().getDecorView(), "تصادف").performClick();
        AppHarness.await(() -> reports("Accident") > 0, 30);
        assertEquals(View.VISIBLE, navigator.getView().findViewById(R.id.vCrowdReportMessage).getVisibility());
    }

    /** a fix far off the route gets a new route, and the navigator says so */
    @Test
    public void rerouteIsSpoken() throws Exception {
        startNavigation();
        drive(50);
        fix(SOUTH, 12);
        boolean spoken = false;
        for (Intent started : shadowOf(app.app()).getAllStartedServices())
            spoken |= started.getAction() != null && started.getAction().endsWith("READ_IMMEDIATELY")
                    && "مسیریابی مجدد.".equals(started.getStringExtra("org.zenvevex.mocklocation.extra.TEXT"));
        assertTrue(spoken);
    }

    /** Launcher, online, a GPS fix at START; routing from there to DESTINATION; start navigation; the navigator's service runs. */
    private void startNavigation() throws Exception {
        shadowOf(app.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = (LocationManager) app.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        main = app.startFromLauncher();
        PingService.ping(main);
        AppHarness.await(() -> AppHelper.isPingOnline(main), 30);
        fix(START, 0);
        app.listStartedServicesAsRunning(main);

        main.openRouting(null, null, DESTINATION, "B", false, false, false);
        AppHarness.idle();
        View navigate = main.getTopFragment().getView().findViewById(R.id.btnNavigate);
        AppHarness.await(navigate::isEnabled, 30);
        navigate.performClick();
        AppHarness.idle();
        navigator = (FloatNavigatorFragment) main.getTopFragment();

        Intent service = null;
        for (Intent started : shadowOf(app.app()).getAllStartedServices())
            if (started.getComponent().getClassName().equals(KarajNavigatorService3.class.getName()))
                service = started;
        this.service = Robolectric.buildService(KarajNavigatorService3.class, service).create().startCommand(0, 1);
        AppHarness.idle();
    }

    /** A fix at the given distance along START - TURN - SOUTH, at 43 km/h; returns its position. */
    private MapPos drive(double distance) {
        double first = TURN.distanceFromPoint(START);
        MapPos from = distance <= first ? START : TURN, to = distance <= first ? TURN : SOUTH;
        double along = (distance <= first ? distance : distance - first) / to.distanceFromPoint(from);
        MapPos at = new MapPos(from.getX() + (to.getX() - from.getX()) * along, from.getY() + (to.getY() - from.getY()) * along);
        fix(at, 12);
        return at;
    }

    private void fix(MapPos at, float speed) {
        MapPos wgs = MapView.projection.toWgs84(at);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(wgs.getX());
        location.setLatitude(wgs.getY());
        location.setAccuracy(8);
        location.setSpeed(speed);
        location.setTime(System.currentTimeMillis());
        AppHarness.idleFor(1600); // the navigator asks for fixes at most every 1500 ms
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(location);
        AppHarness.idle();
    }

    /** the clickable item holding the text */
    private static View itemTitled(View root, String title) {
        if (root instanceof TextView && title.equals(((TextView) root).getText().toString())) {
            View item = root;
            while (!item.hasOnClickListeners())
                item = (View) item.getParent();
            return item;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View item = itemTitled(((ViewGroup) root).getChildAt(i), title);
            if (item != null)
                return item;
        }
        return null;
    }

    /** speed reports of the type the replacement server stored */
    private static int reports(String type) {
        try {
            return AppHarness.server().getStore().query("SELECT ID FROM SRV_SPEEDS WHERE TYPE=?", type).size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String text(int id) {
        return ((TextView) navigator.getView().findViewById(id)).getText().toString();
    }

    /** WGS84 start of a stored route reply's first step ("l" = "[lng,lat]") */
    private static MapPos startOf(String route) {
        try {
            JSONObject step = new JSONObject(route).getJSONObject("res").getJSONObject("data").getJSONArray("r").getJSONObject(0)
                .getJSONArray("lg").getJSONObject(0).getJSONArray("st").getJSONObject(0);
            JSONArray l = new JSONArray(step.getString("l"));
            return new MapPos(l.getDouble(0), l.getDouble(1));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
