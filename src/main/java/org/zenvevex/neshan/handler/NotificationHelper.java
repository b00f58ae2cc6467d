/*
 * Builds and posts a system notification from a NotificationPayload after fetching up to two
 * bitmaps. show starts a chain of three steps: the image at backgroundUrl is fetched, then the
 * icon at largeIconUrl, and each step hands its bitmap to the next, with a bundled drawable used
 * when a download reports an error. The last step picks a style from payload.priority, which it
 * may downgrade. It may merge earlier stored notifications into one inbox-style entry, posts under
 * payload.id, and can arm an alarm that cancels the notification later. cancelNotification removes
 * a posted notification by id.
 */
package org.zenvevex.neshan.handler;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.util.List;

import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.notification.NeshanNotificationService;
import org.zenvevex.neshan.notification.NotificationAction;
import org.zenvevex.neshan.notification.NotificationPayload;
import org.zenvevex.neshan.notification.NotificationStore;
import org.zenvevex.neshan.notification.NotificationStyle;
import org.zenvevex.neshan.tools.net.ApiClient;
import org.zenvevex.neshan.util.StringUtils;

@Deprecated
public class NotificationHelper {

    /**
     * When a URL is set, the notification is posted from inside the ApiClient callbacks; when
     * neither URL is set, it is posted directly during this call.
     */
    public static void show(final Context context, final NotificationPayload payload) {
        loadLargeIconAndShow(context, payload);
    }

