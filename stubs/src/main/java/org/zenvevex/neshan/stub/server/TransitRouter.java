/*
 * Transit routing of the replacement data server (NativeV6/getBusRoute, getTaxiRoute, getHybridRoute) on the
 * rides of the seed: bus and BRT lines with their stations in STATION_LINE order, shared-taxi lines (TAXI rows,
 * their COURSE names standing on the line's vertices) and metro lines with their stations in STATION_ORDER,
 * both ways. Dijkstra on time: walk from the origin to a stop, ride, walk to a stop near by to change, ride,
 * walk from the last stop to the destination; at least one ride. The reply is in the forms RouteFactory reads:
 * bus and hybrid sections for routing/instruction/TransitRouteSection (each alternative ends with an element
 * that is no section), taxi sections for TaxiRouteSection.
 */
package org.zenvevex.neshan.stub.server;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.linearref.LengthIndexedLine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class TransitRouter {

    /** ride kinds, with speed in km/h, seconds to wait and board, and the colour of a line without its own */
    public enum Kind {
        BUS(20, 300, "#1565C0"), BRT(30, 240, "#D81B60"), TAXI(25, 120, "#F9A825"), METRO(40, 240, null);

        final double speed;
        final double board;
        final String color;

        Kind(double kmh, double board, String color) {
            this.speed = kmh / 3.6;
            this.board = board;
            this.color = color;
        }
    }

    /** metres per second on foot */
    private static final double WALK_SPEED = 1.2;
    /** metres that may be walked between two stops to change rides */
    private static final double CHANGE = 400;
    /** walks shorter than this are not listed (a change at the same station) */
    private static final double LEAST_WALK = 50;
    private static final String ORIGIN = "مبدا";
    private static final String DESTINATION = "مقصد";

    private static class Ride {
        Kind kind;
        String name;
        String color;
        final List<String> stops = new ArrayList<>();
        final List<Coordinate> positions = new ArrayList<>();
        LengthIndexedLine shape;
        double[] along;
    }

    private final List<Ride> rides = new ArrayList<>();

    public TransitRouter(CityStore store) {
        try {
            for (Map<String, Object> line : store.query("SELECT ID, LINE_NUMBER, GEOMETRY, BRT FROM BUS_LINES ORDER BY ID")) {
                Ride ride = new Ride();
                ride.kind = Boolean.TRUE.equals(line.get("BRT")) ? Kind.BRT : Kind.BUS;
                ride.name = String.valueOf(((Number) line.get("LINE_NUMBER")).intValue());
                for (Map<String, Object> stop : store.query("SELECT S.TITLE, S.GEOMETRY FROM BUS_STATIONS S JOIN STATION_LINE SL"
                        + " ON SL.STATION_ID = S.ID WHERE SL.LINE_ID = ? ORDER BY SL.\"ORDER\"", line.get("ID")))
                    addStop(ride, (String) stop.get("TITLE"), ((Geometry) stop.get("GEOMETRY")).getCoordinate());
                add(ride, (Geometry) line.get("GEOMETRY"));
            }
            for (Map<String, Object> row : store.query("SELECT START, \"END\", COURSE, GEOMETRY FROM TAXI ORDER BY ID")) {
                Ride ride = new Ride();
                ride.kind = Kind.TAXI;
                ride.name = row.get("START") + " - " + row.get("END");
                Coordinate[] vertices = ((Geometry) row.get("GEOMETRY")).getCoordinates();
                String[] course = String.valueOf(row.get("COURSE")).split("-");
                if (course.length == vertices.length) {
                    for (int i = 0; i < course.length; i++)
                        addStop(ride, course[i].trim(), vertices[i]);
                } else {
                    addStop(ride, (String) row.get("START"), vertices[0]);
                    addStop(ride, (String) row.get("END"), vertices[vertices.length - 1]);
                }
                add(ride, (Geometry) row.get("GEOMETRY"));
            }
            for (Map<String, Object> line : store.query("SELECT LINENUMBER, GEOMETRY, COLOR FROM METRO_LINES ORDER BY LINENUMBER")) {
                List<Map<String, Object>> stations = store.query("SELECT TITLE, GEOMETRY FROM METRO_STATIONS WHERE LINENUMBER = ?"
                        + " ORDER BY STATION_ORDER", line.get("LINENUMBER"));
                for (boolean back : new boolean[]{false, true}) {
                    Ride ride = new Ride();
                    ride.kind = Kind.METRO;
                    ride.name = String.valueOf(line.get("LINENUMBER"));
                    ride.color = (String) line.get("COLOR");
                    for (Map<String, Object> stop : stations)
                        addStop(ride, (String) stop.get("TITLE"), ((Geometry) stop.get("GEOMETRY")).getCoordinate());
                    Geometry shape = (Geometry) line.get("GEOMETRY");
                    if (back) {
                        Collections.reverse(ride.stops);
                        Collections.reverse(ride.positions);
                        shape = shape.reverse();
                    }
                    add(ride, shape);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read the transit lines", e);
        }
    }

    private static void addStop(Ride ride, String name, Coordinate position) {
        ride.stops.add(name);
        ride.positions.add(position);
    }

    private void add(Ride ride, Geometry shape) {
        if (ride.color == null)
            ride.color = ride.kind.color;
        ride.shape = new LengthIndexedLine(shape);
        ride.along = new double[ride.positions.size()];
        for (int i = 0; i < ride.along.length; i++)
            ride.along[i] = ride.shape.project(ride.positions.get(i));
        rides.add(ride);
    }

    /** ground metres along a ride between two of its stops (the projection stretches by 1 / cos(latitude)) */
    private static double rideMetres(Ride ride, int from, int to) {
        Coordinate at = ride.positions.get(from);
        return Math.abs(ride.along[to] - ride.along[from]) * Math.cos(Math.toRadians(CityStore.toWgs84(at.x, at.y)[1]));
    }

    /**
     * Reply "data" of get<Mode>Route for two WGS84 points riding only the given kinds, or null when no ride
     * joins them: for taxi sections when the kinds are only TAXI, else transit sections.
     */
    public JSONArray route(Set<Kind> kinds, double lng1, double lat1, double lng2, double lat2) throws JSONException {
        double[] a = CityStore.fromWgs84(lng1, lat1), b = CityStore.fromWgs84(lng2, lat2);
        Coordinate origin = new Coordinate(a[0], a[1]), destination = new Coordinate(b[0], b[1]);
        // nodes: 0 origin, 1 destination, then per stop of each ride: boarding there, alighting there
        List<int[]> stops = new ArrayList<>();
        for (int r = 0; r < rides.size(); r++) {
            if (kinds.contains(rides.get(r).kind))
                for (int k = 0; k < rides.get(r).stops.size(); k++)
                    stops.add(new int[]{r, k});
        }
        int count = 2 + 2 * stops.size();
        double[] cost = new double[count];
        int[] previous = new int[count];
        Arrays.fill(cost, Double.MAX_VALUE);
        cost[0] = 0;
        PriorityQueue<double[]> queue = new PriorityQueue<>((x, y) -> Double.compare(x[0], y[0]));
        queue.add(new double[]{0, 0});
        while (!queue.isEmpty()) {
            double[] head = queue.poll();
            int n = (int) head[1];
            if (head[0] > cost[n] || n == 1)
                continue;
            for (int s = 0; s < stops.size(); s++) {
                Ride ride = rides.get(stops.get(s)[0]);
                int k = stops.get(s)[1];
                Coordinate position = ride.positions.get(k);
                if (n == 0)   // walk to a stop
                    relax(queue, cost, previous, 0, 2 + 2 * s, CarRouter.metres(origin, position) / WALK_SPEED);
                else if (n % 2 == 0 && stops.get((n - 2) / 2)[0] == stops.get(s)[0] && stops.get((n - 2) / 2)[1] < k)   // ride on
                    relax(queue, cost, previous, n, 3 + 2 * s, ride.kind.board + rideMetres(ride, stops.get((n - 2) / 2)[1], k) / ride.kind.speed);
                else if (n % 2 == 1 && stops.get((n - 3) / 2)[0] != stops.get(s)[0]) {   // walk to another ride
                    double metres = CarRouter.metres(rides.get(stops.get((n - 3) / 2)[0]).positions.get(stops.get((n - 3) / 2)[1]), position);
                    if (metres <= CHANGE)
                        relax(queue, cost, previous, n, 2 + 2 * s, metres / WALK_SPEED);
                }
            }
            if (n > 1 && n % 2 == 1) {   // walk to the destination
                int[] stop = stops.get((n - 3) / 2);
                relax(queue, cost, previous, n, 1, CarRouter.metres(rides.get(stop[0]).positions.get(stop[1]), destination) / WALK_SPEED);
            }
        }
        if (cost[1] == Double.MAX_VALUE)
            return null;
        List<Integer> path = new ArrayList<>();
        for (int n = 1; n != 0; n = previous[n])
            path.add(0, n);
        path.add(0, 0);

        boolean taxi = kinds.equals(EnumSet.of(Kind.TAXI));
        JSONArray sections = new JSONArray();
        double metres = 0;
        for (int i = 1; i < path.size(); i++) {
            int from = path.get(i - 1), to = path.get(i);
            Coordinate start = from == 0 ? origin : position(rides, stops.get((from - 2) / 2));
            int[] end = to == 1 ? null : stops.get((to - 2) / 2);
            if (to % 2 == 1 && to != 1) {
                Ride ride = rides.get(end[0]);
                int k = stops.get((from - 2) / 2)[1];
                metres += rideMetres(ride, k, end[1]);
                sections.put(taxi ? taxiRide(ride, k, end[1]) : ride(ride, k, end[1]));
            } else {
                double walk = CarRouter.metres(start, to == 1 ? destination : position(rides, end));
                metres += walk;
                if (walk < LEAST_WALK)
                    continue;
                String name = to == 1 ? DESTINATION : rides.get(end[0]).stops.get(end[1]);
                Coordinate at = to == 1 ? destination : position(rides, end);
                sections.put(taxi ? new JSONObject().put("type", "walk").put("dist", walk).put("end", named(at, name))
                        : new JSONObject().put("section", new JSONObject().put("type", "walk").put("distance", Math.round(walk)))
                        .put("start", from == 0 ? ORIGIN : stop(start, rides.get(stops.get((from - 2) / 2)[0]).stops.get(stops.get((from - 2) / 2)[1])))
                        .put("end", stop(at, name)));
            }
        }
        if (!taxi)   // the element RouteFactory skips at the end of each alternative
            sections.put(new JSONObject().put("distance", Math.round(metres)).put("duration", Math.round(cost[1])));
        return new JSONArray().put(sections);
    }

    private static void relax(PriorityQueue<double[]> queue, double[] cost, int[] previous, int from, int to, double seconds) {
        if (cost[from] + seconds < cost[to]) {
            cost[to] = cost[from] + seconds;
            previous[to] = from;
            queue.add(new double[]{cost[to], to});
        }
    }

    private static Coordinate position(List<Ride> rides, int[] stop) {
        return rides.get(stop[0]).positions.get(stop[1]);
    }

    /** {lat, lng} of an EPSG:3857 point */
    private static JSONObject point(Coordinate c) throws JSONException {
        double[] wgs = CityStore.toWgs84(c.x, c.y);
        return new JSONObject().put("lat", wgs[1]).put("lng", wgs[0]);
    }

    private static JSONObject stop(Coordinate c, String name) throws JSONException {
        return point(c).put("unique_id", name);
    }

    private static JSONObject named(Coordinate c, String name) throws JSONException {
        return point(c).put("metadata", new JSONObject().put("name", name));
    }

    private static JSONArray line(Ride ride, int from, int to) throws JSONException {
        JSONArray path = new JSONArray();
        for (Coordinate c : ride.shape.extractLine(ride.along[from], ride.along[to]).getCoordinates())
            path.put(point(c));
        return path;
    }

    /** a ride as TransitRouteSection reads it */
    private static JSONObject ride(Ride ride, int from, int to) throws JSONException {
        JSONArray stations = new JSONArray();
        for (int k = from; k <= to; k++)
            stations.put(stop(ride.positions.get(k), ride.stops.get(k)));
        return new JSONObject()
                .put("section", new JSONObject().put("type", ride.kind.name().toLowerCase()).put("distance", Math.round(rideMetres(ride, from, to))))
                .put("line_name", ride.name).put("station_between", to - from)
                .put("start", stop(ride.positions.get(from), ride.stops.get(from)))
                .put("end", stop(ride.positions.get(to), ride.stops.get(to)))
                .put("path", new JSONObject().put("list", new JSONArray().put(new JSONObject()
                        .put("metadata", new JSONObject().put("strokeColor", ride.color)).put("path", line(ride, from, to)))))
                .put("point", new JSONObject().put("list", stations));
    }

    /** a taxi ride as TaxiRouteSection reads it (the seed has no fares: no price) */
    private static JSONObject taxiRide(Ride ride, int from, int to) throws JSONException {
        return new JSONObject().put("type", "taxi")
                .put("start", named(ride.positions.get(from), ride.stops.get(from)))
                .put("end", named(ride.positions.get(to), ride.stops.get(to)))
                .put("path", new JSONObject().put("list", new JSONArray().put(new JSONObject()
                        .put("metadata", new JSONObject().put("name", ride.name).put("strokeColor", ride.color))
                        .put("path", line(ride, from, to)).put("price", new JSONArray()))));
    }
}
