/*
 * Carries what is needed to show and store one notification: texts and colours, icon and
 * background, position, sound, LED, vibration, buttons and click behaviour. The constructor sets
 * defaults, the setters fill related fields together with their has-flags, and toJson and fromJson
 * turn the storable subset into JSON text and back.
 */
package org.zenvevex.neshan.notification;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationPayload {
    public Uri soundUri;
    public RemoteViews customView;
    public Bitmap largeIcon;
    public String message;
    public String title;
    public String date;
    public long dateMillis;
    public String titleTextColor;
    public String messageTextColor;
    public String largeIconUrl;
    public String backgroundUrl;
    public Intent contentIntent;
    public String oneSignalId;
    public String deepLink;
    public JSONObject extraJson;

    public NotificationStyle priority;
    public NotificationAction clickAction;
    public List<NotificationCompat.Action> actions;

    public int id;
    public boolean show;
    public boolean store;
    public boolean read;
    public int progress;
    public boolean hasPosition;
    public double positionX, positionY, positionRadius;
    public boolean hasSoundUri;
    public boolean hasLed;
    public int ledColorR, ledColorG, ledColorB;
    public boolean sticky;

    public long[] vibratePattern;

    public NotificationPayload() {
        actions = new ArrayList<>();
        priority = NotificationStyle.normal;
        clickAction = NotificationAction.none;
        // Math.random() lies in [0, 1), so ceil gives 0 to 1000 and the id falls in 1000 to 2000;
        // e.g. 0.0004 gives ceil(0.4) = 1 and id 1001.
        id = (int) Math.ceil(Math.random() * 1000) + 1000;
        show = true;
        store = true;
        read = false;
        deepLink = "";
        titleTextColor = "#000000";
        messageTextColor = "#000000";
        progress = 0;
        hasPosition = false;
        positionX = positionY = positionRadius = 0;
        hasSoundUri = false;
        hasLed = false;
        sticky = false;
    }

    public void setTextColors(String title, String message) {
        titleTextColor = title;
        messageTextColor = message;
    }

    public void setLargeIcon(Bitmap icon, String url) {
        largeIcon = icon;
        largeIconUrl = url;
    }

    public void setLocation(double x, double y, double r) {
        // A position counts only when x + y + r is nonzero; e.g. (1, -1, 0) sums to 0 and leaves
        // the earlier position and flag untouched.
        if ((x + y + r) != 0) {
            hasPosition = true;
            positionX = x;
            positionY = y;
            positionRadius = r;
        }
    }

    public void addAction(NotificationCompat.Action action) {
        actions.add(action);
    }

    public void setSoundUri(Uri uri) {
        // A null uri is ignored and keeps hasSoundUri as it was.
        if (uri != null) {
            hasSoundUri = true;
            soundUri = uri;
        }
    }

    public void setLed(int r, int g, int b) {
        // hasLed is set on every call, whatever the colour values.
        hasLed = true;
        ledColorR = r;
        ledColorG = g;
        ledColorB = b;
    }


    public String toJson() {
        try {
            // Some keys differ from field names: id is notificationID, priority is model,
            // clickAction is action, deepLink is uri and extraJson is jsonObject; fromJson reads
            // the same keys.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("notificationID", id);
            // A null value removes the key instead of storing it, and the has() checks in fromJson
            // cover that case for the string fields.
            jsonObject.put("oneSignalID", oneSignalId);
            jsonObject.put("show", show);
            jsonObject.put("store", store);
            jsonObject.put("title", title);
            jsonObject.put("message", message);
            jsonObject.put("date", date);
            jsonObject.put("titleTextColor", titleTextColor);
            jsonObject.put("messageTextColor", messageTextColor);
            jsonObject.put("largeIconUrl", largeIconUrl);
            jsonObject.put("backgroundUrl", backgroundUrl);
            // Bitmaps, views, intents, actions, sound, LED, vibration, progress, sticky and
            // dateMillis are not written, so a round trip through JSON loses them.
            jsonObject.put("x", positionX);
            jsonObject.put("y", positionY);
            jsonObject.put("r", positionRadius);
            jsonObject.put("model", priority.name());
            jsonObject.put("action", clickAction.name());
            jsonObject.put("uri", deepLink);
            jsonObject.put("jsonObject", extraJson);
            jsonObject.put("read", read);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    // Fills this payload from the given JSON; returns null if it can't be parsed.
    public NotificationPayload fromJson(String jsonText) {
        // Updates this object in place and returns it; fields absent from the JSON keep their
        // current values, and fields assigned before a failure keep their new ones.
        try {
            JSONObject jsonObject = new JSONObject(jsonText);

            // notificationID, show, store, x, y, r and read are required: a missing one makes its
            // getter throw, and the method returns null.
            id = jsonObject.getInt("notificationID");
            if (jsonObject.has("oneSignalID")) {
                oneSignalId = jsonObject.getString("oneSignalID");
            }
            show = jsonObject.getBoolean("show");
            store = jsonObject.getBoolean("store");
            if (jsonObject.has("title")) {
                title = jsonObject.getString("title");
            }
            if (jsonObject.has("message")) {
                message = jsonObject.getString("message");
            }
            if (jsonObject.has("date")) {
                date = jsonObject.getString("date");
            }
            if (jsonObject.has("titleTextColor")) {
                titleTextColor = jsonObject.getString("titleTextColor");
            }
            if (jsonObject.has("messageTextColor")) {
                messageTextColor = jsonObject.getString("messageTextColor");
            }
            if (jsonObject.has("largeIconUrl")) {
                largeIconUrl = jsonObject.getString("largeIconUrl");
            }
            if (jsonObject.has("backgroundUrl")) {
                backgroundUrl = jsonObject.getString("backgroundUrl");
            }
            positionX = jsonObject.getDouble("x");
            positionY = jsonObject.getDouble("y");
            positionRadius = jsonObject.getDouble("r");
            // hasPosition is true only when the three values do not sum to 0, the same rule
            // setLocation applies.
            hasPosition = (positionX + positionY + positionRadius) != 0;
            if (jsonObject.has("model")) {
                // A name that matches no constant makes valueOf throw and the method return null.
                priority = NotificationStyle.valueOf(jsonObject.getString("model"));
            }
            if (jsonObject.has("action")) {
                clickAction = NotificationAction.valueOf(jsonObject.getString("action"));
            }
            if (jsonObject.has("uri")) {
                deepLink = jsonObject.getString("uri");
            }
            if (jsonObject.has("jsonObject")) {
                // The nested object is read as a string and parsed again into a new JSONObject.
                extraJson = new JSONObject(jsonObject.getString("jsonObject"));
            }
            read = jsonObject.getBoolean("read");
            return this;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
