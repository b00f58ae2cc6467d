/*
 * Replacement for the push service the OneSignal SDK and the app call: https://api.onesignal.com/ (the SDK's
 * REST calls, JSON bodies) and https://onesignal.com/api/v1/ (the app's own "opened" report, a form). It
 * answers the app's settings request (none set, so the SDK's defaults), registers a device with a new id,
 * acknowledges a known device's sessions and focus reports, keeps the tags sent for each device (an empty
 * value deletes the tag, as the SDK's deleteTag sends it) and records each "opened" report of a notification.
 */
package org.zenvevex.neshan.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;

public class PushService implements ReplacementServer.Handler {

    private final CityStore store;

    public PushService(CityStore store) {
        this.store = store;
    }

    @Override
    public ReplacementServer.Reply handle(ReplacementServer.Request r) throws Exception {
        String[] p = r.path.replaceFirst("^/api/v1", "").split("/");
        JSONObject body = String.valueOf(r.headers.get("content-type")).startsWith("application/json")
                ? new JSONObject(new String(r.body, StandardCharsets.UTF_8)) : new JSONObject(r.params);
        if (r.method.equals("GET") && p.length == 4 && p[1].equals("apps") && p[3].equals("android_params.js"))
            return ReplacementServer.Reply.json(new JSONObject());
        if (p.length < 2 || !p[1].equals("players") && !p[1].equals("notifications"))
            return ReplacementServer.Reply.notFound();
        if (p[1].equals("notifications")) {
            if (p.length != 3 || !r.method.equals("PUT") || !body.optBoolean("opened"))
                return ReplacementServer.Reply.notFound();
            store.update("INSERT INTO SRV_PUSH_OPENS(NOTIFICATION, DEVICE, TIME) VALUES(?,?,?)",
                    p[2], body.optString("player_id"), System.currentTimeMillis());
            return ReplacementServer.Reply.json(new JSONObject().put("success", true));
        }
        String device = p.length > 2 ? p[2] : null;
        if (device == null && r.method.equals("POST")) {
            device = UUID.randomUUID().toString();
            store.update("INSERT INTO SRV_PUSH_DEVICES(ID, APP_ID, DATA, TIME) VALUES(?,?,?,?)",
                    device, body.optString("app_id"), body.toString(), System.currentTimeMillis());
        } else if (device == null || store.first("SELECT ID FROM SRV_PUSH_DEVICES WHERE ID=?", device) == null) {
            return new ReplacementServer.Reply(400, "application/json", new JSONObject()
                    .put("errors", new JSONArray().put("No user with this id found")).toString().getBytes(StandardCharsets.UTF_8));
        }
        JSONObject tags = body.has("tags") ? body.getJSONObject("tags") : new JSONObject();
        for (Iterator<String> keys = tags.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (tags.optString(key).isEmpty())
                store.update("DELETE FROM SRV_PUSH_TAGS WHERE DEVICE=? AND NAME=?", device, key);
            else
                store.update("MERGE INTO SRV_PUSH_TAGS(DEVICE, NAME, VALUE) KEY(DEVICE, NAME) VALUES(?,?,?)", device, key, tags.optString(key));
        }
        return ReplacementServer.Reply.json(new JSONObject().put("success", true).put("id", device));
    }
}
