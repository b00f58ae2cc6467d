/*
 * Replacement for the map-data REST server http://map.city.example/neshan/ (api/MapDataApi.java):
 * keeps point errors, road errors, user events and speed reports, answers the error lists near a
 * position (without the asker's own and those the asker already reviewed), counts review votes,
 * finds the nearest seed road line within 150 m and turns reported events into getEvents items.
 */
package org.zenvevex.neshan.stub.server;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class MapDataService implements ReplacementServer.Handler {

    /** hours a reported event stays on the map */
    static final int EVENT_HOURS = 6;
    /** votes that close an error report */
    static final int VOTES_TO_CLOSE = 3;
    /** metres around the asker within which error reports are listed */
    static final double NEAR = 5000;
    /** metres within which a spot's nearest road is answered, as the app's own lookup (RoadTypeHelper) */
    static final double ROAD_NEAR = 150;

    private final CityStore store;

    public MapDataService(CityStore store) {
        this.store = store;
    }

    @Override
    public ReplacementServer.Reply handle(ReplacementServer.Request r) throws Exception {
        String[] p = r.path.substring("/neshan/".length()).split("/");
        int me = store.playerFor(r.param("uuid"));
        if (p.length == 2 && p[0].equals("point") && p[1].equals("getPointErrorsByLocation"))
            return ReplacementServer.Reply.json(pointErrors(me, 0, r.doubleParam("x", 0), r.doubleParam("y", 0)));
        if (p.length == 2 && p[0].equals("point") && p[1].equals("getPointErrors"))
            return ReplacementServer.Reply.json(pointErrors(me, r.intParam("page", 0), r.doubleParam("x", 0), r.doubleParam("y", 0)));
        if (p.length == 3 && p[0].equals("point") && p[2].equals("setPointError")) {
            store.insert("INSERT INTO SRV_POINT_ERRORS(POINT_ID, PLAYER_ID, ERROR_TYPE, DESCRIPTION, IMAGE, STATE) VALUES(?,?,?,?,?, 'open')",
                    Integer.parseInt(p[1]), me, r.param("errorType"), r.param("description"), r.param("image"));
            store.history(me, "pointError", p[1], 1);
            return ReplacementServer.Reply.json(true);
        }
        if (p.length == 3 && p[0].equals("point") && p[1].equals("setPointErrorValidation"))
            return ReplacementServer.Reply.json(vote("point", Integer.parseInt(p[2]), me, r.param("voteType")));
        if (p.length == 4 && p[0].equals("point") && p[2].equals("setPointImages")) {
            int id = store.insert("INSERT INTO SRV_REPORTS(KIND, PLAYER_ID, DATA, TIME) VALUES('image', ?, ?, ?)", me,
                    r.param("image"), System.currentTimeMillis());
            return ReplacementServer.Reply.json(id);
        }
        if (p.length == 4 && p[0].equals("point") && p[2].equals("addCommentAndRate")) {
            int id = store.insert("INSERT INTO SRV_REPORTS(KIND, PLAYER_ID, DATA, TIME) VALUES('review', ?, ?, ?)", me,
                    new JSONObject().put("point", p[1]).put("text", r.param("text")).put("rate", r.param("rate")).toString(),
                    System.currentTimeMillis());
            return ReplacementServer.Reply.json(id);
        }
        if (p.length == 2 && p[0].equals("Events") && p[1].equals("getEvents"))
            return ReplacementServer.Reply.json(events());
        if (p.length == 3 && p[0].equals("Events") && p[1].equals("setUserEvent")) {
            store.insert("INSERT INTO SRV_EVENTS(PLAYER_ID, TYPE, DESCRIPTION, X, Y, END_TIME, IMAGE, AUDIO) VALUES(?, 'Warning', ?, ?, ?, ?, ?, ?)",
                    me, r.param("description"), r.doubleParam("x", 0), r.doubleParam("y", 0),
                    System.currentTimeMillis() + EVENT_HOURS * 3600_000L, r.param("image"), r.param("audio"));
            store.history(me, "event", r.param("description"), 1);
            return ReplacementServer.Reply.json(true);
        }
        if (p.length == 2 && p[0].equals("UserEvents") && p[1].equals("saveEvent")) {
            long time = System.currentTimeMillis() - (long) r.doubleParam("timeDifference", 0);
            store.insert("INSERT INTO SRV_SPEEDS(PLAYER_ID, TYPE, X, Y, SPEED, TIME) VALUES(?,?,?,?,?,?)", me, r.param("type"),
                    r.doubleParam("snappedX", r.doubleParam("gpsX", 0)), r.doubleParam("snappedY", r.doubleParam("gpsY", 0)),
                    r.intParam("speed", 0), time);
            return ReplacementServer.Reply.json(true);
        }
        if (p.length == 2 && p[0].equals("road") && p[1].equals("setRoadError")) {
            JSONObject data = new JSONObject();
            for (String key : new String[]{"roadId", "invalidName", "newName", "shapeError", "directionError", "roadPublic",
                    "closed", "limitAccessError", "uturn", "description"})
                data.put(key, r.param(key));
            store.insert("INSERT INTO SRV_ROAD_ERRORS(PLAYER_ID, ROAD_ID, DATA, X, Y, STATE) VALUES(?,?,?,?,?, 'open')", me,
                    r.intParam("roadId", 0), data.toString(), r.doubleParam("x", 0), r.doubleParam("y", 0));
            store.history(me, "roadError", r.param("newName"), 1);
            return ReplacementServer.Reply.json(true);
        }
        if (p.length == 2 && p[0].equals("road") && p[1].equals("getNearestRoad")) {
            JSONObject road = nearestRoad(r.doubleParam("x", 0), r.doubleParam("y", 0));
            return road == null ? ReplacementServer.Reply.notFound() : ReplacementServer.Reply.json(road);
        }
        if (p.length == 3 && p[0].equals("road") && p[1].equals("setRoadErrorValidation"))
            return ReplacementServer.Reply.json(vote("road", Integer.parseInt(p[2]), me, r.param("voteType")));
        if (p.length == 2 && p[0].equals("road") && p[1].equals("getRoadErrors"))
            return ReplacementServer.Reply.json(roadErrors(me, r.intParam("page", 0), r.doubleParam("x", 0), r.doubleParam("y", 0)));
        return ReplacementServer.Reply.notFound();
    }

    /** open point errors of other players within NEAR of (x, y) that the asker has not reviewed, 10 a page */
    private JSONArray pointErrors(int me, int page, double x, double y) throws Exception {
        JSONArray list = new JSONArray();
        List<Map<String, Object>> rows = store.query("SELECT E.* FROM SRV_POINT_ERRORS E JOIN POINTS P ON P.SERVER_ID = E.POINT_ID"
                + " WHERE E.STATE='open' AND E.PLAYER_ID != ?1 AND NOT EXISTS(SELECT 1 FROM SRV_ERROR_VOTES V WHERE V.KIND='point'"
                + " AND V.ERROR_ID=E.ID AND V.PLAYER_ID=?1) AND ST_Distance(P.GEOMETRY, ST_GeomFromText(?2, 3857)) < ?3"
                + " ORDER BY ST_Distance(P.GEOMETRY, ST_GeomFromText(?2, 3857)) LIMIT 10 OFFSET ?4",
                me, String.format(Locale.US, "POINT(%f %f)", x, y), NEAR, page * 10);
        for (Map<String, Object> row : rows)
            list.put(new JSONObject().put("pointErrorId", row.get("ID")).put("pointId", row.get("POINT_ID"))
                    .put("description", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION"))
                    .put("imageURL", row.get("IMAGE") == null || String.valueOf(row.get("IMAGE")).isEmpty() ? ""
                            : "http://maps.example/neshan/Image/" + row.get("ID") + "/getImage")
                    .put("errorType", row.get("ERROR_TYPE")));
        return list;
    }

    private JSONArray roadErrors(int me, int page, double x, double y) throws Exception {
        JSONArray list = new JSONArray();
        List<Map<String, Object>> rows = store.query("SELECT E.*, R.TITLE, R.\"TYPE\" AS RT, R.GEOMETRY FROM SRV_ROAD_ERRORS E LEFT JOIN ROADS R ON R.ID = E.ROAD_ID"
                + " WHERE E.STATE='open' AND E.PLAYER_ID != ?1 AND NOT EXISTS(SELECT 1 FROM SRV_ERROR_VOTES V WHERE V.KIND='road'"
                + " AND V.ERROR_ID=E.ID AND V.PLAYER_ID=?1) AND (E.X-?2)*(E.X-?2)+(E.Y-?3)*(E.Y-?3) < ?4"
                + " ORDER BY (E.X-?2)*(E.X-?2)+(E.Y-?3)*(E.Y-?3) LIMIT 10 OFFSET ?5", me, x, y, NEAR * NEAR, page * 10);
        for (Map<String, Object> row : rows) {
            JSONObject data = new JSONObject((String) row.get("DATA"));
            JSONObject item = new JSONObject().put("id", row.get("ID")).put("roadId", row.get("ROAD_ID"));
            for (String flag : new String[]{"invalidName", "shapeError", "roadPublic", "closed", "uturn"})
                item.put(flag, Boolean.parseBoolean(data.optString(flag, "false")));
            item.put("newName", data.optString("newName", "")).put("description", data.optString("description", ""))
                    .put("directionError", data.optString("directionError", "None"))
                    .put("limitAccessError", data.optString("limitAccessError", "None"))
                    .put("oldName", row.get("TITLE") == null ? "" : row.get("TITLE"))
                    .put("shape", row.get("GEOMETRY") == null ? "" : String.valueOf(row.get("GEOMETRY")))
                    .put("highway", row.get("RT") == null ? "" : highway(((Number) row.get("RT")).intValue()))
                    .put("x", row.get("X")).put("y", row.get("Y"));
            list.put(item);
        }
        return list;
    }

    /** records a review vote; enough votes close the report */
    private boolean vote(String kind, int errorId, int me, String voteType) throws Exception {
        store.update("INSERT INTO SRV_ERROR_VOTES(KIND, ERROR_ID, PLAYER_ID, VOTE) VALUES(?,?,?,?)", kind, errorId, me, voteType);
        store.history(me, kind + "Review", String.valueOf(errorId), 1);
        int votes = ((Number) store.first("SELECT COUNT(*) AS N FROM SRV_ERROR_VOTES WHERE KIND=? AND ERROR_ID=? AND VOTE != 'DontKnow'",
                kind, errorId).get("N")).intValue();
        if (votes >= VOTES_TO_CLOSE)
            store.update(kind.equals("point") ? "UPDATE SRV_POINT_ERRORS SET STATE='closed' WHERE ID=?"
                    : "UPDATE SRV_ROAD_ERRORS SET STATE='closed' WHERE ID=?", errorId);
        return true;
    }

    static String highway(int type) {
        switch (type) {
            case 1: return "trunk";
            case 2: return "primary";
            case 3: return "secondary";
            case 4: return "residential";
            default: return "primary";
        }
    }

    private JSONObject nearestRoad(double x, double y) throws Exception {
        Map<String, Object> road = store.first("SELECT ID, TITLE, \"TYPE\" AS T, GEOMETRY FROM ROADS WHERE ST_Dimension(GEOMETRY) = 1"
                + " AND ST_Distance(GEOMETRY, ST_GeomFromText(?1, 3857)) <= ?2 ORDER BY ST_Distance(GEOMETRY, ST_GeomFromText(?1, 3857)) LIMIT 1",
                String.format(Locale.US, "POINT(%f %f)", x, y), ROAD_NEAR);
        if (road == null)
            return null;
        int type = ((Number) road.get("T")).intValue();
        Coordinate nearest = new com.vividsolutions.jts.operation.distance.DistanceOp((Geometry) road.get("GEOMETRY"),
                new GeometryFactory().createPoint(new Coordinate(x, y))).nearestPoints()[0];
        return new JSONObject().put("id", road.get("ID")).put("type", String.valueOf(type)).put("highway", highway(type))
                .put("name", road.get("TITLE")).put("icon", highway(type)).put("x", nearest.x).put("y", nearest.y)
                .put("oneway", 0).put("bridge", 0).put("tunnel", 0);
    }

    private JSONArray events() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JSONArray list = new JSONArray();
        for (Map<String, Object> row : store.query("SELECT * FROM SRV_EVENTS WHERE END_TIME > ? ORDER BY ID", System.currentTimeMillis())) {
            double[] wgs = CityStore.toWgs84(((Number) row.get("X")).doubleValue(), ((Number) row.get("Y")).doubleValue());
            list.put(new JSONObject().put("title", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION"))
                    .put("description", row.get("DESCRIPTION") == null ? "" : row.get("DESCRIPTION"))
                    .put("type", row.get("TYPE")).put("endDate", format.format(new Date(((Number) row.get("END_TIME")).longValue())))
                    .put("shape", String.format(Locale.US, "POINT(%.6f %.6f)", wgs[0], wgs[1])).put("style", "")
                    .put("zoomLevel", "Level1"));
        }
        return list;
    }
}
