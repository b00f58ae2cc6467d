package org.zenvevex.neshan.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.zenvevex.neshan.notification.NotificationPayload;
import org.zenvevex.neshan.notification.NotificationStore;
import org.zenvevex.neshan.services.OneSignalNotificationClickService;
import org.zenvevex.neshan.tools.net.ApiClient;

/**
 * A OneSignal push becomes a posted notification and an inbox entry; tapping it runs the click service,
 * which marks the entry read and opens the push's link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushNotificationTest {

    @Before
    public void setUp() throws Exception {
        // the click reports the open to OneSignal's host: lead it to a closed local port
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(socket.getLocalPort()));
        }
        ApiClient.deviceUuid = "device-1";
    }

    @After
    public void tearDown() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    @Test
    public void pushIsShownStoredAndItsClickOpensTheLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // what the OneSignal SDK stores once the device is registered
        app.getSharedPreferences("OneSignal", Context.MODE_PRIVATE).edit()
                .putString("GT_APP_ID", "app-1").putString("GT_PLAYER_ID", "player-1").commit();

        OSNotificationReceivedResult push = new OSNotificationReceivedResult();
        push.payload = new OSNotificationPayload();
        push.payload.notificationID = "os-1";
        push.payload.additionalData = new JSONObject("{\"title\":\"New map\",\"message\":\"Bus lines updated\","
                + "\"date\":\"1397/05/01\",\"action\":\"link\",\"uri\":\"http://map.karaj.example/bus\",\"jsonObject\":{}}");
        OneSignalPushReceiver2 receiver = Robolectric.buildService(OneSignalPushReceiver2.class).get();
        assertTrue(receiver.onNotificationProcessing(push));

        NotificationStore store = new NotificationStore(app);
        NotificationPayload entry = store.getNotifications().get(0);
        assertEquals("Bus lines updated", entry.message);
        assertEquals(1, store.countUnread());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(entry.id);
        assertNotNull(notification);
        assertEquals("New map", notification.extras.getString(Notification.EXTRA_TITLE));

        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildService(OneSignalNotificationClickService.class, click).create().startCommand(0, 1);
        Intent opened = null;
        for (int i = 0; i < 100 && opened == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            opened = shadowOf(app).getNextStartedActivity();
        }

        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://map.karaj.example/bus", opened.getDataString());
        assertEquals(0, store.countUnread());
    }

    /** J45: a push for the area around a position waits for the first GPS fix and is shown when the fix lies within it. */
    @Test
    public void pushWithAPositionIsShownOnAFixWithinItsRadius() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        OSNotificationReceivedResult push = new OSNotificationReceivedResult();
        push.payload = new OSNotificationPayload();
        push.payload.additionalData = new JSONObject("{\"title\":\"Road works\",\"message\":\"Azadi square closed\","
                + "\"x\":5675067.6,\"y\":4277666.7,\"r\":3000}");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Robolectric.buildService(OneSignalPushReceiver2.class).get().onNotificationProcessing(push);

        Location fix = new Location(LocationManager.GPS_PROVIDER);   // 1.3 km from the square, within the radius
        fix.setLatitude(35.8220);
        fix.setLongitude(50.9750);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Road works", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
