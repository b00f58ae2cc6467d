/*
 * Turns an incoming push into a NotificationPayload built from its additional data and shows it,
 * either at once or only when the device is close enough to a position the payload carries. For
 * positioned payloads a listener is added to LocationTracker; it removes itself on the first
 * update and compares the distance to the payload's radius. handleNotification acts only on
 * payloads whose show flag is set: those with extra JSON are first checked against the
 * NotificationStore by message, title and date, then saved and shown, so a repeated one is not
 * shown twice.
 */
package org.zenvevex.neshan.receiver;

import android.content.Context;
import android.location.Location;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OSNotificationReceivedResult;

import java.util.List;

import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.handler.NotificationHelper;
import org.zenvevex.neshan.notification.JsonNotificationFactory;
import org.zenvevex.neshan.notification.NotificationPayload;
import org.zenvevex.neshan.notification.NotificationStore;
import org.zenvevex.neshan.tools.LocationTracker;
import org.talsario.core.MapPos;

@Deprecated
public class OneSignalPushReceiver2 extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult payload) {
        // Any exception while parsing or dispatching is printed and swallowed; the method returns
        // true on every path.
        try {
            {
                OSNotificationPayload istpayload = payload.payload;
                String id = istpayload.notificationID;
                // Pushes without additional data, or whose data the factory turns into null, are
                // dropped.
                if (istpayload.additionalData != null) {
                    final NotificationPayload notification = JsonNotificationFactory.fromJson(getBaseContext(), istpayload.additionalData);
                    if (notification != null) {
                        notification.oneSignalId = id;
                        if (notification.hasPosition) {
                            LocationTracker tracker = LocationTracker.getInstance(getBaseContext(), MapView.projection);
                            tracker.addListener(new LocationTracker.LocationUpdateListener() {
                                @Override
                                public boolean onLocationChanged(Location location, MapPos myPos) {
                                    // Removing the listener first means only the first location
                                    // update is checked.
                                    LocationTracker.getInstance(getBaseContext(), MapView.projection).removeListener(this);
                                    // Without a current position the notification is dropped
                                    // rather than shown.
                                    if (myPos != null) {
                                        MapPos pos = new MapPos(notification.positionX, notification.positionY);
                                        double distance = pos.distanceFromPoint(myPos);
                                        // Shown only when strictly inside the radius, e.g. radius
                                        // 500 and distance 320 shows it, while a distance of
                                        // exactly 500 does not.
                                        if (notification.positionRadius > distance) {
                                            handleNotification(getBaseContext(), notification);
                                        }
                                    }
                                    return false;
                                }
                            });
                            // The listener is registered before start, so the first update it
                            // produces is not missed.
                            tracker.start();
                        } else {
                            handleNotification(getBaseContext(), notification);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private void handleNotification(Context context, NotificationPayload notification) {
        if (notification.show) {
            if (notification.extraJson != null) {
                // skip notifications that are already stored
                boolean exists = false;
                // Loads every stored notification to compare the new one against.
                List<NotificationPayload> savedNotification = new NotificationStore(context).getNotifications();
                for (NotificationPayload pay : savedNotification) {
                    // A stored entry counts as the same only when message, title and date all
                    // match.
                    if (pay.message.equals(notification.message)) {
                        if (pay.title.equals(notification.title)) {
                            if (pay.date.equals(notification.date)) {
                                exists = true;
                                break;
                            }
                        }
                    }
                }
                if (!exists) {
                    new NotificationStore(context).saveNotification(notification);
                    NotificationHelper.show(context, notification);
                }
            } else {
                // Payloads without extra JSON are shown without being stored or checked for
                // repeats.
                NotificationHelper.show(context, notification);
            }
        }
    }
}
