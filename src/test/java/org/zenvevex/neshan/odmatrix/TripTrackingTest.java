/*
 * Drives trip detection under Robolectric with simulated GPS fixes and checks what it produces.
 * setUp starts a loopback HttpServer on a free port and points the JVM's http proxy at it. The
 * app's plain-http calls then reach one handler, which logs each path with its decoded body into
 * requests and answers with fixed JSON. The test grants location, enables GPS, stores a login and
 * a profile, and starts ODLocationService; feed then delivers fixes one by one. It reads the
 * outcome from OdMatrixPrefs, from the broadcasts that prompts picks out, from the posted
 * notification and from the logged requests; tearDown removes the proxy and stops the server.
 */
package org.zenvevex.neshan.odmatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.talsario.core.MapPos;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.notification.StopDetectedApproveNotification;
import org.zenvevex.neshan.tools.net.ApiClient;

/**
 * Trip tracking as the application starts it: fixes at home make a stop, a drive to another place and a
 * stay there make the next one; that trip is sent and the stop-detected review prompt is raised for its
 * destination, with the point errors the server knows there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TripTrackingTest {
    /**
     * The handler adds entries on the server's threads while the test thread reads them, so the
     * list must take concurrent access.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, read back later through getAddress; a backlog
        // of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath() + " "
                    + URLDecoder.decode(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), "UTF-8"));
            // The reply is chosen by path suffix: the point-errors endpoint gets a one-element
            // array of errors, and every other path gets a success envelope with error 0 and empty
            // data.
            String reply = exchange.getRequestURI().getPath().endsWith("getPointErrorsByLocation")
                    ? "[{\"pointErrorId\":3,\"pointId\":7,\"description\":\"closed\",\"imageURL\":\"\",\"errorType\":\"PermanentClose\"}]"
                    : "{\"res\":{\"error\":0,\"data\":{}}}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Passing the byte count sends a fixed Content-Length, and close ends the exchange so
            // the client's read completes.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ApiClient.deviceUuid = "device-1";
        // Clears the cached singleton, so getInstance builds it again for this test's application
        // instead of keeping state from an earlier test.
        ReflectionHelpers.setStaticField(OdMatrixPrefs.class, "instance", null);
    }

    @After
    public void tearDown() {
        // Clearing the proxy keeps later tests in the same JVM from sending requests to a stopped
        // server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * Each fix has 10 m accuracy and matching wall and elapsed clocks: the elapsed time is the
     * millisecond time times 1,000,000, so a fix 3 minutes later is also 180,000,000,000 ns later.
     * Idling the main looper runs the listener callbacks before the next fix is fed.
     */
    private static void feed(LocationManager manager, double lat, double lon, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(10);
        location.setTime(time);
        location.setElapsedRealtimeNanos(time * 1000000);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only broadcasts addressed to the StopDetectedApproveNotification receiver by component
     * count; implicit broadcasts have a null component and are skipped.
     */
    private static List<Intent> prompts(Application app) {
        List<Intent> prompts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(StopDetectedApproveNotification.class.getName()))
                prompts.add(intent);
        return prompts;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Reads until read returns -1 at the end of the body.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    @Test
    public void stopAfterATripIsRecordedAndRaisesThePrompt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppHelper.saveLoginToken(app, "token-1");
        UserProfile profile = UserProfile.getInstance(app);
        profile.setPlayerId(5);
        profile.setLevel(2);
        profile.saveProfile();

        // as NeshanApplication.onCreate does
        ODLocationService.start(app);
        // The start call only records the service intent in the shadow, so the service is built
        // and given a start command by hand.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(ODLocationService.class, start).create().startCommand(0, 1);

        long t = System.currentTimeMillis();
        long minute = 60 * 1000;
        // Three fixes over six minutes lie within about 14 m of each other: 0.0001° of latitude is
        // about 11 m, and 0.0001° of longitude about 9 m at this latitude.
        feed(manager, 35.8300, 50.9900, t);
        feed(manager, 35.8301, 50.9901, t + 3 * minute);
        feed(manager, 35.8300, 50.9900, t + 6 * minute);
        // The first stop has no trip before it, so the state is STOPPED but no prompt is raised
        // yet.
        assertEquals(ODLocationService.DetectionState.STOPPED, OdMatrixPrefs.getInstance(app).getState());
        assertTrue(prompts(app).isEmpty());

        // Two moving fixes about 2 km apart are followed by three fixes around the new place over
        // six minutes, which is enough for a second stop.
        feed(manager, 35.8400, 50.9700, t + 10 * minute);
        feed(manager, 35.8500, 50.9500, t + 14 * minute);
        feed(manager, 35.8501, 50.9501, t + 17 * minute);
        feed(manager, 35.8500, 50.9500, t + 20 * minute);

        List<Intent> prompts = prompts(app);
        assertEquals(1, prompts.size());
        // MapPos takes longitude first; the prompt's X and Y extras must match the projected
        // destination to within 1 unit.
        MapPos destination = MapView.projection.fromWgs84(new MapPos(50.95, 35.85));
        assertEquals(destination.getX(), prompts.get(0).getDoubleExtra("X", 0), 1);
        assertEquals(destination.getY(), prompts.get(0).getDoubleExtra("Y", 0), 1);

        // the broadcast reaches the manifest's receiver, which asks the server for errors there
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits at most 200 × 50 ms = 10 s for notification 50, idling the main looper between
        // sleeps so that callbacks posted there run.
        for (int i = 0; i < 200 && shadowOf(notifications).getNotification(50) == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(shadowOf(notifications).getNotification(50));
        // The failure message lists every logged request. The destination is matched with
        // coordinates rounded to whole units in a fixed-locale format, so a coordinate of 12.6 is
        // written as 13.
        assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.startsWith("/ZurichMobileV10/odTravels ")
                && r.contains(String.format(Locale.US, "\"destination\":\"%.0f,%.0f\"", destination.getX(), destination.getY()))));
    }
}