    /**
     * First step: gets the background bitmap that later becomes the big picture or the custom-view
     * background, passed on as largeBitmap. With no backgroundUrl it passes null, which later
     * pushes the bigimage and custom priorities down to normal.
     */
    private static void loadLargeIconAndShow(final Context context, final NotificationPayload payload) {

        if (StringUtils.isNotEmpty(payload.backgroundUrl)) {
            ApiClient.getStream(ApiClient.HttpMethod.GET,
                    payload.backgroundUrl,
                    null, new ApiClient.ResponseListener() {
                        @Override
                        public void onResponse(Object response) {
                            processStream((InputStream) response);
                        }

                        public void processStream(InputStream stream) {

                            // BitmapFactory returns null for data it cannot decode, so a reachable
                            // URL that is not an image still continues the chain, with a null
                            // bitmap.
                            Bitmap bitmap = BitmapFactory.decodeStream(stream);
                            loadSmallIconAndShow(context, payload, bitmap);
                        }
                    }, new ApiClient.ErrorListener() {
                        @Override
                        public void onErrorResponse(Exception ex) {

                            // On a failed download the bundled header background stands in, so the
                            // bigimage and custom styles remain possible.
                            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_headerback);
                            loadSmallIconAndShow(context, payload, bitmap);
                        }
                    });
        } else {
            loadSmallIconAndShow(context, payload, null);
        }

    }

    /**
     * Second step: fetches the icon at largeIconUrl and forwards it as smallIcon together with the
     * background from the first step. A download error falls back to the launcher icon.
     */
    private static void loadSmallIconAndShow(final Context context,
                                             final NotificationPayload payload,
                                             final Bitmap largeBitmap) {

        if (StringUtils.isNotEmpty(payload.largeIconUrl)) {
            ApiClient.getStream(ApiClient.HttpMethod.GET,
                    payload.largeIconUrl,
                    null, new ApiClient.ResponseListener() {
                        @Override
                        public void onResponse(Object response) {
                            processStream((InputStream) response);
                        }

                        public void processStream(InputStream stream) {

                            Bitmap bitmap = BitmapFactory.decodeStream(stream);
                            buildAndPostNotification(context, payload, largeBitmap, bitmap);
                        }
                    }, new ApiClient.ErrorListener() {
                        @Override
                        public void onErrorResponse(Exception ex) {

                            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
                                    R.mipmap.ic_launcher);
                            buildAndPostNotification(context, payload, largeBitmap, bitmap);
                        }
                    });
        } else {
            // With no URL, the payload's own largeIcon bitmap is used, and it may be null.
            buildAndPostNotification(context, payload, largeBitmap, payload.largeIcon);
        }

    }

    /**
     * Final step: largeIcon here is the background bitmap and smallIcon is the icon bitmap. The
     * builder's large icon is set from smallIcon, while largeIcon feeds only the big-picture and
     * custom layouts. A downgraded priority is written back into payload.priority, so the caller's
     * payload object is changed.
     */
    private static void buildAndPostNotification(final Context context,
                                                 final NotificationPayload payload,
                                                 Bitmap largeIcon, Bitmap smallIcon) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setContentTitle((CharSequence) payload.title);
        builder.setContentText(payload.message);
        builder.setAutoCancel(true);

        if (smallIcon != null) {
            builder.setLargeIcon(smallIcon);
        }
        // Lollipop and later get the dedicated notification drawable as the status-bar icon;
        // earlier releases use the launcher icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_notification);
        } else {
            builder.setSmallIcon(R.mipmap.ic_launcher);
        }

        for (NotificationCompat.Action action : payload.actions) {
            builder.addAction(action);
        }

        // Without a payload sound, the default notification ringtone is used, so every
        // notification posted here plays a sound.
        if (payload.hasSoundUri) {
            builder.setSound(payload.soundUri);
        } else {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }
        if (payload.hasLed) {
            // NotificationCompat.Builder.setLights takes a color followed by on and off durations
            // in milliseconds. ledColorR is therefore read as a color resource id, and ledColorG
            // and ledColorB fill the two duration slots.
            builder.setLights(context.getResources().getColor(payload.ledColorR), payload.ledColorG, payload.ledColorB);
        }
        // Vibration is set only for sticky payloads.
        if (payload.sticky) {
            builder.setVibrate(payload.vibratePattern);
        }

        // The three checks run in this order: a custom priority below Jelly Bean first becomes
        // bigimage, and that bigimage is then tested for a background bitmap. For example, custom
        // on API 15 with no background ends as normal, while custom on API 21 with both bitmaps
        // stays custom.
        if (payload.priority == NotificationStyle.custom &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            payload.priority = NotificationStyle.bigimage;
        }
        if (payload.priority == NotificationStyle.custom) {
            if (largeIcon == null || smallIcon == null) {
                payload.priority = NotificationStyle.normal;
            }
        }
        if (payload.priority == NotificationStyle.bigimage) {
            if (largeIcon == null) {
                payload.priority = NotificationStyle.normal;
            }
        }


        // intent and summaryStyle stay null unless stored notifications get merged below. When
        // both are null, the payload's own click intent and style are used.
        PendingIntent intent = null;
        NotificationCompat.InboxStyle summaryStyle = null;
        if (payload.priority == NotificationStyle.bigtext
                || payload.priority == NotificationStyle.normal) {
            if (payload.clickAction == NotificationAction.open ||
                    payload.clickAction == NotificationAction.intent) {
                NotificationStore notificationStore = new NotificationStore(context);
                List<NotificationPayload> payloads = notificationStore.getNotifications();

                // The inbox starts with the new message, then takes one line per stored
                // notification that has another id, is bigtext or normal, and opens or fires an
                // intent on click. Each such notification is cancelled, so only this merged entry
                // remains. Stored entries sharing the new payload's id are skipped, so they are
                // neither cancelled nor added twice.
                if (payloads.size() > 0) {
                    summaryStyle = new NotificationCompat.InboxStyle();
                    summaryStyle.setBigContentTitle("");
                    summaryStyle.addLine(payload.message);
                    int counter = 0;
                    for(NotificationPayload payload1 : payloads) {
                        if (payload1.id != payload.id &&
                                (
                                    payload1.priority == NotificationStyle.bigtext ||
                                        payload1.priority == NotificationStyle.normal
                                ) &&
                                (
                                payload1.clickAction == NotificationAction.open ||
                                        payload1.clickAction == NotificationAction.intent
                                )) {
                            counter++;
                            notificationManager.cancel(payload1.id);
                            summaryStyle.addLine(payload1.message);
                        }
                    }

                    // counter is zero when every stored entry was filtered out, for example when
                    // the store holds only this payload. In that case the inbox is dropped and the
                    // notification is built as a single one.
                    if (counter != 0) {
                        builder.setStyle(summaryStyle);
                        Intent actionIntent = new Intent(context, MainActivity2.class);
                        actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                        actionIntent.putExtra("action", "showNotification");
                        if(StringUtils.isNotEmpty(payload.oneSignalId))
                            actionIntent.putExtra("OSID", payload.oneSignalId);
                        // Request code 999 with FLAG_UPDATE_CURRENT makes every merged
                        // notification share one PendingIntent. Its extras are replaced by the
                        // latest call's, so an OSID from an earlier payload does not survive a
                        // payload without one.
                        intent = PendingIntent.getActivity(context, 999, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    } else {
                        summaryStyle = null;
                    }
                } else {
                    summaryStyle = null;
                }
            } else {
                summaryStyle = null;
            }
        }

        // The merged-inbox intent wins; otherwise the payload's click action builds its own
        // PendingIntent.
        builder.setContentIntent((intent != null) ? intent : payload.clickAction.toPendingIntent(context, payload));

        android.app.Notification notification = null;

        // A bigtext payload uses big-text style only when no inbox was attached. With an inbox, no
        // branch below matches and the inbox style set earlier stays.
        if (summaryStyle == null && payload.priority == NotificationStyle.bigtext) {
            NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
            style.setBigContentTitle(payload.title);
            style.bigText(payload.message);
            builder.setStyle(style);
        } else if (payload.priority == NotificationStyle.bigimage) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
            style.setBigContentTitle(payload.title);
            style.bigPicture(largeIcon);
            style.setSummaryText(payload.message);
            builder.setStyle(style);

        } else if (payload.priority == NotificationStyle.custom && payload.customView != null) {
            // Custom styles build the notification first because bigContentView is a field of the
            // built Notification, not a builder setting. That field exists only from Jelly Bean
            // on.
            notification = builder.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.bigContentView = payload.customView;
            }
        } else if (payload.priority == NotificationStyle.custom) {
            // Without a supplied view, the bundled custom layout is filled with the title, the
            // message, their colors, the icon bitmap and the background bitmap. Both bitmaps are
            // non-null after the downgrade checks above.
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_custom);
            contentView.setTextViewText(R.id.tvTitle, payload.title);
            // Color.parseColor throws IllegalArgumentException for text it cannot parse, which
            // would abort posting.
            contentView.setTextColor(R.id.tvTitle, Color.parseColor(payload.titleTextColor));
            contentView.setTextViewText(R.id.tvContent, payload.message);
            contentView.setTextColor(R.id.tvContent, Color.parseColor(payload.messageTextColor));
            contentView.setImageViewBitmap(R.id.ivIcon, smallIcon);
            contentView.setImageViewBitmap(R.id.ivBackground, largeIcon);
            notification = builder.build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                notification.bigContentView = contentView;
            }
        }

        // Reached for normal, bigtext, bigimage and the inbox case, where only the builder was
        // configured.
        if (notification == null) {
            notification = builder.build();
        }
        // The auto-cancel bit is also set directly on the built object, so a tap dismisses it
        // however it was built.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Posting under payload.id replaces any notification already shown with that id.
        notificationManager.notify(
                payload.id,
                notification
        );

        // progress is taken as minutes until automatic removal; zero or a negative value keeps the
        // notification until it is tapped or cancelled.
        if (payload.progress > 0) {
            scheduleNotificationCancel(context, payload.progress, payload.id);
        }
    }

    /**
     * Removes a posted notification by the id it was posted with; an unknown id does nothing.
     */
    public static void cancelNotification(final Context context, int id) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Schedules the cancel action of NeshanNotificationService for notificationId, so removal goes
     * through that service rather than through cancelNotification. RTC_WAKEUP lets the alarm wake
     * the device.
     */
    private static void scheduleNotificationCancel(final Context context, final int timeout,
                                                   final int notificationId) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long time = System.currentTimeMillis();
        PendingIntent pendingIntent = NeshanNotificationService.NotificationAction.cancel.createPendingIntent(context, notificationId, null);

        // From KitKat on, a 20-second window starting 10 seconds before the deadline lets the
        // system batch the alarm; for timeout 5 it may fire between 290000 and 310000 ms from now.
        // Older releases fire at timeout*60*1000 ms, which is 300000 for 5. Both products are
        // computed in int, so they stay exact only up to timeout 35791.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP,
                    time + (timeout * 60 - 10) * 1000,
                    20 * 1000,
                    pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP,
                    time + timeout * 60 * 1000,
                    pendingIntent);
        }
    }

}
