/*
 * The "bus" plugin of map.city.example: the offline transit router's database (routing/offline/bus/
 * TransitDatabase), built on first request from the city store's bus stations, lines and their station
 * order (the seed's plain SQL), as an H2 1.4.196 file routing.mv.db with the H2GIS functions, zipped for
 * the app's PluginDownloadService. Each station is its own transit node; two nodes are neighbours when
 * they lie within a short walk; AStar holds, for every pair of nodes that can be reached, the inner
 * nodes of a path with the fewest nodes (one ride per step, or a walk to a neighbour).
 */
package org.zenvevex.neshan.stub.server;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.h2gis.functions.factory.H2GISFunctions;
import org.json.JSONArray;
import org.json.JSONObject;

public class RoutingPlugin {

    static final String URL = "http://map.city.example/plugins/routing.zip";
    static final int VERSION = 1;
    /** metres two stations may lie apart to be walked between */
    static final double WALK = 300;

    private final CityStore store;
    private byte[] zip;

    public RoutingPlugin(CityStore store) {
        this.store = store;
    }

    /** The entry of the plugin list (PluginItem's fields). */
    public JSONObject item() throws Exception {
        return new JSONObject().put("tag", "bus").put("name", "مسیریابی آفلاین اتوبوس")
                .put("description", "مسیریابی با اتوبوس بدون اینترنت").put("fileName", URL).put("version", VERSION)
                .put("minVersionCode", 0).put("maxVersionCode", -1).put("minVersionName", "1.0").put("type", "dataBaseAdder");
    }

    public JSONArray list() throws Exception {
        return new JSONArray().put(item());
    }

    public synchronized byte[] zip() throws Exception {
        if (zip == null) {
            File dir = Files.createTempDirectory("routing-plugin").toFile();
            try (Connection db = DriverManager.getConnection("jdbc:h2:" + dir + "/routing", "routing_user", "DB_PASSWORD_PLACEHOLDER")) {
                build(db);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream out = new ZipOutputStream(bytes)) {
                out.putNextEntry(new ZipEntry("routing.mv.db"));
                out.write(Files.readAllBytes(new File(dir, "routing.mv.db").toPath()));
                out.closeEntry();
            }
            zip = bytes.toByteArray();
        }
        return zip;
    }

