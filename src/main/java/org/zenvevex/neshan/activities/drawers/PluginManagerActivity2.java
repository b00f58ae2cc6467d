/*
 * Shows a list of plugins, one inflated row each, and lets the user delete, download, cancel or
 * update a plugin from that row. The plugin list is loaded once into memory, and each row's
 * buttons read and change the shared PluginItem objects by list index. Downloads run in
 * PluginDownloadService, which this screen starts or stops and then follows through
 * "pluginDownloadService" broadcasts. updatePluginRow is the one place that redraws an existing
 * row from a plugin's status, progress and installed version. initComponents must run before
 * initListeners, because initListeners needs rowContainer and plugins.
 */
package org.zenvevex.neshan.activities.drawers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.zenvevex.neshan.core.BaseActivity;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.handler.OptionDialog;
import org.zenvevex.neshan.handler.PluginManager;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.services.PluginDownloadService;
import org.zenvevex.neshan.tools.plugins.data.PluginItem;
import org.zenvevex.neshan.util.DimenUtils;
import org.zenvevex.neshan.util.FontManager;
import org.zenvevex.neshan.util.StringUtils;

/**
 * Plugin manager screen built on BaseActivity's initComponents, initData and initListeners hooks.
 */
public class PluginManagerActivity2 extends BaseActivity {

    /**
     * Holds one row per plugin, and only plugin rows: resetOtherProgressBars walks every child and
     * expects a pbDownload inside each one tagged with a String.
     */
    private LinearLayout rowContainer;
    /**
     * Filled once in initComponents and not reloaded on refresh, so statuses changed by clicks or
     * broadcasts carry over into rebuilt rows. Row buttons store indexes into this list, so it
     * must not be reordered while rows are shown.
     */
    private List<PluginItem> plugins;
    private BroadcastReceiver downloadReceiver;
    /**
     * Guards against registering the receiver twice when onResume runs more than once.
     */
    private boolean receiverRegistered;

    @Override
    protected void initViews() {

    }

