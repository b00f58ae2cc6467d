package org.zenvevex.neshan.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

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

        String id = "os-" + System.nanoTime();
        // the SDK hands a received push to the app's extender service, the message as json_payload
        String data = "{\"title\":\"New map\",\"message\":\"Bus lines updated\",\"date\":\"1397/05/01\","
                + "\"action\":\"link\",\"uri\":\"http://map.karaj.example/bus\",\"jsonObject\":{}}";
        Intent push = new Intent("com.onesignal.NotificationExtender").putExtra("timestamp", System.currentTimeMillis() / 1000)
                .putExtra("json_payload", new JSONObject().put("alert", "Bus lines updated")
                        .put("custom", new JSONObject().put("i", id).put("a", new JSONObject(data)).toString()).toString());
        Robolectric.buildService(OneSignalPushReceiver2.class, push).create().startCommand(0, 1);

        NotificationStore store = new NotificationStore(app);
        NotificationPayload entry = AppHarness.await(() -> store.getNotifications().isEmpty() ? null : store.getNotifications().get(0), 30);
        assertEquals("Bus lines updated", entry.message);
        assertEquals(1, store.countUnread());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = AppHarness.await(() -> shadowOf(manager).getNotification(entry.id), 30);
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
        CityStore server = AppHarness.server().getStore();
        Map<String, Object> report = AppHarness.await(() -> {
            try {
                return server.first("SELECT DEVICE FROM SRV_PUSH_OPENS WHERE NOTIFICATION=?", id);
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }, 30);
        assertEquals(device, report.get("DEVICE"));
    }
}
