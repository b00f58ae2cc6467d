/*
 * Replacement for the "where is" server http://whereis.mapvendor.example/ (api/WhereApi.java):
 * temporary follow codes, follow requests and their answers, location requests and the locations
 * players share with the friends who follow them. The app's phones learn of requests and answers by
 * push, which is not available here; GET where/locate also answers the asker with the location the
 * friend last shared for it, so the loop can be read back over HTTP.
 */
package org.zenvevex.neshan.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;

/**
 * Resolves the caller's player id from the token and dispatches on method plus path without
 * trailing slashes; requestId names the other player. A follow row in SRV_FOLLOWS stays pending
 * until the followed player confirms it. Only rows that are not pending permit locate calls and
 * show up in the status lists. GET where hands out a six-digit code from 100000 to 999999 that is
 * unique among unexpired codes, and issues a new one once the player's last code has expired.
 */
public class WhereIsService implements ReplacementServer.Handler {

    /** how long a follow code is valid */
    static final long CODE_MILLIS = 10 * 60 * 1000;

    private final CityStore store;
    private final SecureRandom random = new SecureRandom();

    public WhereIsService(CityStore store) {
        this.store = store;
    }

    @Override
    public ReplacementServer.Reply handle(ReplacementServer.Request r) throws Exception {
        int me = store.playerFor(r.param("token"));
        int other = r.intParam("requestId", 0);
        String route = r.method + " " + r.path.replaceAll("/+$", "");
        switch (route) {
            case "GET /where": return ReplacementServer.Reply.json(status(me, r.param("playerName")));
            case "POST /where/add": {
                Map<String, Object> owner = store.first("SELECT PLAYER_ID FROM SRV_WHERE_CODES WHERE CODE=? AND EXPIRES>?",
                        r.intParam("code", -1), System.currentTimeMillis());
                if (owner == null || ((Number) owner.get("PLAYER_ID")).intValue() == me)
                    return ReplacementServer.Reply.notFound();
                store.update("MERGE INTO SRV_FOLLOWS(FOLLOWER, FOLLOWED, STATE, TIME) KEY(FOLLOWER, FOLLOWED) VALUES(?,?, 'pending', ?)",
                        me, owner.get("PLAYER_ID"), System.currentTimeMillis());
                return ok();
            }
            case "DELETE /where/add":
                store.update("DELETE FROM SRV_FOLLOWS WHERE FOLLOWER=? AND FOLLOWED=?", me, other);
                return ok();
            case "POST /where/confirm": {
                String answer = r.param("answer");
                if ("Reject".equals(answer))
                    store.update("DELETE FROM SRV_FOLLOWS WHERE FOLLOWER=? AND FOLLOWED=?", other, me);
                else if (store.update("UPDATE SRV_FOLLOWS SET STATE=? WHERE FOLLOWER=? AND FOLLOWED=?",
                        "Always".equals(answer) ? "always" : "accepted", other, me) == 0)
                    return ReplacementServer.Reply.notFound();
                return ok();
            }
            case "DELETE /where/confirm":
                store.update("DELETE FROM SRV_FOLLOWS WHERE FOLLOWER=? AND FOLLOWED=?", other, me);
                return ok();
            case "GET /where/locate": {
                // I ask where the player I follow is
                if (store.first("SELECT 1 AS X FROM SRV_FOLLOWS WHERE FOLLOWER=? AND FOLLOWED=? AND STATE != 'pending'", me, other) == null)
                    return ReplacementServer.Reply.text(403, "not followed");
                store.update("MERGE INTO SRV_LOCATE_REQUESTS(ASKER, ASKED, TIME) KEY(ASKER, ASKED) VALUES(?,?,?)",
                        me, other, System.currentTimeMillis());
                Map<String, Object> shared = store.first("SELECT * FROM SRV_LOCATIONS WHERE PLAYER_ID=? AND FOR_PLAYER=?", other, me);
                if (shared == null)
                    return ok();
                return ReplacementServer.Reply.json(new JSONObject().put("player_id", other).put("lng", shared.get("LNG"))
                        .put("lat", shared.get("LAT")).put("accuracy", shared.get("ACCURACY")).put("time", shared.get("TIME")));
            }
            case "PUT /where/locate": {
                // I answer the request of a player who follows me; -1 everywhere is a refusal
                if (store.first("SELECT 1 AS X FROM SRV_FOLLOWS WHERE FOLLOWER=? AND FOLLOWED=? AND STATE != 'pending'", other, me) == null)
                    return ReplacementServer.Reply.text(403, "not a follower");
                store.update("DELETE FROM SRV_LOCATE_REQUESTS WHERE ASKER=? AND ASKED=?", other, me);
                if (r.doubleParam("lat", -1) == -1 && r.doubleParam("lng", -1) == -1) {
                    store.update("DELETE FROM SRV_LOCATIONS WHERE PLAYER_ID=? AND FOR_PLAYER=?", me, other);
                    return ok();
                }
                store.update("MERGE INTO SRV_LOCATIONS(PLAYER_ID, FOR_PLAYER, LNG, LAT, ACCURACY, TIME) KEY(PLAYER_ID, FOR_PLAYER)"
                        + " VALUES(?,?,?,?,?,?)", me, other, r.doubleParam("lng", 0), r.doubleParam("lat", 0),
                        r.doubleParam("accuracy", 0), (long) r.doubleParam("time", System.currentTimeMillis()));
                return ok();
            }
            default:
                return ReplacementServer.Reply.notFound();
        }
    }