    /**
     * Wires the header buttons. Refresh rebuilds the rows from the in-memory list and checks again
     * whether the download service is running.
     */
    @Override
    protected void initData() {
        findViewById(R.id.tvBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        findViewById(R.id.ibRefresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                initListeners();
            }
        });
    }

    /**
     * Clears and rebuilds every row. A null plugin list leaves the container empty.
     */
    @Override
    protected void initListeners() {
        rowContainer.removeAllViews();
        // Checked once per rebuild and passed to every row, so all rows agree on whether a
        // download is in progress.
        boolean isRunning = AppHelper.isServiceRunning(PluginManagerActivity2.this, PluginDownloadService.class);

        if (plugins != null)
            for (int i = 0; i < plugins.size(); i++)
                addPluginRow(i, isRunning);
    }

    /**
     * Builds one row for plugins[index] and appends it. The click handlers keep a reference to
     * this row and redraw it in place with updatePluginRow instead of rebuilding the list.
     */
    private void addPluginRow(int index, boolean isDownloadServiceRunning) {
        final View row = LayoutInflater.from(PluginManagerActivity2.this).inflate(R.layout.plugin_activity_row, null);
        FontManager.applyFontToViews(this, (ViewGroup) row);

        PluginItem plugin = plugins.get(index);
        TextView tvTitle = (TextView) row.findViewById(R.id.tvTitle);
        final TextView tvDescription = (TextView) row.findViewById(R.id.tvDescription);
        TextView tvAction = (TextView) row.findViewById(R.id.tvAction);
        TextView tvUpdate = (TextView) row.findViewById(R.id.tvMore);
        TextView tvVersion = (TextView) row.findViewById(R.id.tvVersion);
        final ProgressBar pbDownload = (ProgressBar) row.findViewById(R.id.pbDownload);

        tvTitle.setText(plugin.name);
        tvDescription.setText(plugin.description);
        tvVersion.setText("نسخه " + plugin.minVersionName);

        // The update button is shown only for a plugin PluginManager reports as active. A stored
        // version of -1 is skipped, and a plugin that is downloading gets no update button; for
        // example, installed 3 against catalog version 5 shows it.
        if (PluginManager.isPluginActive(this, plugin.tag)){
            int installedPluginVersion = PluginManager.getPluginVersion(this, plugin.tag);
            if (installedPluginVersion != -1 && installedPluginVersion < plugin.version && plugin.status != PluginItem.PluginStatus.Downloading) {
                tvUpdate.setVisibility(View.VISIBLE);
                tvUpdate.setText("به\u200cروزرسانی");
                tvUpdate.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                tvUpdate.setTextColor(getResources().getColor(R.color.theme_color));
            }
        }

        // While the service runs, every row's bar spins indeterminately. That state blocks the
        // action button (see the click check below) until a broadcast clears it through
        // updatePluginRow or resetOtherProgressBars.
        if (!isDownloadServiceRunning) {
            pbDownload.setVisibility(View.INVISIBLE);
            pbDownload.setProgress(0);
        } else {
            pbDownload.setVisibility(View.VISIBLE);
            pbDownload.setIndeterminate(true);
        }

        // Sets the action button's color and label from the status; Downloading also shows the
        // saved progress.
        switch (plugin.status) {
            case Active:
                tvAction.getBackground().mutate().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                tvAction.setTextColor(getResources().getColor(R.color.red));
                tvAction.setText("حذف");
                break;
            case NotActive:
                tvAction.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                tvAction.setTextColor(getResources().getColor(R.color.theme_color));
                tvAction.setText("دانلود");
                break;
            case Downloading:
                tvAction.getBackground().mutate().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                tvAction.setTextColor(getResources().getColor(R.color.red));
                tvAction.setText("انصراف");
                pbDownload.setVisibility(View.VISIBLE);
                pbDownload.setProgress(plugin.progress);
                break;
        }

        // The index rather than the plugin is stored, so the handler always acts on the current
        // entry in plugins.
        tvAction.setTag(index);
        tvAction.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Rejects clicks while the bar is still indeterminate, that is, before any
                // broadcast has reported which plugin is downloading.
                if (pbDownload.isIndeterminate()) {
                    Toast.makeText(PluginManagerActivity2.this, "درحال بررسی وضعیت افزونه ها", Toast.LENGTH_SHORT).show();
                    return;
                }

                final PluginItem plugin = plugins.get((Integer) view.getTag());

                switch (plugin.status) {
                    case Active:
                        // Delete confirmation: the second button clears the stored version through
                        // PluginManager.resetPluginVersion, then marks the item NotActive and
                        // redraws only this row.
                        new OptionDialog(PluginManagerActivity2.this, null,
                                getResources().getString(R.string.are_you_sure_to_delete),
                                null, null,
                                new OptionDialog.DialogButton("خیر", new OptionDialog.DialogAction() {

                                    @Override
                                    public void run() {
                                        getDialog().dismiss();
                                    }
                                }),
                                new OptionDialog.DialogButton("حذف", R.color.theme_color, new OptionDialog.DialogAction() {

                                    @Override
                                    public void run() {
                                        getDialog().dismiss();
                                        PluginManager.resetPluginVersion(getBaseContext(), plugin.tag);

                                        plugin.status = PluginItem.PluginStatus.NotActive;
                                        updatePluginRow(row, plugin);
                                    }
                                }), null);
                        break;

                    case NotActive:
                        // A plugin whose minVersionCode is above 18 is not downloaded. The user is
                        // offered the app's own store page instead, and the break skips the
                        // download code below.
                        if (18 < plugin.minVersionCode) {
                            new OptionDialog(PluginManagerActivity2.this, null,
                                    getResources().getString(R.string.plugin_app_update_request),
                                    null, null,
                                    new OptionDialog.DialogButton("انصراف", new OptionDialog.DialogAction() {

                                        @Override
                                        public void run() {
                                            getDialog().dismiss();
                                        }
                                    }),
                                    new OptionDialog.DialogButton("به\u200cروزرسانی", R.color.theme_color, new OptionDialog.DialogAction() {

                                        @Override
                                        public void run() {
                                            getDialog().dismiss();
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                        }
                                    }), null);
                            break;
                        }

                        // Only one download may run at a time; a second request while the service
                        // is running just shows a toast.
                        if (!AppHelper.isServiceRunning(PluginManagerActivity2.this, PluginDownloadService.class)) {
                            // The cancelled flag is cleared before starting, so a flag left by an
                            // earlier cancel does not apply to this download.
                            PluginManager.clearCancelled(PluginManagerActivity2.this);

                            Intent intent = new Intent(PluginManagerActivity2.this, PluginDownloadService.class);
                            // The service receives the plugin's fileName as "url", plus its tag
                            // and catalog version.
                            intent.putExtra("url", plugin.fileName);
                            intent.putExtra("tag", plugin.tag);
                            intent.putExtra("version", plugin.version);
                            startService(intent);

                            // Switched to Downloading at once so the row shows a cancel button and
                            // an empty bar before the first progress broadcast arrives.
                            plugin.status = PluginItem.PluginStatus.Downloading;
                            plugin.progress = 0;
                            updatePluginRow(row, plugin);
                        } else {
                            Toast.makeText(PluginManagerActivity2.this, "لطفا تا اتمام دانلود افزونه صبر کنید", Toast.LENGTH_SHORT).show();
                        }

                        break;

                    case Downloading:
                        new OptionDialog(PluginManagerActivity2.this, null,
                                getResources().getString(R.string.are_you_sure_to_cancel_downloading),
                                null, null,
                                new OptionDialog.DialogButton("خیر", new OptionDialog.DialogAction() {

                                    @Override
                                    public void run() {
                                        getDialog().dismiss();
                                    }
                                }),
                                new OptionDialog.DialogButton("بله", R.color.theme_color, new OptionDialog.DialogAction() {

                                    @Override
                                    public void run() {
                                        getDialog().dismiss();
                                        // The cancelled flag is set before the service is stopped.
                                        PluginManager.setCancelled(PluginManagerActivity2.this);
                                        stopService(new Intent(PluginManagerActivity2.this, PluginDownloadService.class));

                                        // After a cancel, the status is restored from what
                                        // PluginManager now reports for the tag, or NotActive when
                                        // it finds nothing, so a plugin that was already installed
                                        // before an update keeps its Active state.
                                        PluginItem pluginItem = PluginManager.findPlugin(PluginManagerActivity2.this, plugin.tag);
                                        if (pluginItem != null)
                                            plugin.status = pluginItem.status;
                                        else
                                            plugin.status = PluginItem.PluginStatus.NotActive;
                                        plugin.progress = 0;
                                        updatePluginRow(row, plugin);
                                    }
                                }), null);
                        break;

                    default:
                        break;
                }
            }
        });

        // The update button runs the same start-download steps as the NotActive action, but it
        // only appears for plugins that are already active.
        tvUpdate.setTag(index);
        tvUpdate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final PluginItem plugin = plugins.get((Integer) view.getTag());

                // Does nothing, without a dialog, when the plugin's minVersionCode is above 18.
                if (18 < plugin.minVersionCode)
                    return;

                if (!AppHelper.isServiceRunning(PluginManagerActivity2.this, PluginDownloadService.class)) {
                    PluginManager.clearCancelled(PluginManagerActivity2.this);

                    Intent intent = new Intent(PluginManagerActivity2.this, PluginDownloadService.class);
                    intent.putExtra("url", plugin.fileName);
                    intent.putExtra("tag", plugin.tag);
                    intent.putExtra("version", plugin.version);
                    startService(intent);

                    plugin.status = PluginItem.PluginStatus.Downloading;
                    plugin.progress = 0;
                    updatePluginRow(row, plugin);
                } else {
                    Toast.makeText(PluginManagerActivity2.this, "لطفا تا اتمام دانلود افزونه صبر کنید", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The row is tagged with the plugin tag so the broadcast receiver can find it with
        // findViewWithTag and resetOtherProgressBars can skip it.
        row.setTag(plugin.tag);
        LinearLayout.LayoutParams overlayParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margin of 4dp above each row.
        overlayParams.setMargins(0, DimenUtils.dpToPx(this, 4.0F), 0, 0);
        rowContainer.addView(row, overlayParams);
    }

    /**
     * Redraws an existing row from plugin.status and plugin.progress, and decides again whether
     * the update button should show. Unlike addPluginRow, every case turns off the indeterminate
     * mode, which is what unblocks the action button.
     */
    private void updatePluginRow(View row, PluginItem plugin) {
        TextView tvAction = (TextView) row.findViewById(R.id.tvAction);
        TextView tvUpdate = (TextView) row.findViewById(R.id.tvMore);
        ProgressBar pbDownload = (ProgressBar) row.findViewById(R.id.pbDownload);

        switch (plugin.status) {
            case Active:
                tvAction.getBackground().mutate().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                tvAction.setTextColor(getResources().getColor(R.color.red));
                tvAction.setText("حذف");

                pbDownload.setIndeterminate(false);
                pbDownload.setVisibility(View.INVISIBLE);
                pbDownload.setProgress(0);
                break;

            case NotActive:
                tvAction.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                tvAction.setTextColor(getResources().getColor(R.color.theme_color));
                tvAction.setText("دانلود");

                pbDownload.setIndeterminate(false);
                pbDownload.setVisibility(View.INVISIBLE);
                pbDownload.setProgress(0);
                break;

            case Downloading:
                tvAction.getBackground().mutate().setColorFilter(getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                tvAction.setTextColor(getResources().getColor(R.color.red));
                tvAction.setText("انصراف");

                pbDownload.setIndeterminate(false);
                pbDownload.setVisibility(View.VISIBLE);
                pbDownload.setProgress(plugin.progress);
                break;
        }

        // Hidden first so an update button from a previous state does not linger, for example
        // after a download finishes and the versions now match.
        tvUpdate.setVisibility(View.GONE);
        if (PluginManager.isPluginActive(this, plugin.tag)) {
            int installedPluginVersion = PluginManager.getPluginVersion(this, plugin.tag);
            if (installedPluginVersion != -1 && installedPluginVersion < plugin.version && plugin.status != PluginItem.PluginStatus.Downloading) {
                tvUpdate.setVisibility(View.VISIBLE);
                tvUpdate.setText("به\u200cروزرسانی");
                tvUpdate.getBackground().mutate().setColorFilter(getResources().getColor(R.color.theme_color), PorterDuff.Mode.SRC_ATOP);
                tvUpdate.setTextColor(getResources().getColor(R.color.theme_color));
            }
        }
    }

    /**
     * Sets up the layout, loads the plugin list and creates the download receiver. Registration
     * happens in onResume, so broadcasts are handled only after the first resume.
     */
    @Override
    protected void initComponents() {
        setContentView(R.layout.plugin_activity);
        rowContainer = (LinearLayout) findViewById(R.id.llBase);

        plugins = PluginManager.loadPlugins(this);

        downloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context x, Intent intent) {
                // Each broadcast carries a "status" code and the plugin "tag"; code 1 also carries
                // "progress".
                if (intent.getAction().equals("pluginDownloadService")) {
                    int state = intent.getExtras().getInt("status");
                    String tag = intent.getExtras().getString("tag");

                    // Every row except the reporting plugin's loses its bar, which also clears the
                    // indeterminate spin set when rows were built while the service ran.
                    resetOtherProgressBars(tag);
                    View row = rowContainer.findViewWithTag(tag);
                    int index = findPluginPosition(tag);
                    // Broadcasts for a tag not in the list are ignored after the other rows' bars
                    // have been reset.
                    if (index == -1) return;
                    final PluginItem plugin = plugins.get(index);

                    switch (state) {
                        // Progress update: the item is forced to Downloading, so a row rebuilt
                        // while the service was already running picks the download up again.
                        case 1:
                            int progress = intent.getExtras().getInt("progress");
                            plugin.status = PluginItem.PluginStatus.Downloading;
                            plugin.progress = progress;
                            updatePluginRow(row, plugin);
                            break;

                        // Completion: the item becomes Active with its progress set to 100, and
                        // updatePluginRow hides the bar.
                        case 2:
                            plugin.status = PluginItem.PluginStatus.Active;
                            plugin.progress = 100;
                            updatePluginRow(row, plugin);
                            break;

                        // Code 3 restores the status from PluginManager, or NotActive when it
                        // finds nothing, the same way a cancel from the dialog does.
                        case 3:
                            PluginItem pluginItem = PluginManager.findPlugin(PluginManagerActivity2.this, plugin.tag);
                            if (pluginItem != null)
                                plugin.status = pluginItem.status;
                            else
                                plugin.status = PluginItem.PluginStatus.NotActive;
                            plugin.progress = 0;
                            updatePluginRow(row, plugin);
                            break;

                        // Code 4 shows an error toast and then restores the status the same way as
                        // code 3.
                        case 4:
                            Toast.makeText(x, "خطا در دانلود افزونه", Toast.LENGTH_SHORT).show();
                            PluginItem pluginItem2 = PluginManager.findPlugin(PluginManagerActivity2.this, plugin.tag);
                            if (pluginItem2 != null)
                                plugin.status = pluginItem2.status;
                            else
                                plugin.status = PluginItem.PluginStatus.NotActive;
                            plugin.progress = 0;
                            updatePluginRow(row, plugin);
                            break;
                    }
                }
            }
        };
    }

    /**
     * Returns the list index of the first plugin whose tag equals the given one, or -1 when none
     * matches or the list is null. Plugins with an empty tag never match.
     */
    private int findPluginPosition(String tag) {
        if (plugins != null)
            for (int i = 0; i < plugins.size(); i++) {
                if (StringUtils.isNotEmpty(plugins.get(i).tag) && plugins.get(i).tag.equals(tag))
                    return i;
            }
        return -1;
    }

    /**
     * Puts every other plugin row's bar back to hidden, determinate and zero. Children whose tag
     * is not a String are skipped, and the comparison ignores case.
     */
    private void resetOtherProgressBars(String tag) {
        for (int i = 0; i < rowContainer.getChildCount(); i++) {
            View child = rowContainer.getChildAt(i);
            if (child.getTag() != null && child.getTag() instanceof String && (!tag.equalsIgnoreCase((String) child.getTag()))) {
                ProgressBar pbDownload = (ProgressBar) child.findViewById(R.id.pbDownload);
                pbDownload.setIndeterminate(false);
                pbDownload.setVisibility(View.INVISIBLE);
                pbDownload.setProgress(0);
            }
        }
    }

    /**
     * Registers the download receiver on the first resume only; later resumes see the flag and
     * skip.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!receiverRegistered) {
            registerReceiver(downloadReceiver, new IntentFilter("pluginDownloadService"));
            receiverRegistered = true;
        }
    }

    /**
     * Unregisters the receiver whenever it was created, which is always done in initComponents.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (downloadReceiver != null)
            unregisterReceiver(downloadReceiver);
    }
}
