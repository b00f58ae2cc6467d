/*
 * Handles badge commands in two forms. Built from a command's JSON, it posts a notification for a
 * newly added badge; built from a badge id, it shows the badge dialog when that notification is
 * opened. The notification's intent carries the badge type and id, which
 * ActionFactory.handleIntent reads to build the second form.
 */
package org.zenvevex.neshan.actions;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.json.JSONObject;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.fragments.BadgeProfileDialogFragment;
import org.zenvevex.neshan.handler.NotificationHelper;
import org.zenvevex.neshan.notification.NotificationBuilder;
import org.zenvevex.neshan.notification.NotificationPayload;

public class BadgeAction extends Action {

  private UserProfile.Badge badgeInfo;
  /**
   * Stays null when parsing fails or when built from an id, and execute then does nothing.
   */
  private BadgeActionType type;

  BadgeAction(Context context, JSONObject jsonObject) {
    super(context);
    try {
      this.badgeInfo =
          UserProfile.Badge.fromJson(context, jsonObject.getJSONObject("additional"), true);
      this.type = BadgeActionType.valueOf(jsonObject.getString("action"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  BadgeAction(Context context, String id) {
    super(context);
    try {
      this.badgeInfo = UserProfile.Badge.loadById(context, id);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void execute() {
    if (type == null) {
      return;
    }
    switch (type) {
      case add:
        // Only add is handled; the notification is built and shown on a new thread.
        new Thread(this::showNotification).start();
        break;
    }
  }

  private void showNotification() {
    Intent manualIntent = new Intent(context, MainActivity2.class);
    // EXTRA_TYPE and EXTRA_DATA are the keys handleIntent reads back to rebuild this action by id.
    manualIntent.setAction("ACTION_COMMAND");
    manualIntent.putExtra(
        "EXTRA_TYPE", ActionFactory.ActionFactoryType.badge.toString());
    manualIntent.putExtra("EXTRA_DATA", String.valueOf(badgeInfo.getId()));
    NotificationPayload notificationPayload = new NotificationBuilder(
        badgeInfo.getTitle(), badgeInfo.getDescription())
        .setManualIntent(manualIntent)
        .setLargeIcon((Bitmap) null, badgeInfo.getUrl())
        .build();
    NotificationHelper.show(
        context, notificationPayload);
  }

  @Override
  public void onDialogOpened(AppCompatActivity activity) {
    // Passes the badge's title, description and URL as fragment arguments and shows the dialog
    // under the tag badgeProfile.
    BadgeProfileDialogFragment userProfileDialogFragment = new BadgeProfileDialogFragment();
    Bundle bundle = new Bundle();
    bundle.putString("title", badgeInfo.getTitle());
    bundle.putString("description", badgeInfo.getDescription());
    bundle.putString("url", badgeInfo.getUrl());
    userProfileDialogFragment.setArguments(bundle);
    userProfileDialogFragment.show(activity
        .getSupportFragmentManager().beginTransaction(), "badgeProfile");
  }

  enum BadgeActionType {
    add
  }
}
