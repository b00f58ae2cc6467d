/*
 * Road routing of the replacement data server (NativeV6/getCarRoute, getBikeRoute, a private taxi's getTaxiRoute):
 * a graph of the seed's ROADS (line vertices joined where roads share a vertex, squares joining the road ends
 * inside them), shortest travel time by Dijkstra between the two request points snapped onto the nearest road
 * segments, each mode with its own cost (a car at the road type's speed, a bike at one speed and never on
 * a highway), and the reply in the form routing/instruction/RouteFactory and CarInstruction read (a bike
 * route: createBicycleRoute, plain route texts and a colour per step for ColoredRouteSection). A step lists
 * the speed cameras that stand on its line ("sp", read by the navigator's camera warnings). The route has no
 * overview line ("geo"): RouteFactory would put it on the first step in place of that step's own line, and the
 * navigator would take the whole route for its first segment.
 */
package org.zenvevex.neshan.stub.server;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

public class CarRouter {

    private static final String[] BEARINGS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    /** speed cameras in EPSG:3857: one on بلوار موذن */
    private static final Coordinate[] SPEED_CAMERAS = {new Coordinate(5675379.3, 4279177.2)};
    /** the colour of a bike route's steps */
    private static final String BIKE_COLOR = "#2E7D32";

    public enum Mode {CAR, BIKE}

    private static class Edge {
        final int to;
        final int road;
        final double metres;

        Edge(int to, int road, double metres) {
            this.to = to;
            this.road = road;
            this.metres = metres;
        }
    }

    private static class Road {
        String title;
        int type;
    }

    private final List<Coordinate> nodes = new ArrayList<>();
    private final Map<String, Integer> nodeIds = new HashMap<>();
    private final List<List<Edge>> edges = new ArrayList<>();
    private final Map<Integer, Road> roads = new HashMap<>();
    /** segments as {from node, to node, road} for snapping */
    private final List<int[]> segments = new ArrayList<>();
    private final Map<String, List<Geometry>> zones = new HashMap<>();
    private final GeometryFactory factory = new GeometryFactory();

