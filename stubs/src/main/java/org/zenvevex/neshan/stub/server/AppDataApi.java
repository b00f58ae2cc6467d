/*
 * Replacement for the app's form-POST data API http://api.example/<module>/<method>
 * (tools/net/ApiClient.java): modules ZurichMobileV10 (points, votes, packs, profile, commands,
 * history), NativeV6 (ping, online layers, cameras, car, bike, taxi, bus and hybrid routes) and LeaderBoard. It keeps what is submitted in
 * CityStore and answers from it; replies are wrapped as {"<resName>":{"error":0,"data":...}}.
 */
package org.zenvevex.neshan.stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppDataApi implements ReplacementServer.Handler {

    /** accept votes that make a pending point public */
    static final int VOTES_TO_ACCEPT = 3;

    /** the last id given to a new point: a deleted point's id is not given again, or its D in the journal would delete the new one */
    private int lastServerId;
    private final CityStore store;
    private final CarRouter router;
    private final TransitRouter transit;

    public AppDataApi(CityStore store, CarRouter router, TransitRouter transit) {
        this.store = store;
        this.router = router;
        this.transit = transit;
    }

    /** thrown by a method to answer with an error code */
    static class ApiError extends Exception {
        final int code;

        ApiError(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    @Override
    public ReplacementServer.Reply handle(ReplacementServer.Request request) throws Exception {
        String[] parts = request.path.replaceAll("^/+", "").split("/");
        if (parts.length < 2)
            return ReplacementServer.Reply.notFound();
        String token = request.param("uuid") != null ? request.param("uuid") : request.headers.get("uuid");
        String resName = request.param("resName");
        Object data;
        try {
            data = call(parts[0], parts[1], request, token);
        } catch (ApiError e) {
            JSONObject error = new JSONObject().put("error", e.code)
                    .put("message", new JSONArray().put(new JSONObject().put("text", e.getMessage())));
            return ReplacementServer.Reply.json(resName == null ? error : new JSONObject().put(resName, error));
        }
        if (data == null)
            return ReplacementServer.Reply.notFound();
        if (resName == null)
            return ReplacementServer.Reply.json(data);
        return ReplacementServer.Reply.json(new JSONObject().put(resName, new JSONObject().put("error", 0).put("data", data)));
    }

    private Object call(String module, String method, ReplacementServer.Request r, String token) throws Exception {
        int me = store.playerFor(token);
        switch (module + "/" + method) {
            case "ZurichMobileV10/getPacks": return packs(me, r.intParam("user", 0), r.intParam("player", -1));
            case "ZurichMobileV10/playerValidateAndNotKnow": return votesOf(me, r.intParam("id", 0), r.intParam("notknow_id", 0));
            case "ZurichMobileV10/myPointPagination": return myPoints(me, r.intParam("lastId", 0));
            case "ZurichMobileV10/addPoint": return savePoint(me, r, 0);
            case "ZurichMobileV10/editPoint": return savePoint(me, r, r.intParam("pointId", -1));
            case "ZurichMobileV10/DeletePoint": return deletePoint(me, r.intParam("pointId", 0));
            case "ZurichMobileV10/impact": store.keep("view", me, r.param("pointId")); return new JSONObject();   // a place's sheet was opened
            case "ZurichMobileV10/notknow": return vote(me, r.intParam("pointId", 0), "notknow");
            case "ZurichMobileV10/validate":
                return vote(me, r.intParam("pointId", 0), "1".equals(r.param("isValid")) ? "impact" : "invalid");
            case "ZurichMobileV10/check_violation": store.keep("violation", me, r.param("violation_code")); return new JSONObject();
            case "ZurichMobileV10/confirmToken": return confirmToken(me, r.param("newToken"));
            case "ZurichMobileV10/register":
                store.update("UPDATE PLAYERS SET NAME=? WHERE ID=?", r.param("name"), me);
                return profile(me);
            case "ZurichMobileV10/logout": store.update("DELETE FROM SRV_TOKENS WHERE TOKEN=?", token); return new JSONObject();
            case "ZurichMobileV10/command": return commands(me);
            case "ZurichMobileV10/confirmCommand":
                store.update("UPDATE SRV_COMMANDS SET DONE=TRUE WHERE PLAYER_ID=? AND ID<=?", me, r.intParam("id", 0));
                return "ok";
            case "ZurichMobileV10/profile": return profile(r.params.containsKey("playerId") ? r.intParam("playerId", me) : me);
            case "ZurichMobileV10/profileAvatar":
                if (r.param("photo") != null)
                    store.keep("avatar", me, r.param("photo"));
                return new JSONObject().put("pic", "http://maps.example/avatar/" + r.intParam("playerId", me) + ".png");
            case "ZurichMobileV10/contactus":
                store.keep("contact", me, new JSONObject(r.params).toString());
                return new JSONObject().put("message", "پیام شما دریافت شد").put("accepted", 1);
            case "ZurichMobileV10/Report": store.keep("report", me, new JSONObject(r.params).toString()); return new JSONObject().put("accepted", 1);
            case "ZurichMobileV10/historyLog": return history(me, r.intParam("page", 0));
            case "ZurichMobileV10/odTravels": store.keep("travels", me, r.param("travels")); return new JSONObject();
            case "ZurichMobileV10/odPoint": store.keep("trip point", me, new JSONObject(r.params).toString()); return new JSONObject();
            case "NativeV6/ping": return "online";
            case "NativeV6/getInfo": store.keep("device", me, new JSONObject(r.params).toString()); return "ok";
            case "NativeV6/getOnlineLayer": return onlineLayer(r.intParam("id", 0));
            case "NativeV6/getActiveImage": return cameras();
            case "NativeV6/getCarRoute": {
                List<String> avoid = new ArrayList<>();
                if ("1".equals(r.param("avoidTrafficZone")))
                    avoid.add("traffic_zone");
                if ("1".equals(r.param("avoidOddEvenZone")))
                    avoid.add("odd_even");
                JSONObject route = router.route(r.doubleParam("p1[lng]", 0), r.doubleParam("p1[lat]", 0),
                        r.doubleParam("p2[lng]", 0), r.doubleParam("p2[lat]", 0), avoid);
                if (route == null)
                    throw new ApiError(1, "مسیری پیدا نشد");
                return route;
            }
            case "NativeV6/getBikeRoute":
            case "NativeV6/getTaxiRoute":
            case "NativeV6/getBusRoute":
            case "NativeV6/getHybridRoute": {
                double lng1 = r.doubleParam("p1[lng]", 0), lat1 = r.doubleParam("p1[lat]", 0);
                double lng2 = r.doubleParam("p2[lng]", 0), lat2 = r.doubleParam("p2[lat]", 0);
                Object route = method.equals("getBikeRoute") ? router.route(CarRouter.Mode.BIKE, lng1, lat1, lng2, lat2, new ArrayList<>())
                        : method.equals("getTaxiRoute") && "1".equals(r.param("privateTaxi")) ? router.route(lng1, lat1, lng2, lat2, new ArrayList<>())
                        : transit.route(method.equals("getTaxiRoute") ? EnumSet.of(TransitRouter.Kind.TAXI)
                        : method.equals("getBusRoute") ? EnumSet.of(TransitRouter.Kind.BUS, TransitRouter.Kind.BRT)
                        : EnumSet.allOf(TransitRouter.Kind.class), lng1, lat1, lng2, lat2);
                if (route == null)
                    throw new ApiError(1, "مسیری پیدا نشد");
                return route;
            }
            case "LeaderBoard/getLeaderboards":
                return new JSONObject().put("Data", new JSONArray()
                        .put(new JSONObject().put("type", 1).put("title", "همه زمان‌ها"))
                        .put(new JSONObject().put("type", 2).put("title", "هفت روز گذشته")));
            case "LeaderBoard/leaderBoard": return leaderBoard(me, r.intParam("page", 1), r.intParam("type", 1));
            default: return null;
        }
    }

    /** the cameras the store holds, positions in EPSG:3857 */
    private JSONArray cameras() throws Exception {
        JSONArray list = new JSONArray();
        for (Map<String, Object> row : store.query("SELECT * FROM SRV_CAMERAS ORDER BY ID"))
            list.put(new JSONObject().put("id", row.get("ID")).put("x", row.get("X")).put("y", row.get("Y")).put("title", row.get("TITLE")));
        return list;
    }

    //region points
    private JSONObject pointJson(int serverId) throws Exception {
        Map<String, Object> p = store.first("SELECT P.*, ST_X(ST_Transform(P.GEOMETRY, 4326)) AS LNG, ST_Y(ST_Transform(P.GEOMETRY, 4326)) AS LAT,"
                + " PL.NAME AS PLAYER_NAME, ED.NAME AS EDITOR_NAME FROM POINTS P LEFT JOIN PLAYERS PL ON PL.ID = P.PLAYER_ID"
                + " LEFT JOIN PLAYERS ED ON ED.ID = P.EDITOR_ID WHERE P.SERVER_ID=?", serverId);
        if (p == null)
            return null;
        JSONObject metadata = new JSONObject();
        for (Map<String, Object> m : store.query("SELECT DIC_ID, VALUE FROM METADATA WHERE POINT_ID=?", p.get("ID")))
            metadata.put(String.valueOf(m.get("DIC_ID")), m.get("VALUE"));
        JSONObject json = new JSONObject();
        json.put("id", serverId);
        json.put("point_id", serverId);
        json.put("player_id", p.get("PLAYER_ID") == null ? JSONObject.NULL : p.get("PLAYER_ID"));
        json.put("player_name", p.get("PLAYER_NAME") == null ? JSONObject.NULL : p.get("PLAYER_NAME"));
        if (p.get("EDITOR_ID") != null) {
            json.put("editor_id", p.get("EDITOR_ID"));
            json.put("editor_name", p.get("EDITOR_NAME"));
        }
        json.put("layer_id", p.get("LAYER_ID"));
        json.put("version", p.get("VERSION"));
        json.put("metadata", metadata);
        json.put("lat", p.get("LAT"));
        json.put("lng", p.get("LNG"));
        json.put("shape", new JSONObject().put("lat", p.get("LAT")).put("lng", p.get("LNG")));
        json.put("isTrap", p.get("IS_TRAP"));
        json.put("groupid", p.get("GROUP"));
        json.put("group_id", p.get("GROUP"));
        return json;
    }

    private JSONArray myPoints(int me, int lastId) throws Exception {
        JSONArray list = new JSONArray();
        for (Map<String, Object> row : store.query("SELECT SERVER_ID FROM POINTS WHERE (PLAYER_ID=?1 OR EDITOR_ID=?1)"
                + " AND SERVER_ID>?2 ORDER BY SERVER_ID LIMIT 50", me, lastId))
            list.put(pointJson(((Number) row.get("SERVER_ID")).intValue()));
        return list;
    }

    /** addPoint (pointId 0) and editPoint; one at a time, so that places sent together each get their own server id */
    private synchronized JSONObject savePoint(int me, ReplacementServer.Request r, int pointId) throws Exception {
        int layer = r.intParam("layer_id", -1);
        Map<String, Object> layerRow = store.first("SELECT SIMILAR FROM LAYERS WHERE ID=?", layer);
        if (layerRow == null)
            throw new ApiError(-7, "لایه نامعتبر است");
        double[] xy = CityStore.fromWgs84(r.doubleParam("geo[long]", Double.NaN), r.doubleParam("geo[lat]", Double.NaN));
        if (Double.isNaN(xy[0]) || Double.isNaN(xy[1]))
            throw new ApiError(-7, "مختصات نامعتبر است");
        String wkt = String.format(Locale.US, "POINT(%.2f %.2f)", xy[0], xy[1]);
        int localId;
        int serverId;
        int group;
        boolean transparent;
        if (pointId == 0) {
            int highest = ((Number) store.first("SELECT COALESCE(MAX(SERVER_ID),1000) AS N FROM POINTS").get("N")).intValue();
            serverId = lastServerId = Math.max(lastServerId, highest) + 1;
            group = serverId;
            List<Integer> similar = new ArrayList<>();
            for (String id : String.valueOf(layerRow.get("SIMILAR")).split(","))
                similar.add(Integer.parseInt(id.trim()));
            for (Map<String, Object> near : store.query("SELECT LAYER_ID, \"GROUP\" AS G FROM POINTS WHERE \"GROUP\" IS NOT NULL AND \"GROUP\" != 0"
                    + " AND ST_Distance(GEOMETRY, ST_GeomFromText(?, 3857)) < 250 ORDER BY ST_Distance(GEOMETRY, ST_GeomFromText(?, 3857))", wkt, wkt)) {
                if (similar.contains(((Number) near.get("LAYER_ID")).intValue())) {
                    group = ((Number) near.get("G")).intValue();
                    break;
                }
            }
            transparent = true;
            localId = store.insert("INSERT INTO POINTS(GEOMETRY, SERVER_ID, IS_TRANSPARENT, PLAYER_ID, LAYER_ID, VERSION, \"GROUP\", IS_TRAP)"
                    + " VALUES(ST_GeomFromText(?, 3857), ?, 1, ?, ?, 1, ?, ?)", wkt, serverId, me, layer, group, r.intParam("isTrap", 0));
        } else {
            Map<String, Object> old = store.first("SELECT ID, \"GROUP\" AS G, IS_TRANSPARENT FROM POINTS WHERE SERVER_ID=?", pointId);
            if (old == null)
                throw new ApiError(-5, "مکان پیدا نشد");
            localId = ((Number) old.get("ID")).intValue();
            serverId = pointId;
            group = old.get("G") == null ? 0 : ((Number) old.get("G")).intValue();
            transparent = old.get("IS_TRANSPARENT") != null && ((Number) old.get("IS_TRANSPARENT")).intValue() == 1;
            store.update("UPDATE POINTS SET GEOMETRY=ST_GeomFromText(?, 3857), LAYER_ID=?, VERSION=VERSION+1, EDITOR_ID=? WHERE ID=?",
                    wkt, layer, me, localId);
            store.update("DELETE FROM METADATA WHERE POINT_ID=?", localId);
        }
        String title = "";
        for (Map.Entry<String, String> entry : r.params.entrySet()) {
            if (entry.getKey().startsWith("metadata[")) {
                int dic = Integer.parseInt(entry.getKey().substring(9, entry.getKey().length() - 1));
                store.update("INSERT INTO METADATA(POINT_ID, DIC_ID, VALUE) VALUES(?,?,?)", localId, dic, entry.getValue());
                Map<String, Object> field = store.first("SELECT FIELDNAME FROM METADATA_DIC WHERE ID=?", dic);
                if (field != null && "title".equals(field.get("FIELDNAME")))
                    title = entry.getValue();
            }
        }
        store.update("INSERT INTO SRV_JOURNAL(ACTION, DATA, TARGET) VALUES(?,?,?)", transparent ? "AT" : "A",
                pointJson(serverId).toString(), transparent ? me : null);
        store.history(me, pointId == 0 ? "addPoint" : "editPoint", title, 0);
        return new JSONObject().put("serverId", serverId).put("groupid", group);
    }

    private JSONObject deletePoint(int me, int serverId) throws Exception {
        Map<String, Object> point = store.first("SELECT ID, PLAYER_ID FROM POINTS WHERE SERVER_ID=?", serverId);
        if (point == null || point.get("PLAYER_ID") == null || ((Number) point.get("PLAYER_ID")).intValue() != me)
            throw new ApiError(-1, "فقط مکان‌های خودتان را می‌توانید حذف کنید");
        store.update("DELETE FROM METADATA WHERE POINT_ID=?", point.get("ID"));
        store.update("DELETE FROM POINTS WHERE ID=?", point.get("ID"));
        store.update("INSERT INTO SRV_JOURNAL(ACTION, DATA) VALUES('D', ?)", new JSONObject().put("point_id", serverId).toString());
        store.history(me, "deletePoint", String.valueOf(serverId), 0);
        return new JSONObject();
    }

    /** impact (accept), invalid and notknow votes; enough accepts make a pending point public */
    private JSONObject vote(int me, int serverId, String kind) throws Exception {
        Map<String, Object> point = store.first("SELECT ID, PLAYER_ID, IS_TRANSPARENT FROM POINTS WHERE SERVER_ID=?", serverId);
        if (point == null)
            throw new ApiError(-1, "مکان پیدا نشد");
        if (point.get("PLAYER_ID") != null && ((Number) point.get("PLAYER_ID")).intValue() == me)
            throw new ApiError(-2, "به مکان خودتان نمی‌توانید رای دهید");
        if (store.first("SELECT ID FROM SRV_VOTES WHERE POINT_ID=? AND PLAYER_ID=?", serverId, me) != null)
            throw new ApiError(-3, "قبلا رای داده‌اید");
        store.update("INSERT INTO SRV_VOTES(POINT_ID, PLAYER_ID, KIND, TIME) VALUES(?,?,?,?)", serverId, me, kind, System.currentTimeMillis());
        store.history(me, kind, String.valueOf(serverId), 1);
        int accepts = ((Number) store.first("SELECT COUNT(*) AS N FROM SRV_VOTES WHERE POINT_ID=? AND KIND='impact'", serverId).get("N")).intValue();
        boolean pending = point.get("IS_TRANSPARENT") != null && ((Number) point.get("IS_TRANSPARENT")).intValue() == 1;
        if (pending && accepts >= VOTES_TO_ACCEPT) {
            store.update("UPDATE POINTS SET IS_TRANSPARENT=0 WHERE ID=?", point.get("ID"));
            store.update("INSERT INTO SRV_JOURNAL(ACTION, DATA) VALUES('A', ?)", pointJson(serverId).toString());
            if (point.get("PLAYER_ID") != null)
                store.history(((Number) point.get("PLAYER_ID")).intValue(), "accepted", String.valueOf(serverId), 10);
        }
        return new JSONObject();
    }

    /** in the order they happened: public journal entries after the user cursor, validation (AT) entries of others after the player cursor */
    private JSONObject packs(int me, int user, int player) throws Exception {
        JSONArray jobs = new JSONArray();
        int lastUser = user;
        int lastPlayer = player;
        List<Map<String, Object>> journal = store.query("SELECT * FROM SRV_JOURNAL WHERE (ACTION != 'AT' AND ID>?1)"
                + " OR (ACTION = 'AT' AND ?2 >= 0 AND ID>?2 AND TARGET != ?3) ORDER BY ID LIMIT 100", user, player, me);
        for (Map<String, Object> job : journal) {
            jobs.put(new JSONObject().put("action", job.get("ACTION")).put("data", new JSONObject((String) job.get("DATA"))));
            if ("AT".equals(job.get("ACTION")))
                lastPlayer = ((Number) job.get("ID")).intValue();
            else
                lastUser = ((Number) job.get("ID")).intValue();
        }
        return new JSONObject().put("packs", new JSONArray().put(new JSONObject().put("jobs", jobs)))
                .put("user", lastUser).put("player", lastPlayer)
                .put("finished", journal.size() < 100);
    }

    /** places players validated or marked don't-know after the cursors, but not those the asker voted on (he may vote on the rest) */
    private JSONObject votesOf(int me, int validatedAfter, int notKnowAfter) throws Exception {
        JSONObject result = new JSONObject();
        String[][] kinds = {{"playersvalidated", "impact"}, {"playersNotKnow", "notknow"}};
        for (String[] kind : kinds) {
            JSONArray ids = new JSONArray();
            int last = kind[1].equals("impact") ? validatedAfter : notKnowAfter;
            for (Map<String, Object> row : store.query("SELECT ID, POINT_ID FROM SRV_VOTES WHERE KIND=?1 AND ID>?2 AND POINT_ID NOT IN"
                    + " (SELECT POINT_ID FROM SRV_VOTES WHERE PLAYER_ID=?3) ORDER BY ID", kind[1], last, me)) {
                ids.put(row.get("POINT_ID"));
                last = ((Number) row.get("ID")).intValue();
            }
            result.put(kind[0], new JSONObject().put("ids", ids).put("last", last));
        }
        return result;
    }
    //endregion

    //region players
    /** binds the new login token to this device's player; a token that already has a player takes over this one's points */
    private JSONObject confirmToken(int me, String newToken) throws Exception {
        if (newToken == null || newToken.isEmpty())
            throw new ApiError(-1, "شناسه ورود خالی است");
        Map<String, Object> owner = store.first("SELECT PLAYER_ID FROM SRV_TOKENS WHERE TOKEN=?", newToken);
        if (owner != null && ((Number) owner.get("PLAYER_ID")).intValue() != me) {
            int account = ((Number) owner.get("PLAYER_ID")).intValue();
            store.update("UPDATE POINTS SET PLAYER_ID=? WHERE PLAYER_ID=?", account, me);
            store.update("UPDATE SRV_HISTORY SET PLAYER_ID=? WHERE PLAYER_ID=?", account, me);
            store.update("UPDATE SRV_VOTES SET PLAYER_ID=? WHERE PLAYER_ID=?", account, me);
            return new JSONObject();
        }
        store.bindToken(newToken, me);
        return new JSONObject();
    }

    private JSONObject profile(int playerId) throws Exception {
        int score = store.score(playerId);
        int accepted = ((Number) store.first("SELECT COUNT(*) AS N FROM POINTS WHERE PLAYER_ID=? AND IS_TRANSPARENT=0", playerId).get("N")).intValue();
        int votes = ((Number) store.first("SELECT COUNT(*) AS N FROM SRV_VOTES WHERE PLAYER_ID=?", playerId).get("N")).intValue();
        Map<String, Object> email = store.first("SELECT DATA FROM SRV_REPORTS WHERE KIND='email' AND PLAYER_ID=? ORDER BY ID DESC", playerId);
        // a player signed in through the sign-in page (StandIns) may log out; a device's own player may not
        boolean signedIn = store.first("SELECT ID FROM SRV_REPORTS WHERE KIND='login' AND PLAYER_ID=?", playerId) != null;
        return new JSONObject().put("id", playerId).put("name", store.playerName(playerId)).put("score", score)
                .put("user_level", Math.min(3, 1 + score / 100)).put("impact", votes).put("email", email == null ? "" : email.get("DATA"))
                .put("hasWarning", false).put("canLogout", signedIn).put("birthDate", "").put("gender", "m")
                .put("points", new JSONObject().put("Validated", accepted)).put("additional", store.badges(playerId));
    }

    private JSONArray commands(int me) throws Exception {
        JSONArray list = new JSONArray();
        for (Map<String, Object> row : store.query("SELECT * FROM SRV_COMMANDS WHERE PLAYER_ID=? AND DONE=FALSE ORDER BY ID", me))
            list.put(new JSONObject().put("id", row.get("ID")).put("command", row.get("COMMAND"))
                    .put("data", new JSONObject((String) row.get("DATA"))));
        return list;
    }

    /** What the app shows for an action of the history: a format for the entry's title */
    static final Map<String, String> HISTORY_TEXTS = Map.of("addPoint", "مکان «%s» را افزودید",
            "editPoint", "مکان «%s» را ویرایش کردید", "deletePoint", "مکان %s را حذف کردید",
            "impact", "مکان %s را تایید کردید", "invalid", "مکان %s را نادرست دانستید", "notknow", "مکان %s را نشناختید",
            "accepted", "مکان %s شما پذیرفته شد");

    /** pages of 20 from 1, newest first; times in seconds; an AddBadge entry (title = badge id) shows the badge */
    private JSONArray history(int me, int page) throws Exception {
        JSONArray list = new JSONArray();
        for (Map<String, Object> row : store.query("SELECT * FROM SRV_HISTORY WHERE PLAYER_ID=? ORDER BY ID DESC LIMIT 20 OFFSET ?",
                me, Math.max(0, page - 1) * 20)) {
            String action = (String) row.get("ACTION");
            JSONObject badge = "AddBadge".equals(action) ? CityStore.badge(Integer.parseInt((String) row.get("TITLE"))) : null;
            list.put(new JSONObject().put("action", action).put("creationdatetime", ((Number) row.get("TIME")).longValue() / 1000)
                    .put("data", new JSONObject().put("title", row.get("TITLE"))).put("score", row.get("SCORE"))
                    .put("historyDesc", badge != null ? badge.getString("title") : HISTORY_TEXTS.getOrDefault(action, action + " %s"))
                    .put("url", badge != null ? badge.getString("url") : ""));
        }
        return list;
    }

    private JSONObject leaderBoard(int me, int page, int type) throws Exception {
        long since = type == 2 ? System.currentTimeMillis() - 7L * 24 * 3600 * 1000 : 0;
        List<Map<String, Object>> rows = store.query("SELECT H.PLAYER_ID, P.NAME, SUM(H.SCORE) AS S FROM SRV_HISTORY H"
                + " LEFT JOIN PLAYERS P ON P.ID = H.PLAYER_ID WHERE H.TIME >= ? GROUP BY H.PLAYER_ID, P.NAME ORDER BY S DESC, H.PLAYER_ID", since);
        JSONArray data = new JSONArray();
        int position = -1, myScore = 0;
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> row = rows.get(i);
            int player = ((Number) row.get("PLAYER_ID")).intValue();
            if (player == me) {
                position = i + 1;
                myScore = ((Number) row.get("S")).intValue();
            }
            // pages of 20 from 1; "id" is the player (the app opens that profile), "rowid" the rank it shows
            if (i >= (page - 1) * 20 && i < page * 20)
                data.put(new JSONObject().put("id", player).put("value", row.get("S")).put("name", row.get("NAME"))
                        .put("rowid", i + 1).put("Details", "").put("pic", "http://maps.example/avatar/" + player + ".png"));
        }
        return new JSONObject().put("Data", data).put("current_position", position).put("current_score", myScore);
    }
    //endregion

    /** online layer values: each point of the layer gets an occupancy from the hour of day and recent reports near it */
    private JSONArray onlineLayer(int layerId) throws Exception {
        JSONArray list = new JSONArray();
        if (layerId == 229) { // culture events, under the keys the app reads
            for (Map<String, Object> e : store.query("SELECT * FROM SRV_CULTURE_EVENTS ORDER BY ID"))
                list.put(new JSONObject().put("id", e.get("ID")).put("x", e.get("X")).put("y", e.get("Y")).put("name", e.get("NAME"))
                        .put("dec", e.get("DESCRIPTION")).put("vahed", e.get("UNIT")).put("date", e.get("EVENT_DATE")).put("url", e.get("URL")));
            return list;
        }
        List<Map<String, Object>> dics = store.query("SELECT ID FROM METADATA_DIC WHERE LAYER_ID=? AND \"TYPE\"='online'", layerId);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        for (Map<String, Object> p : store.query("SELECT SERVER_ID, ST_X(GEOMETRY) AS X, ST_Y(GEOMETRY) AS Y FROM POINTS WHERE LAYER_ID=? AND SERVER_ID IS NOT NULL", layerId)) {
            double x = ((Number) p.get("X")).doubleValue(), y = ((Number) p.get("Y")).doubleValue();
            int reports = ((Number) store.first("SELECT COUNT(*) AS N FROM SRV_SPEEDS WHERE TIME>? AND ABS(X-?)<500 AND ABS(Y-?)<500",
                    System.currentTimeMillis() - 3600_000L, x, y).get("N")).intValue();
            int busy = Math.min(100, (hour >= 8 && hour <= 20 ? 60 : 20) + 10 * reports);
            String color = busy < 50 ? "#43A047" : busy < 80 ? "#FB8C00" : "#E53935";
            JSONObject metadata = new JSONObject();
            for (Map<String, Object> dic : dics)
                metadata.put(String.valueOf(dic.get("ID")), busy + "%");
            list.put(new JSONObject().put("point_id", p.get("SERVER_ID")).put("color", color).put("metadata", metadata));
        }
        return list;
    }
}
