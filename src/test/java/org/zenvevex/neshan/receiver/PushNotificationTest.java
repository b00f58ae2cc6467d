/*
 * Runs OneSignal pushes through the app's receiver under AppHarness. The first test builds a push
 * in the form the extender service reads and waits for the stored inbox entry and the posted
 * notification. It then replays the notification's content intent into the click service and
 * checks the opened activity, the unread count and the open row that reached the server's store.
 * The second test hands a payload with a position and a radius to onNotificationProcessing, feeds
 * one GPS fix and expects the notification to be posted after it. Waits use AppHarness.await or
 * bounded loops that sleep and idle the main looper.
 */
package org.zenvevex.neshan.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import java.sql.SQLException;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.zenvevex.neshan.AppHarness;
import org.zenvevex.neshan.notification.NotificationPayload;
import org.zenvevex.neshan.notification.NotificationStore;
import org.zenvevex.neshan.services.OneSignalNotificationClickService;
import org.zenvevex.neshan.stub.server.CityStore;

/**
 * A OneSignal push becomes a posted notification and an inbox entry; tapping it runs the click service,
 * which marks the entry read, reports the open to the push service and opens the push's link.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    @Rule
    public AppHarness harness = new AppHarness();

    @Test
    public void pushIsShownStoredAndItsClickOpensTheLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app's start registered the device with the push stand-in, which can then address it
        String device = AppHarness.await(() -> app.getSharedPreferences("OneSignal", Context.MODE_PRIVATE).getString("GT_PLAYER_ID", null), 60);

        // A fresh id per run lets the later SRV_PUSH_OPENS lookup match only this test's open.
        String id = "os-" + System.nanoTime();
        // the SDK hands a received push to the app's extender service, the message as json_payload
        String data = "{\"title\":\"New map\",\"message\":\"Bus lines updated\",\"date\":\"1397/05/01\","
                + "\"action\":\"link\",\"uri\":\"http://map.karaj.example/bus\",\"jsonObject\":{}}";
        // The timestamp is in seconds. json_payload holds the alert and a custom string, which
        // nests the id under "i" and the app's own data under "a", each as serialized JSON text.
        Intent push = new Intent("com.onesignal.NotificationExtender").putExtra("timestamp", System.currentTimeMillis() / 1000)
                .putExtra("json_payload", new JSONObject().put("alert", "Bus lines updated")
                        .put("custom", new JSONObject().put("i", id).put("a", new JSONObject(data)).toString()).toString());
        // startCommand delivers the intent to the receiver service as the SDK would.
        Robolectric.buildService(OneSignalPushReceiver2.class, push).create().startCommand(0, 1);

        NotificationStore store = new NotificationStore(app);
        // The supplier returns null until the inbox has an entry, so await keeps polling until
        // then.
        NotificationPayload entry = AppHarness.await(() -> store.getNotifications().isEmpty() ? null : store.getNotifications().get(0), 30);
        assertEquals("Bus lines updated", entry.message);
        assertEquals(1, store.countUnread());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The posted notification's id equals the stored entry's id, which ties the two together.
        Notification notification = AppHarness.await(() -> shadowOf(manager).getNotification(entry.id), 30);
        assertEquals("New map", notification.extras.getString(Notification.EXTRA_TITLE));

        // getSavedIntent extracts the intent wrapped by the PendingIntent, so the tap is replayed
        // without any notification UI.
        Intent click = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildService(OneSignalNotificationClickService.class, click).create().startCommand(0, 1);
        Intent opened = null;
        // Polls up to 100 × 50 ms = 5 s for the activity started by the click service.
        for (int i = 0; i < 100 && opened == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            opened = shadowOf(app).getNextStartedActivity();
        }

        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://map.karaj.example/bus", opened.getDataString());
        assertEquals(0, store.countUnread());
        CityStore server = AppHarness.server().getStore();
        // The SQLException is rethrown unchecked, so the supplier either returns a row, returns
        // null while none exists, or fails the wait.
        Map<String, Object> report = AppHarness.await(() -> {
            try {
                return server.first("SELECT DEVICE FROM SRV_PUSH_OPENS WHERE NOTIFICATION=?", id);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }, 30);
        // The reported device must be the player id that registration saved at app start.
        assertEquals(device, report.get("DEVICE"));
    }

    /** A push for the area around a position waits for the first GPS fix and is shown when the fix lies within it. */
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
        // get() returns an instance without running onCreate, and the payload handler is called on
        // it directly.
        Robolectric.buildService(OneSignalPushReceiver2.class).get().onNotificationProcessing(push);

        Location fix = new Location(LocationManager.GPS_PROVIDER);   // 1.3 km from the square, within the radius
        fix.setLatitude(35.8220);
        fix.setLongitude(50.9750);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // get(0) throws if nothing was posted, so a missing notification fails here with an
        // exception rather than an assertion message.
        assertEquals("Road works", shadowOf(manager).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }
}