    public CarRouter(CityStore store) {
        try {
            List<Map<String, Object>> rows = store.query("SELECT ID, TITLE, \"TYPE\", GEOMETRY FROM ROADS");
            List<Map<String, Object>> squares = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                Road road = new Road();
                road.title = (String) row.get("TITLE");
                road.type = ((Number) row.get("TYPE")).intValue();
                int id = ((Number) row.get("ID")).intValue();
                roads.put(id, road);
                Geometry geometry = (Geometry) row.get("GEOMETRY");
                if (road.type == 0)
                    squares.add(row);
                for (int i = 0; i < geometry.getNumGeometries() && road.type > 0; i++) {
                    if (!(geometry.getGeometryN(i) instanceof LineString))
                        continue;
                    Coordinate[] line = geometry.getGeometryN(i).getCoordinates();
                    for (int k = 1; k < line.length; k++)
                        connect(node(line[k - 1]), node(line[k]), id);
                }
            }
            // a square joins every road vertex that lies inside it through its centre
            int lineNodes = nodes.size();
            for (Map<String, Object> row : squares) {
                Geometry square = (Geometry) row.get("GEOMETRY");
                int id = ((Number) row.get("ID")).intValue();
                int centre = node(square.getCentroid().getCoordinate());
                for (int n = 0; n < lineNodes; n++) {
                    if (square.covers(factory.createPoint(nodes.get(n))))
                        connect(n, centre, id);
                }
            }
            for (Map<String, Object> row : store.query("SELECT P.GEOMETRY, L.\"TABLE\" AS T FROM POLYGONS P JOIN LAYERS L ON L.ID = P.LAYER_ID"))
                zones.computeIfAbsent((String) row.get("T"), k -> new ArrayList<>()).add((Geometry) row.get("GEOMETRY"));
        } catch (Exception e) {
            throw new IllegalStateException("cannot build the road graph", e);
        }
    }

    private int node(Coordinate c) {
        String key = String.format(Locale.US, "%.1f %.1f", c.x, c.y);
        Integer id = nodeIds.get(key);
        if (id == null) {
            id = nodes.size();
            nodes.add(new Coordinate(c.x, c.y));
            edges.add(new ArrayList<>());
            nodeIds.put(key, id);
        }
        return id;
    }

    private void connect(int a, int b, int road) {
        double metres = metres(nodes.get(a), nodes.get(b));
        edges.get(a).add(new Edge(b, road, metres));
        edges.get(b).add(new Edge(a, road, metres));
        if (roads.get(road).type > 0)
            segments.add(new int[]{a, b, road});
    }

    /** ground metres between two EPSG:3857 points (the projection stretches by 1 / cos(latitude)) */
    static double metres(Coordinate a, Coordinate b) {
        double lat = CityStore.toWgs84(a.x, (a.y + b.y) / 2)[1];
        return a.distance(b) * Math.cos(Math.toRadians(lat));
    }

    /** metres per second by mode and road type: 1 highway, 2 boulevard, 3 street, 4 alley, 0 square; 0 = not allowed */
    private static double speed(Mode mode, int type) {
        if (mode == Mode.BIKE)
            return type == 1 ? 0 : 15 / 3.6;
        switch (type) {
            case 1: return 80 / 3.6;
            case 2: return 60 / 3.6;
            case 3: return 40 / 3.6;
            case 4: return 20 / 3.6;
            default: return 30 / 3.6;
        }
    }

    /** RoutingUtils.RoadType name of a road type */
    private static String roadType(int type) {
        switch (type) {
            case 1: return "trunk";
            case 2: return "primary";
            case 3: return "secondary";
            case 4: return "residential";
            default: return "primary";
        }
    }

    private double seconds(Edge edge, Mode mode) {
        return edge.metres / speed(mode, roads.get(edge.road).type);
    }

    /**
     * Reply "data" of getCarRoute for two WGS84 points, or null when no road joins them.
     *
     * @param avoidZones tables of POLYGONS layers (traffic_zone, odd_even) whose roads cost five times more
     */
    public JSONObject route(double lng1, double lat1, double lng2, double lat2, List<String> avoidZones) throws JSONException {
        return route(Mode.CAR, lng1, lat1, lng2, lat2, avoidZones);
    }

    /** Reply "data" of get<Mode>Route for two WGS84 points over the roads the mode may use, or null when none joins them. */
    public JSONObject route(Mode mode, double lng1, double lat1, double lng2, double lat2, List<String> avoidZones) throws JSONException {
        double[] from = CityStore.fromWgs84(lng1, lat1);
        double[] to = CityStore.fromWgs84(lng2, lat2);
        int start = nodes.size();
        int end = start + 1;
        Map<Integer, List<Edge>> extra = new HashMap<>();
        Coordinate[] snapped = new Coordinate[2];
        int[][] snappedOn = new int[2][];
        for (int k = 0; k < 2; k++) {
            Coordinate point = new Coordinate(k == 0 ? from[0] : to[0], k == 0 ? from[1] : to[1]);
            double best = Double.MAX_VALUE;
            for (int[] segment : segments) {
                if (speed(mode, roads.get(segment[2]).type) == 0)
                    continue;
                Coordinate projected = new com.vividsolutions.jts.geom.LineSegment(nodes.get(segment[0]), nodes.get(segment[1])).closestPoint(point);
                double distance = projected.distance(point);
                if (distance < best) {
                    best = distance;
                    snapped[k] = projected;
                    snappedOn[k] = segment;
                }
            }
        }
        if (snapped[0] == null)
            return null;
        List<Coordinate> all = new ArrayList<>(nodes);
        all.add(snapped[0]);
        all.add(snapped[1]);
        for (int k = 0; k < 2; k++) {
            int virtual = k == 0 ? start : end;
            for (int n : new int[]{snappedOn[k][0], snappedOn[k][1]}) {
                double metres = metres(snapped[k], nodes.get(n));
                extra.computeIfAbsent(virtual, x -> new ArrayList<>()).add(new Edge(n, snappedOn[k][2], metres));
                extra.computeIfAbsent(n, x -> new ArrayList<>()).add(new Edge(virtual, snappedOn[k][2], metres));
            }
        }
        if (snappedOn[0] == snappedOn[1]) {
            double metres = metres(snapped[0], snapped[1]);
            extra.get(start).add(new Edge(end, snappedOn[0][2], metres));
        }

        // Dijkstra on travel time
        double[] cost = new double[all.size()];
        Arrays.fill(cost, Double.MAX_VALUE);
        Edge[] via = new Edge[all.size()];
        int[] previous = new int[all.size()];
        cost[start] = 0;
        PriorityQueue<double[]> queue = new PriorityQueue<>((a, b) -> Double.compare(a[0], b[0]));
        queue.add(new double[]{0, start});
        while (!queue.isEmpty()) {
            double[] head = queue.poll();
            int n = (int) head[1];
            if (head[0] > cost[n])
                continue;
            if (n == end)
                break;
            List<Edge> out = new ArrayList<>(n < nodes.size() ? edges.get(n) : new ArrayList<>());
            out.addAll(extra.getOrDefault(n, new ArrayList<>()));
            for (Edge edge : out) {
                if (speed(mode, roads.get(edge.road).type) == 0)
                    continue;
                double weight = seconds(edge, mode) * (inZone(all.get(n), all.get(edge.to), avoidZones) ? 5 : 1);
                if (cost[n] + weight < cost[edge.to]) {
                    cost[edge.to] = cost[n] + weight;
                    via[edge.to] = edge;
                    previous[edge.to] = n;
                    queue.add(new double[]{cost[edge.to], edge.to});
                }
            }
        }
        if (cost[end] == Double.MAX_VALUE)
            return null;
        List<Integer> pathNodes = new ArrayList<>();
        List<Edge> pathEdges = new ArrayList<>();
        for (int n = end; n != start; n = previous[n]) {
            pathNodes.add(0, n);
            pathEdges.add(0, via[n]);
        }
        pathNodes.add(0, start);
        return reply(mode, all, pathNodes, pathEdges);
    }

    private boolean inZone(Coordinate a, Coordinate b, List<String> avoidZones) {
        for (String table : avoidZones) {
            for (Geometry zone : zones.getOrDefault(table, new ArrayList<>())) {
                if (zone.contains(factory.createPoint(new Coordinate((a.x + b.x) / 2, (a.y + b.y) / 2))))
                    return true;
            }
        }
        return false;
    }

    private JSONObject reply(Mode mode, List<Coordinate> all, List<Integer> pathNodes, List<Edge> pathEdges) throws JSONException {
        JSONArray steps = new JSONArray();
        double totalMetres = 0, totalSeconds = 0;
        double lastHeading = Double.NaN;
        Map<Integer, Double> metresByRoad = new HashMap<>();
        int i = 0;
        while (i < pathEdges.size()) {
            int road = pathEdges.get(i).road;
            List<Coordinate> line = new ArrayList<>();
            line.add(all.get(pathNodes.get(i)));
            double metres = 0, seconds = 0;
            while (i < pathEdges.size() && pathEdges.get(i).road == road) {
                metres += pathEdges.get(i).metres;
                seconds += seconds(pathEdges.get(i), mode);
                line.add(all.get(pathNodes.get(i + 1)));
                i++;
            }
            if (metres < 0.5 && steps.length() > 0)
                continue;
            double heading = heading(line.get(0), line.get(1));
            int modifier = steps.length() == 0 ? 8 : modifier(heading - lastHeading);
            Road info = roads.get(road);
            JSONObject step = step(steps.length() == 0 ? 2 : 0, modifier, heading, info.title, line, metres, seconds, roadType(info.type));
            if (mode == Mode.BIKE)
                step.put("cl", b64(BIKE_COLOR));
            steps.put(step);
            lastHeading = heading(line.get(line.size() - 2), line.get(line.size() - 1));
            totalMetres += metres;
            totalSeconds += seconds;
            metresByRoad.merge(road, metres, Double::sum);
        }
        Coordinate last = all.get(pathNodes.get(pathNodes.size() - 1));
        JSONObject arrival = step(3, 9, lastHeading, "", Arrays.asList(last, last), 0, 0, roadType(roads.get(pathEdges.get(pathEdges.size() - 1).road).type));
        if (mode == Mode.BIKE)
            arrival.put("cl", b64(BIKE_COLOR));
        steps.put(arrival);

        int main = metresByRoad.entrySet().stream().max(Map.Entry.comparingByValue()).get().getKey();
        JSONObject leg = new JSONObject();
        // a bike route's texts are plain (RouteFactory.createBicycleRoute), a car route's Base64
        leg.put("ds", mode == Mode.BIKE ? distanceText(totalMetres) : b64(distanceText(totalMetres)));
        leg.put("s", mode == Mode.BIKE ? "از " + roads.get(main).title : b64("از " + roads.get(main).title));
        leg.put("du", b64(String.valueOf(Math.round(totalSeconds))));
        leg.put("st", steps);
        JSONObject route = new JSONObject();
        route.put("lg", new JSONArray().put(leg));
        route.put("du", b64(String.valueOf(Math.round(totalSeconds))));
        route.put("ds", b64(distanceText(totalMetres)));
        JSONObject data = new JSONObject();
        data.put("s", "Ok");
        data.put("r", new JSONArray().put(route));
        data.put("n", true);
        return data;
    }

    private JSONObject step(int type, int modifier, double heading, String name, List<Coordinate> line, double metres,
                            double seconds, String roadType) throws JSONException {
        double[] start = CityStore.toWgs84(line.get(0).x, line.get(0).y);
        JSONObject step = new JSONObject();
        step.put("b", BEARINGS[Double.isNaN(heading) ? 0 : (int) Math.round(((heading % 360) + 360) % 360 / 45) % 8]);
        step.put("ds", b64(distanceText(metres)));
        step.put("n", b64(name == null ? "" : name));
        step.put("t", type);
        step.put("m", modifier);
        step.put("l", String.format(Locale.US, "[%.6f,%.6f]", start[0], start[1]));
        step.put("g", encodeLine(line));
        step.put("y", b64(roadType));
        step.put("rd", b64(String.valueOf(Math.round(metres))));
        step.put("du", b64(String.valueOf(Math.round(seconds))));
        JSONArray cameras = new JSONArray();
        LineString path = factory.createLineString(line.toArray(new Coordinate[0]));
        for (Coordinate camera : SPEED_CAMERAS) {
            if (path.distance(factory.createPoint(camera)) < 5)
                cameras.put(new JSONObject().put("x", camera.x).put("y", camera.y));
        }
        step.put("sp", cameras.toString());
        return step;
    }

    /** compass heading in degrees, 0 = north, clockwise */
    private static double heading(Coordinate a, Coordinate b) {
        return Math.toDegrees(Math.atan2(b.x - a.x, b.y - a.y));
    }

    /** index into R.array.modifires from the change of heading */
    private static int modifier(double turn) {
        turn = ((turn % 360) + 540) % 360 - 180;
        if (Math.abs(turn) < 20) return 4;
        if (Math.abs(turn) > 160) return 0;
        if (turn > 0) return turn < 45 ? 3 : turn < 120 ? 2 : 1;
        return -turn < 45 ? 5 : -turn < 120 ? 6 : 7;
    }

    private static String distanceText(double metres) {
        return metres < 1000 ? Math.round(metres) + " متر" : String.format(Locale.US, "%.1f کیلومتر", metres / 1000);
    }

    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String swapEnds(String s) {
        return s.substring(s.length() - 1) + s.substring(1, s.length() - 1) + s.substring(0, 1);
    }

    /** encoded polyline (lat first, 1e5), ends swapped, Base64, ends swapped: what CarInstruction.decodeRouteString undoes */
    static String encodeLine(List<Coordinate> line) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (Coordinate c : line) {
            double[] wgs = CityStore.toWgs84(c.x, c.y);
            long lat = Math.round(wgs[1] * 1e5), lng = Math.round(wgs[0] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return swapEnds(b64(swapEnds(out.toString())));
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