    private static ReplacementServer.Reply ok() {
        return new ReplacementServer.Reply(200, "application/json", new byte[0]);
    }

    /** my current code (a new one when the last expired) and my accepted follow relations */
    private JSONObject status(int me, String name) throws Exception {
        if (name != null && !name.isEmpty())
            store.update("UPDATE PLAYERS SET NAME=? WHERE ID=?", name, me);
        long now = System.currentTimeMillis();
        Map<String, Object> code = store.first("SELECT CODE, EXPIRES FROM SRV_WHERE_CODES WHERE PLAYER_ID=? AND EXPIRES>?", me, now);
        if (code == null) {
            int value;
            do {
                value = 100000 + random.nextInt(900000);
            } while (store.first("SELECT 1 AS X FROM SRV_WHERE_CODES WHERE CODE=? AND EXPIRES>?", value, now) != null);
            store.update("MERGE INTO SRV_WHERE_CODES(PLAYER_ID, CODE, EXPIRES) KEY(PLAYER_ID) VALUES(?,?,?)", me, value, now + CODE_MILLIS);
            code = store.first("SELECT CODE, EXPIRES FROM SRV_WHERE_CODES WHERE PLAYER_ID=?", me);
        }
        JSONArray followings = new JSONArray();
        for (Map<String, Object> row : store.query("SELECT F.FOLLOWED AS ID, F.STATE, P.NAME FROM SRV_FOLLOWS F LEFT JOIN PLAYERS P"
                + " ON P.ID = F.FOLLOWED WHERE F.FOLLOWER=? AND F.STATE != 'pending' ORDER BY F.TIME", me))
            followings.put(follower(row));
        JSONArray followers = new JSONArray();
        for (Map<String, Object> row : store.query("SELECT F.FOLLOWER AS ID, F.STATE, P.NAME FROM SRV_FOLLOWS F LEFT JOIN PLAYERS P"
                + " ON P.ID = F.FOLLOWER WHERE F.FOLLOWED=? AND F.STATE != 'pending' ORDER BY F.TIME", me))
            followers.put(follower(row));
        return new JSONObject().put("code", code.get("CODE")).put("time", ((Number) code.get("EXPIRES")).longValue() - now)
                .put("followings", followings).put("followers", followers);
    }

    private static JSONObject follower(Map<String, Object> row) throws Exception {
        return new JSONObject().put("player_id", row.get("ID")).put("name", row.get("NAME") == null ? "" : row.get("NAME"))
                .put("always", "always".equals(row.get("STATE")));
    }
}
