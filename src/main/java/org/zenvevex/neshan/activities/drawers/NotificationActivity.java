/*
 * Lists stored notifications and lets the user open, delete or clear them. initComponents sets the
 * layout and finds the list, and initListeners loads the notifications from NotificationStore,
 * marks them read, removes their entries from the system tray and binds the adapter. initData
 * wires the back and clear-all buttons. The clear-all and per-row delete actions change both the
 * store and the list on screen, and show the no-data view when nothing is left.
 */
package org.zenvevex.neshan.activities.drawers;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.zenvevex.neshan.core.BaseActivity;
import org.zenvevex.neshan.core.ItemListAdapter;
import org.zenvevex.neshan.handler.OptionDialog;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.notification.NotificationAction;
import org.zenvevex.neshan.notification.NotificationPayload;
import org.zenvevex.neshan.notification.NotificationStore;
import org.zenvevex.neshan.tools.net.ImageLoaders;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.StringUtils;

public class NotificationActivity extends BaseActivity {

    private ListView listView;
    private NotificationStore notificationRepository;

    @Override
    protected void initData() {
        // Back closes the screen directly.
        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        findViewById(R.id.tvClear).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Needs notificationRepository from initListeners. The confirmation appears only
                // when something is stored: its first button just dismisses, and the second,
                // theme-coloured one empties the store, shows the no-data view and detaches the
                // adapter.
                if (notificationRepository.getNotifications().size() > 0) {
                    new OptionDialog(NotificationActivity.this, "\u062d\u0630\u0641 \u0647\u0645\u0647",
                            "\u0622\u06cc\u0627 \u0645\u06cc\u200c\u062e\u0648\u0627\u0647\u06cc\u062f \u062a\u0645\u0627\u0645 \u0627\u0639\u0644\u0627\u0646\u200c\u0647\u0627\u06cc \u0630\u062e\u06cc\u0631\u0647 \u0634\u062f\u0647 \u062d\u0630\u0641 \u0634\u0648\u062f\u061f", null, null,
                            new OptionDialog.DialogButton("\u062e\u06cc\u0631", new OptionDialog.DialogAction() {
                                @Override
                                public void run() {
                                    getDialog().dismiss();
                                }
                            }), new OptionDialog.DialogButton("\u0628\u0644\u0647", R.color.theme_color, new OptionDialog.DialogAction() {
                        @Override
                        public void run() {
                            notificationRepository.clearAll();
                            getDialog().dismiss();
                            showEmptyState();
                            listView.setAdapter(null);
                        }
                    }), null);
                }
            }
        });
    }

    private void showEmptyState() {
        findViewById(R.id.vNoData).setVisibility(View.VISIBLE);
    }

    @Override
    protected void initListeners() {
        // Needs listView from initComponents; the store created here is reused by the clear and
        // delete handlers.
        notificationRepository = new NotificationStore(getBaseContext());
        // All stored notifications are marked read as soon as this screen loads them.
        notificationRepository.markAllRead();
        List<NotificationPayload> list = notificationRepository.getNotifications();
        if (list.size() == 0) {
            showEmptyState();
        } else {
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Cancels each listed notification's tray entry by its id, so opening this screen
            // removes them from the status bar.
            for (NotificationPayload payload : list) {
                mNotifyMgr.cancel(payload.id);
            }
            listView.setAdapter(new ItemListAdapter<NotificationPayload>(list) {

                @Override
                public View getView(final int position, View convertView, ViewGroup parent) {
                    // Inflation, font and the delete button's theme-coloured tint happen once per
                    // new row; recycled rows keep them and only get new data bound below.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(NotificationActivity.this).inflate(
                                R.layout.notification_row, parent, false);
                        FontManager.applyFontToViews(NotificationActivity.this, (ViewGroup) convertView);

                        convertView.findViewById(R.id.tvDelete).getBackground()
                                .setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                    }

                    final NotificationPayload payload = getItems().get(position);
                    TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
                    TextView tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                    TextView tvMessage = (TextView) convertView.findViewById(R.id.tvMessage);
                    ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
                    TextView tvDelete = (TextView) convertView.findViewById(R.id.tvDelete);

                    tvTitle.setText(StringUtils.format(payload.title));
                    tvMessage.setText(StringUtils.format(payload.message));

                    // The date line is hidden when the date is empty, so the row collapses.
                    if (StringUtils.isNotEmpty(payload.date)) {
                        tvDate.setVisibility(View.VISIBLE);
                        tvDate.setText(StringUtils.format(payload.date));
                    } else {
                        tvDate.setVisibility(View.GONE);
                    }

                    if (StringUtils.isNotEmpty(payload.largeIconUrl)) {
                        ImageLoaders.getLowMemoryCache(NotificationActivity.this)
                                .load(payload.largeIconUrl)
                                .placeholder(R.mipmap.ic_launcher)
                                .error(R.mipmap.ic_launcher).into(ivIcon);
                    } else {
                        // Cancelling a pending load matters for recycled rows: an earlier request
                        // for another notification could otherwise finish later and replace the
                        // default icon.
                        ImageLoaders.getLowMemoryCache(NotificationActivity.this).cancelRequest(ivIcon);
                        ivIcon.setImageResource(R.mipmap.ic_launcher);
                    }

                    tvDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Removes the item from the store and from the adapter's list at this
                            // row's bind position, then redraws; removing the last item shows the
                            // no-data view.
                            notificationRepository.removeNotification(payload);
                            getItems().remove(position);
                            notifyDataSetChanged();
                            if (getItems().size() == 0) {
                                showEmptyState();
                            }
                        }
                    });
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping does nothing for the open, none and intent actions; every
                            // other action builds its Intent from the deep link, and a null Intent
                            // is ignored.
                            if (payload.clickAction != NotificationAction.open
                                    && payload.clickAction != NotificationAction.none
                                    && (payload.clickAction != NotificationAction.intent)) {
                                Intent intent = payload.clickAction.toIntent(NotificationActivity.this,
                                        payload.deepLink);
                                if (intent != null) {
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }
                            }
                        }
                    });

                    return convertView;
                }
            });
        }
    }

    @Override
    protected void initViews() {
    }

    @Override
    protected void initComponents() {
        setContentView(R.layout.notification_activity);
        listView = (ListView) findViewById(R.id.lvMain);
    }
}
