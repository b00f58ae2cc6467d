/*
 * Shows a dialog listing release notes for versions newer than the caller's version code, read
 * from the whats_new raw resource. show builds the dialog and flattens the newer releases into one
 * list for WhatsNewAdapter. It posts runAfter to a Handler when the dialog is dismissed, or right
 * away when there is nothing new to show.
 */
package org.zenvevex.neshan.handler;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.zenvevex.neshan.adapter.popup.WhatsNewAdapter;
import org.zenvevex.neshan.karaj.R;
import org.zenvevex.neshan.model.gson.WhatsNewItem;
import org.zenvevex.neshan.model.gson.WhatsNewSubItem;
import org.zenvevex.neshan.model.gson.WhatsNewType;
import org.zenvevex.neshan.util.StringUtils;

public class WhatsNewDialog {

    public static void show(final Activity ctx, int versionCode, final Runnable runAfter) {
        Typeface tf = Typeface.createFromAsset(ctx.getAssets(), ctx.getResources().getString(R.string.font_path));

        final Dialog dialog = new Dialog(ctx);
        Window window = dialog.getWindow();
        // The no-title feature has to be requested before setContentView, or Android throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        dialog.setContentView(R.layout.dialog_whats_new);
        TextView title = dialog.findViewById(R.id.tvTitle);
        title.setTypeface(tf);

        // With versionCode 40 and resource entries for 39, 41 and 42, this yields 41 and 42 in the
        // resource's order.
        List<WhatsNewItem> items = getNewerItems(ctx, versionCode);
        if (items != null && items.size() > 0) {

            ArrayList<WhatsNewSubItem> subItems = new ArrayList<>();
            for (WhatsNewItem item : items) {
                // Each release adds a Main header row holding its version name, followed by its
                // own sub-items, all in one flat list.
                subItems.add(new WhatsNewSubItem(WhatsNewType.Main, item.versionName));
                subItems.addAll(item.items);
            }

            ListView list = dialog.findViewById(R.id.lvWhatsNew);
            list.setAdapter(new WhatsNewAdapter(ctx, subItems));

            TextView cancelTextView = dialog.findViewById(R.id.cancelTextView);
            cancelTextView.setTypeface(tf);
            cancelTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();

            // The listener runs however the dialog closes: through the cancel text, the back key
            // or a touch outside.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (runAfter != null) {
                        // Posting defers runAfter until the dismiss handling returns; the
                        // no-argument Handler uses the calling thread's Looper.
                        new Handler().post(runAfter);
                    }
                }
            });
        } else if (runAfter != null) {
            // When there is nothing newer, the dialog is never shown but runAfter still runs.
            new Handler().post(runAfter);
        }
    }

    private static List<WhatsNewItem> getNewerItems(Context ctx, int versionCode) {
        List<WhatsNewItem> items = WhatsNewItem.parsJsonArray(StringUtils.readRawResource(ctx, R.raw.whats_new));

        List<WhatsNewItem> newerItems = new ArrayList<>();
        for (WhatsNewItem item : items) {
            // The check is strictly greater, so the entry for the current version itself is left
            // out.
            if (item.versionNumber > versionCode) {
                newerItems.add(item);
            }
        }

        return newerItems;
    }

}