    private void build(Connection db) throws Exception {
        H2GISFunctions.load(db);
        try (Statement statement = db.createStatement()) {
            statement.execute("CREATE TABLE Station(Id BIGINT PRIMARY KEY, Lat DOUBLE, Lng DOUBLE, Name VARCHAR, English_Name VARCHAR,"
                    + " Transit INT, Address VARCHAR, Direction VARCHAR)");
            statement.execute("CREATE TABLE StationLine(StationId BIGINT, Linettccid BIGINT, StationRow BIGINT)");
            statement.execute("CREATE TABLE TransitStation(TransitId INT, Station BIGINT)");
            statement.execute("CREATE TABLE Lines(Id BIGINT PRIMARY KEY, LineNumber VARCHAR, PathType VARCHAR, Cost DOUBLE, LineType VARCHAR,"
                    + " Lenth INT, Title VARCHAR, English_Title VARCHAR, TTCCId VARCHAR, StationCSV VARCHAR, TransitCSV VARCHAR, ShapeCSV VARCHAR)");
            statement.execute("CREATE TABLE TransitNeighbor(TransitId INT, Neighbor INT)");
            statement.execute("CREATE TABLE TransitLine(TransitId INT, MapValue BIGINT)");
            statement.execute("CREATE TABLE Transit(Id INT PRIMARY KEY, geom GEOMETRY)");
            statement.execute("CREATE TABLE AStar(t1 INT, t2 INT, ANS VARCHAR)");
        }
        // stations (each its own transit node), in WGS84
        Map<Integer, double[]> stations = new LinkedHashMap<>();
        for (Map<String, Object> row : store.query("SELECT ID, TITLE, GEOMETRY FROM BUS_STATIONS ORDER BY ID")) {
            int id = ((Number) row.get("ID")).intValue();
            Coordinate c = ((Geometry) row.get("GEOMETRY")).getCoordinate();
            double[] wgs = CityStore.toWgs84(c.x, c.y);
            stations.put(id, new double[]{c.x, c.y});
            insert(db, "INSERT INTO Station VALUES(?,?,?,?,?,?,?,?)", id, wgs[1], wgs[0], row.get("TITLE"), "", id, "", "");
            insert(db, "INSERT INTO TransitStation VALUES(?,?)", id, id);
            insert(db, "INSERT INTO Transit VALUES(?, ST_GeomFromText(?, 4326))", id, "POINT(" + wgs[0] + " " + wgs[1] + ")");
        }
        // lines with their stations in riding order; edges of the node graph: each later node of a line
        Map<Integer, List<Integer>> next = new LinkedHashMap<>();
        for (int id : stations.keySet())
            next.put(id, new ArrayList<>());
        for (Map<String, Object> line : store.query("SELECT ID, LINE_NUMBER, TITLE, GEOMETRY, BRT FROM BUS_LINES ORDER BY ID")) {
            long lineId = ((Number) line.get("ID")).longValue();
            List<Integer> order = new ArrayList<>();
            for (Map<String, Object> row : store.query("SELECT STATION_ID, \"ORDER\" FROM STATION_LINE WHERE LINE_ID=? ORDER BY \"ORDER\"", lineId)) {
                int station = ((Number) row.get("STATION_ID")).intValue();
                order.add(station);
                insert(db, "INSERT INTO StationLine VALUES(?,?,?)", station, lineId, ((Number) row.get("ORDER")).longValue());
                insert(db, "INSERT INTO TransitLine VALUES(?,?)", station, lineId);
            }
            for (int i = 0; i < order.size(); i++)
                next.get(order.get(i)).addAll(order.subList(i + 1, order.size()));
            Geometry shape = (Geometry) line.get("GEOMETRY");
            StringBuilder shapeCsv = new StringBuilder();
            for (Coordinate c : shape.getCoordinates()) {
                double[] wgs = CityStore.toWgs84(c.x, c.y);
                shapeCsv.append(shapeCsv.length() == 0 ? "" : ",").append(wgs[0]).append(',').append(wgs[1]);   // lng, lat
            }
            String csv = join(order);
            insert(db, "INSERT INTO Lines VALUES(?,?,?,?,?,?,?,?,?,?,?,?)", lineId,
                    String.valueOf(((Number) line.get("LINE_NUMBER")).intValue()), "bus", 0.0,
                    Boolean.TRUE.equals(line.get("BRT")) ? "BRT" : "bus", (int) shape.getLength(), line.get("TITLE"), "",
                    String.valueOf(lineId), csv, csv, shapeCsv.toString());
        }
        // neighbours within a walk
        for (Map.Entry<Integer, double[]> a : stations.entrySet()) {
            for (Map.Entry<Integer, double[]> b : stations.entrySet()) {
                if (!a.getKey().equals(b.getKey()) && metres(a.getValue(), b.getValue()) < WALK) {
                    insert(db, "INSERT INTO TransitNeighbor VALUES(?,?)", a.getKey(), b.getKey());
                    next.get(a.getKey()).add(b.getKey());
                }
            }
        }
        // fewest-node paths by breadth-first search from every node
        for (int from : stations.keySet()) {
            Map<Integer, Integer> previous = new LinkedHashMap<>();
            Deque<Integer> queue = new ArrayDeque<>();
            previous.put(from, null);
            queue.add(from);
            while (!queue.isEmpty()) {
                int node = queue.remove();
                for (int to : next.get(node)) {
                    if (!previous.containsKey(to)) {
                        previous.put(to, node);
                        queue.add(to);
                    }
                }
            }
            for (int to : previous.keySet()) {
                if (to == from)
                    continue;
                List<Integer> inner = new ArrayList<>();
                for (Integer node = previous.get(to); node != null && node != from; node = previous.get(node))
                    inner.add(0, node);
                insert(db, "INSERT INTO AStar VALUES(?,?,?)", from, to, join(inner));
            }
        }
    }

    /** metres on the ground between two EPSG:3857 points */
    private static double metres(double[] a, double[] b) {
        double lat = Math.toRadians(CityStore.toWgs84(a[0], a[1])[1]);
        return Math.hypot(a[0] - b[0], a[1] - b[1]) * Math.cos(lat);
    }

    private static String join(List<Integer> ids) {
        StringBuilder csv = new StringBuilder();
        for (int id : ids)
            csv.append(csv.length() == 0 ? "" : ",").append(id);
        return csv.toString();
    }

    private static void insert(Connection db, String sql, Object... args) throws Exception {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++)
                statement.setObject(i + 1, args[i]);
            statement.executeUpdate();
        }
    }
}
