/*
 * Fetches pending commands from the server, turns each JSON command into a point, badge or message
 * action and runs it, then confirms the highest command id back to the server. fetchCommands
 * starts the request, handleResponse checks the error code, executeCommands walks the array, and
 * confirmCommand reports back. handleIntent is a second entry path: it rebuilds a badge action
 * from an opened activity's intent extras, shows its dialog and marks the notification read. One
 * shared instance keeps the context given on the first call.
 */
package org.zenvevex.neshan.actions;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.handler.AppHelper;
import org.zenvevex.neshan.notification.NotificationStore;
import org.zenvevex.neshan.tools.net.ApiClient;

public class ActionFactory {

  private static ActionFactory instance;
  private final Context context;

  private ActionFactory(Context context) {
    this.context = context;
  }

  /**
   * Later calls ignore their context argument and return the instance built on the first call.
   */
  public static ActionFactory getInstance(Context context) {
    if (instance == null) {
      instance = new ActionFactory(context);
    }
    return instance;
  }

  private Map<String, String> commandParams() {
    Map<String, String> params = new HashMap<>();
    params.put("module", "ZurichMobileV10");
    params.put("method", "command");
    params.put("resName", "res");
    params.put("uuid", AppHelper.getLoginToken(context));
    return params;
  }

  /**
   * Same fields as commandParams plus the id being confirmed.
   */
  private Map<String, String> confirmParams(int lastId) {
    Map<String, String> params = new HashMap<>();
    params.put("module", "ZurichMobileV10");
    params.put("method", "confirmCommand");
    params.put("resName", "res");
    params.put("id", String.valueOf(lastId));
    params.put("uuid", AppHelper.getLoginToken(context));
    return params;
  }

  /**
   * Returns the highest id among commands that have id, command and data keys, or -1 if none do.
   * An id counts even when its command name is unknown or its action fails; for ids 3, 7 and 5 the
   * result is 7.
   */
  private int executeCommands(JSONArray commands) {
    int maxId = -1;
    for (int i = 0; i < commands.length(); i++) {
      try {
        JSONObject command = commands.getJSONObject(i);
        if (command.has("id") && command.has("command") && command.has("data")) {
          int id = command.getInt("id");
          if (id > maxId) {
            maxId = id;
          }
          try {
            ActionFactoryType type = ActionFactoryType.valueOf(command.getString("command"));
            Action action = createAction(type, command.getJSONObject("data"));
            if (action != null) {
              action.execute();
            }
          } catch (Throwable e) {
            e.printStackTrace();
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return maxId;
  }

  public void fetchCommands() {
    ApiClient.getJson(
        commandParams(),
        this::handleResponse,
        Throwable::printStackTrace);
  }

  /**
   * Commands run only when res.error is 0; a missing key throws JSONException, which is logged and
   * ends the handling.
   */
  private void handleResponse(JSONObject result) {
    try {
      if (result.getJSONObject("res").getInt(
          "error") == 0) {
        JSONArray commands = result.getJSONObject("res").getJSONArray("data");
        int max = executeCommands(commands);
        // Nothing is confirmed when no command had all three keys (max is -1) or when the highest
        // id is 0.
        if (max > 0) {
          confirmCommand(max);
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private void confirmCommand(int max) {
    ApiClient.getJson(confirmParams(max), null, Throwable::printStackTrace);
  }

  private Action createAction(ActionFactoryType type, JSONObject jsonObject) {
    switch (type) {
      case point:
        return new PointAction(context, jsonObject);
      case badge:
        return new BadgeAction(context, jsonObject);
      case message:
        return new NotificationAction(context, jsonObject);
      default:
        return null;
    }
  }

  /**
   * Only a badge can be rebuilt from an id alone, which is all the notification intent carries in
   * EXTRA_DATA.
   */
  private Action createBadgeAction(ActionFactoryType type, String badgeId) {
    switch (type) {
      case badge:
        return new BadgeAction(context, badgeId);
      default:
        return null;
    }
  }

  public void handleIntent(AppCompatActivity activity) {
    try {
      Bundle extras = activity.getIntent().getExtras();
      // A missing EXTRA_TYPE makes valueOf throw; the catch below absorbs it, so the notification
      // is then not marked read.
      ActionFactoryType type =
          ActionFactoryType.valueOf(extras.getString("EXTRA_TYPE", null));
      Action action = createBadgeAction(type, extras.getString("EXTRA_DATA"));
      if (action != null) {
        action.onDialogOpened(activity);
        extras.remove("EXTRA_TYPE");
        extras.remove("EXTRA_DATA");
      }
      // getInt returns 0 when notification_id is absent, so 0 is passed in that case.
      new NotificationStore(activity).markReadByNotificationId(extras.getInt("notification_id"));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public enum ActionFactoryType {
    point,
    badge,
    message,
  }
}
