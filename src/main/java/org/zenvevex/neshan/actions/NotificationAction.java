/*
 * Shows a server-sent message notification either at once or, for a payload with a position, only
 * when the next location fix lies inside the given radius of that point. Payloads that carry extra
 * JSON are saved to NotificationStore before they are shown, and payloads marked not to show are
 * neither saved nor shown.
 */
package org.zenvevex.neshan.actions;

import android.content.Context;
import android.location.Location;

import org.json.JSONObject;
import org.zenvevex.map.android.view.MapView;
import org.zenvevex.neshan.handler.NotificationHelper;
import org.zenvevex.neshan.notification.JsonNotificationFactory;
import org.zenvevex.neshan.notification.NotificationPayload;
import org.zenvevex.neshan.notification.NotificationStore;
import org.zenvevex.neshan.tools.LocationTracker;
import org.talsario.core.MapPos;

public class NotificationAction extends Action {
  private final NotificationPayload notification;

  NotificationAction(Context context, JSONObject jsonObject) {
    super(context);
    this.notification = JsonNotificationFactory.fromJson(context, jsonObject);
  }

  @Override
  public void execute() {
    // A null payload is skipped.
    if (notification == null) {
      return;
    }
    if (notification.hasPosition) {
      LocationTracker tracker = LocationTracker.getInstance(
          context, MapView.projection);
      // One-shot listener: show only when the first fix lies within the notification's radius
      tracker.addListener(new LocationTracker.LocationUpdateListener() {
        @Override
        public boolean onLocationChanged(Location location, MapPos mapLocation) {
          // Removing itself first means later fixes never re-check this notification.
          LocationTracker.getInstance(context, MapView.projection)
              .removeListener(this);

          if (mapLocation != null) {
            MapPos mapPos =
                new MapPos(notification.positionX,
                    notification.positionY);
            // Shown only when the distance from the notification's point to the current map
            // position is strictly less than the radius, so a radius of 0 never shows.
            if (notification.positionRadius > mapPos.distanceFromPoint(mapLocation)) {
              showNotificationNow();
            }
          }
          return false;
        }
      });
      tracker.start();
    } else {
      showNotificationNow();
    }
  }

  private void showNotificationNow() {
    // A payload with show false is dropped without being stored.
    if (notification.show) {
      if (notification.extraJson != null) {
        new NotificationStore(context).saveNotification(notification);
      }
      NotificationHelper.show(context, notification);
    }
  }
}
