/*
 * Plans public-transit trips offline between two coordinates and turns them into display sections.
 * findRoutes runs a fixed sequence on shared fields: it stores the endpoints, gathers chains of
 * transfer nodes from the database, and runs a best-first search that picks a line and boarding
 * and alighting stations for each hop of each chain. It then drops trips that ride against a
 * line's direction, keeps the fastest and near-fastest trips plus a whole-way walk, and drops
 * trips that only add a one-stop first leg to a trip already kept. Finally it builds walk, bus and
 * metro sections with colors, shape paths and stop lists. Costs are estimated minutes built from
 * straight-line walking, boarding time, per-row penalties and distance along line shapes. Each
 * step reads fields the previous one wrote, so the call order matters.
 */
package org.zenvevex.neshan.routing.offline.bus;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import org.zenvevex.neshan.routing.offline.bus.data.NodeReturn;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassFinalNode;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassForMetadata;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassMetaData;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassPath2;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassPoint;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassSection;
import org.zenvevex.neshan.routing.offline.bus.data.StdClassWalk;

/**
 * Holds one query's working state in fields. Each findRoutes call overwrites origin, destination,
 * candidates, routes and results, while idCounter, colorIndex and colorAssignments keep counting
 * across later calls on the same instance, so metadata ids and line colors continue from the
 * previous query. Jackson's NON_NULL setting leaves null properties out when an instance is
 * serialized.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RouteFinder {

    /**
     * Multiplier from degrees to radians (π/180), used by haversine.
     */
    public Double deg2rad = 0.017453292519943;
    public Double walkSpeed = 0.65;
    public Double walkRadius = 1.5e1;
    /**
     * Fixed minutes that segmentCost adds for every leg that rides a line.
     */
    public Double boardingMinutes = 7.;
    /**
     * Minutes that segmentCost adds per station row between the boarding station and the line's
     * first station at the next node.
     */
    public Double minutesPerRow = 0.5;
    /**
     * Walking speed in km/h. Walk minutes are km / walkSpeedKmh * 60, so 0.35 km costs 6 minutes.
     */
    public Double walkSpeedKmh = 3.5;
    /**
     * Weight in bestSplit on the extra distance a transfer pair adds along the two lines, set
     * against the straight walk between the two stations.
     */
    public Double alpha = 0.25;
    public Double stopConst = 4.;
    /**
     * Riding speeds in km/h chosen by segmentCost: metro for line ids above 10^12, BRT for line
     * types starting with BRT, bus otherwise.
     */
    public Double busSpeed = 35d;
    public Double brtSpeed = 45d;
    public Double metroSpeed = 60d;

    /**
     * Source of all station coordinates, line records, station rows and node paths used by the
     * search and the section builder.
     */
    TransitDatabase db = null;

    /**
     * Opens the transit database through the Android context; no query work happens until
     * findRoutes.
     */
    public RouteFinder(Context context) {
        this.db = new TransitDatabase(context);
    }

    /**
     * Runs one full query. srcX and dstX are stored as latitudes, and srcY and dstY as longitudes.
     * The result holds one entry per kept trip, each a list of NodeReturn sections closed by a
     * marker string. The whole-way walk, when kept, comes last.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public ArrayList<Object> findRoutes(double srcX, double srcY, double dstX, double dstY) {
        Map<String, Double> src = new HashMap<String, Double>();
        src.put("lat", srcX);
        src.put("lng", srcY);
        Map<String, Double> dst = new HashMap<String, Double>();
        dst.put("lat", dstX);
        dst.put("lng", dstY);
        this.setEndpoints(src, dst);
        // buildCandidates needs origin and destination, and searchRoutes reads candidates.
        // keepReachable, pruneRoutes and dropRedundantEnds each replace routes in turn, and
        // buildSections reads the final list, so this order is required.
        this.buildCandidates();
        this.routes = searchRoutes();
        this.keepReachable();
        this.routes = pruneRoutes();
        this.routes = dropRedundantEnds();

        this.buildSections();
        return this.results;
    }

    /**
     * Endpoint maps keyed by "lat" and "lng". setEndpoints sets them, and the candidate search,
     * the cost functions and the section builder read them.
     */
    private Map<String, Double> origin;
    private Map<String, Double> destination;

    /**
     * Stores the endpoints and fills lineColors, which maps metro line id texts to fixed stroke
     * colors for buildPathMetadata. Repeating the fill on later calls puts the same pairs again.
     */
    private void setEndpoints(Map<String, Double> src, Map<String, Double> dst) {
        lineColors.put("10000000000011", "#E0171F");
        lineColors.put("10000000000012", "#E0171F");
        lineColors.put("10000000000021", "#314196");
        lineColors.put("10000000000022", "#314196");
        lineColors.put("10000000000031", "#45BFF2");
        lineColors.put("10000000000032", "#45BFF2");
        lineColors.put("10000000000041", "#F6D702");
        lineColors.put("10000000000042", "#F6D702");
        lineColors.put("100000000000411", "#F6D702");
        lineColors.put("100000000000412", "#F6D702");
        lineColors.put("10000000000051", "#008357");
        lineColors.put("10000000000052", "#008357");
        lineColors.put("10000000000071", "#6E12FD");
        lineColors.put("10000000000072", "#6E12FD");
        origin = src;
        destination = dst;
    }

    /**
     * Used for station names when useHashIds is set. A non-empty name is returned unchanged and an
     * empty one becomes a single space, so unique_id is not an empty string.
     */
    public String blankToSpace(String base_name) {
        if (base_name.length() > 0) {
            return base_name;
        } else {
            return " ";
        }
    }

    /**
     * Chains of transfer node ids from buildCandidates. Search states, TransitSegment.transitId
     * and sharesLine all refer to a chain by its position in this list.
     */
    private ArrayList<TransitTransfer> candidates;
    /**
     * When true, output uses English station names, and English titles for lines that are not
     * metro.
     */
    private boolean useHashIds;
    /**
     * Trips found so far; each filtering step replaces this list.
     */
    private ArrayList<TransitSegment> routes;

    /**
     * Selects the trips to show; distance holds estimated minutes. The fastest time among all
     * trips, the added whole-way walk included, sets three cut-offs: 1.2x for primary trips, 1.5x
     * as the hard limit for secondary trips, and 1.3x for secondaries whose chain resembles one
     * already chosen. For example, a fastest time of 20 minutes admits primaries up to 24,
     * secondaries up to 30 and look-alikes up to 26. The result is the sorted primaries, then the
     * sorted secondaries, with stopless trips moved last.
     */
    private ArrayList<TransitSegment> pruneRoutes() {
        ArrayList<TransitSegment> newRoutes = new ArrayList<TransitSegment>();
        Map<Integer, TransitSegment> secondRoutes = new HashMap<Integer, TransitSegment>();
        Double fastestTime = 999999999999.0;
        // walking the whole way is always offered as a route
        Double walkTime = this.haversine(new Double[]{origin.get("lat"), origin.get("lng")}, new Double[]{destination.get("lat"), destination.get("lng")}) / this.walkSpeedKmh * 60.0;
        // The walk-only trip has transitId -2, which sharesLine never matches. It has no stops, so
        // it gets the empty dedup key and lands among the stopless trips at the end. Example:
        // points 1.75 km apart give 1.75 / 3.5 * 60 = 30 minutes.
        TransitSegment walkOnly = new TransitSegment();
        walkOnly.transitId = -2;
        walkOnly.stops = new TransitStop[0];
        walkOnly.distance = walkTime;
        routes.add(walkOnly);
        for (TransitSegment r : routes)
            if (r.distance < fastestTime) fastestTime = r.distance;
        Double secondaryTime = fastestTime * 1.3;
        Double secondaryThreshold = fastestTime * 1.5;
        Double primaryTime = fastestTime * 1.2;
        Map<Integer, Integer> primaryFacs = new HashMap<Integer, Integer>();
        ArrayList<TransitSegment> uniqRoutes = new ArrayList<TransitSegment>();
        Map<String, String> uniqMap = new HashMap<>();
        // Keys a trip by the id texts of its lines in order. A later trip riding the same sequence
        // of lines is dropped even if it uses other stations, so the first one in search order
        // wins.
        for (TransitSegment r : routes) {
            String key = "";
            for (TransitStop t : r.stops) {
                key += t.idText + "**";
            }
            if (uniqMap.get(key) == null) {
                uniqMap.put(key, "yes");
                uniqRoutes.add(r);
            }
        }
        routes = uniqRoutes;
        // A trip with any leg whose boarding and alighting station ids are equal is left out of
        // both selections.
        for (TransitSegment r : routes) {
            boolean isTr = false;
            for (TransitStop t : r.stops) {
                if (t.transitId != null && t.transitId.equals(t.lineId)) {
                    isTr = true;
                    break;
                }
            }
            if (isTr) continue;
            if (r.distance <= primaryTime) {
                newRoutes.add(r);
                // Marks the chain index, so no other trip from the same chain is taken as a
                // secondary.
                primaryFacs.put(r.transitId, 1);
            }
        }
        for (TransitSegment r : routes) {
            boolean isTr = false;
            for (TransitStop t : r.stops) {
                if (t.transitId != null && t.transitId.equals(t.lineId)) {
                    isTr = true;
                    break;
                }
            }
            if (isTr) continue;
            // Secondaries: at most one per chain, never from a chain that produced a primary, and
            // never above 1.5x the fastest time.
            if (primaryFacs.containsKey(r.transitId) && primaryFacs.get(r.transitId) == 1) continue;
            if (r.distance > secondaryThreshold) continue;
            // A chain that resembles a primary, or one already held as a secondary, must also be
            // within 1.3x. A chain already in secondRoutes matches itself, so a slower trip of
            // that chain above 1.3x is skipped here.
            if (sharesLine(r.transitId, primaryFacs.keySet().toArray(new Integer[0]), secondRoutes.keySet().toArray(new Integer[0])) && r.distance > secondaryTime) {
                continue;
            }
            // Keeps the fastest trip for each chain index.
            if (!secondRoutes.containsKey(r.transitId)) {
                secondRoutes.put(r.transitId, r);
            } else {
                if (secondRoutes.get(r.transitId).distance > r.distance) {
                    secondRoutes.put(r.transitId, r);
                }
            }
        }
        // Orders trips by ascending minutes. Equal times compare as 0, so Collections.sort, being
        // stable, keeps their current order.
        class costComparator implements Comparator {
            @Override
            public int compare(Object o1, Object o2) {
                return compare((TransitSegment) o1, (TransitSegment) o2);
            }

            public int compare(TransitSegment a, TransitSegment b) {
                if (a.distance.equals(b.distance))
                    return 0;
                else
                    return a.distance > b.distance ? +1 : -1;
            }
        }
        Collections.sort(newRoutes, new costComparator());
        ArrayList<TransitSegment> secondRoutesArray = new ArrayList<>(secondRoutes.values());
        Collections.sort(secondRoutesArray, new costComparator());
        // More than seven primaries are cut to the first six; seven or fewer are kept whole.
        if (newRoutes.size() > 7) {
            newRoutes = new ArrayList<TransitSegment>(newRoutes.subList(0, 6));
        }
        for (TransitSegment r : secondRoutesArray) {
            newRoutes.add(r);
        }
        ArrayList<TransitSegment> routesWithStops = new ArrayList<>();
        ArrayList<TransitSegment> routesWithoutStops = new ArrayList<>();
        // Stable split: trips with stops keep their order, and the stopless walk goes last.
        for (TransitSegment r : newRoutes) {
            if (r.stops.length == 0)
                routesWithoutStops.add(r);
            else
                routesWithStops.add(r);
        }
        routesWithStops.addAll(routesWithoutStops);

        return routesWithStops;

    }

    /**
     * Joins the id texts of the stops from index frompos up to length - fromend, each followed by
     * "*". With lines A, B and C: (1,0) gives "B*C*", (0,1) gives "A*B*", (1,1) gives "B*" and
     * (0,0) gives "A*B*C*".
     */
    private String routeKey(TransitSegment r, Integer frompos, Integer fromend) {
        String finalKey = "";
        for (int idx = frompos; idx < r.stops.length - fromend; ++idx) {
            finalKey += r.stops[idx].idText + "*";
        }
        return finalKey;
    }

    /**
     * Asks the database for the station rows of a boarding station and an alighting station on a
     * line, and returns the absolute difference of the first two, counting a missing entry as 0.
     * dropRedundantEnds treats a result of 1 as a leg that rides a single stop.
     */
    private Long timeDifference(Long a, Long b, Long c) {
        Long g1 = 0L;
        Long g2 = 0L;
        ArrayList<Long> getStations = this.db.findStationRows(a, b, c);
        if (getStations.size() > 0) g1 = getStations.get(0);
        if (getStations.size() > 1) g2 = getStations.get(1);
        return Math.abs(g1 - g2);
    }

    /**
     * Drops a trip whose first leg rides just one stop when the rest of it, keyed by routeKey from
     * index 1, matches a trip kept earlier in the list. Example: a kept trip on lines B then C
     * stores "B*C*"; a later trip on A, B, C whose A leg spans one row gets k1 "B*C*" and is
     * skipped. k1 stays "0" when the first leg is longer, and routeKey never yields "0", so such
     * trips stay.
     */
    private ArrayList<TransitSegment> dropRedundantEnds() {
        Map<String, Integer> uniqueRoutes = new HashMap<>();
        ArrayList<TransitSegment> finalRoutes = new ArrayList<TransitSegment>();
        for (TransitSegment r : this.routes) {
            String k1 = "0", k2 = "0", k3 = "0";
            Integer c = 0;
            int L = r.stops.length - 1;
            // The first leg counts as one stop only when timeDifference returns exactly 1.
            if (r.stops.length > 0 && this.timeDifference(r.stops[0].transitId, r.stops[0].lineId, r.stops[0].getLongId()).equals(1L)) {
                c++;
                k1 = routeKey(r, 1, 0);
            }
            // k2 is built the same way for a one-stop last leg, and k3 when both end legs are one
            // stop.
            if (L >= 0 && r.stops.length > L && this.timeDifference(r.stops[L].transitId, r.stops[L].lineId, r.stops[L].getLongId()).equals(1L)) {
                c++;
                k2 = routeKey(r, 0, 1);
            }
            if (c == 2) k3 = routeKey(r, 1, 1);
            if (uniqueRoutes.containsKey(k1) && (uniqueRoutes.get(k1) > 0 || uniqueRoutes.get(k2) > 0 || uniqueRoutes.get(k3) > 0)) {
                continue;
            }
            // Stores the full key of each kept trip so later trips can be checked against it.
            uniqueRoutes.put(routeKey(r, 0, 0), 1);
            finalRoutes.add(r);
        }
        return finalRoutes;
    }

    /**
     * Tells whether chain a resembles any chain in the union of the two index sets; negative
     * indices never match. Chains of a different length (weight) are skipped; otherwise interior
     * nodes 1 to size-2 are compared position by position. Chains with at most two interior nodes
     * match on length alone. Longer chains match when at most one interior node differs, so 4
     * interior nodes need 3 equal.
     */
    private boolean sharesLine(int a, Integer[] positives, Integer[] negatives) {
        negatives = unionIds(positives, negatives);
        if (a < 0) return false;
        for (int b : negatives) {
            if (b < 0) continue;
            TransitTransfer c1 = this.candidates.get(a);
            TransitTransfer c2 = this.candidates.get(b);
            if (!c1.weight.equals(c2.weight)) continue;
            int count = 0;
            for (int i = 1; i < c2.toIds.size() - 1; ++i) {
                if (c2.toIds.get(i).equals(c1.toIds.get(i))) count++;
            }
            int l = this.candidates.get(b).toIds.size() - 2;
            if (l <= 2) return true;
            if (count >= l - 1) return true;
        }
        return false;
    }

    /**
     * Position of a station in the line's stationIds array, or -1 when it is absent.
     */
    private Integer indexOfStop(Long stopId, Long line) {
        BusLine b = this.db.getLine(line);
        for (int i = 0; i < b.stationIds.length; ++i) {
            if (stopId.equals(b.stationIds[i])) return i;
        }
        return -1;
    }

    /**
     * Keeps only trips in which every leg that is not "neighbor" and not metro boards at a station
     * row no later than its alighting row on that line. A null boarding id gives row -1, so such a
     * leg passes this check.
     */
    private void keepReachable() {
        ArrayList<TransitSegment> p = new ArrayList<>();
        for (TransitSegment r : this.routes) {
            boolean ok = true;
            for (TransitStop stp : r.stops) {
                // metro lines have ids above 10^12
                if (stp.idText.equals("neighbor") || stp.getLongId() > 1000000000000L) continue;
                // In a leg, transitId holds the boarding station, lineId the alighting station,
                // and getLongId() the line.
                Long t1 = stp.transitId;
                Long line = stp.lineId;
                Long stopId = stp.getLongId();
                Long t1LineIdx = this.stationRow(t1, stopId);
                Long t2LineIdx = this.stationRow(line, stopId);
                if (t1LineIdx > t2LineIdx) {
                    ok = false;
                    break;
                }

            }
            if (ok) p.add(r);
        }
        this.routes = p;
    }

    /**
     * Adjusts one leg's boarding and alighting stations. For each end it finds the closest other
     * station on the line by straight-line distance, and leaves the end as it is when that
     * neighbour is exactly one row away. Otherwise the original station and its neighbour both
     * become candidates. Each is kept only if it lies before some alighting candidate (for
     * boarding) or after some boarding candidate (for alighting). The latest boarding and the
     * earliest alighting are chosen, which shortens the ride.
     */
    private void snapToStops(TransitStop r) {
        Double w1 = 999999.0;
        Long g1 = -1L;
        Double w2 = 999999.0;
        Long g2 = -1L;
        Long transitId = r.transitId;
        Long lineId = r.lineId;
        Double[] a = this.db.getStationCoordinates(transitId);
        Double[] b = this.db.getStationCoordinates(lineId);
        for (Long k : this.db.getLine(r.getLongId()).stationIds) {
            Double[] cur = this.db.getStationCoordinates(k);
            Double d1 = this.haversine(a, cur);
            Double d2 = this.haversine(b, cur);
            if (!k.equals(transitId) && d1 < w1) {
                w1 = d1;
                g1 = k;
            }
            if (!k.equals(lineId) && d2 < w2) {
                w2 = d2;
                g2 = k;
            }
        }
        // Rows of both ends and of their nearest neighbours on the leg's line; any -1 leaves the
        // leg unchanged.
        Long i1 = this.stationRow(transitId, r.getLongId());
        Long i2 = this.stationRow(g1, r.getLongId());
        Long j1 = this.stationRow(lineId, r.getLongId());
        Long j2 = this.stationRow(g2, r.getLongId());
        if (i1 == -1 || i2 == -1 || j1 == -1 || j2 == -1) {
            return;
        }
        String notOk = "not_ok";
        String ok = "ok";
        String A = ok, B = ok;
        if (Math.abs(j2 - j1) != 1) B = notOk;
        if (Math.abs(i1 - i2) != 1) A = notOk;
        if (A.equals(ok) && B.equals(ok)) return;
        ArrayList<Long[]> lineStops = new ArrayList<>();
        lineStops.add(new Long[]{lineId, j1});
        if (B.equals(notOk)) lineStops.add(new Long[]{g2, j2});
        ArrayList<Long[]> trStops = new ArrayList<>();
        trStops.add(new Long[]{transitId, i1});
        if (A.equals(notOk)) trStops.add(new Long[]{g1, i2});
        // Example: boarding at row 5 with its nearest station at row 8, and alighting at row 12
        // next to its neighbour. trStops are rows 5 and 8, both before 12, so the leg now boards
        // at the row-8 station.
        ArrayList<Long[]> betterTrStops = new ArrayList<>();
        for (Long[] p : trStops) {
            boolean any = false;
            for (Long[] q : lineStops) {
                if (p[1] < q[1]) {
                    any = true;
                    break;
                }
            }
            if (any) betterTrStops.add(p);
        }
        ArrayList<Long[]> betterLineStops = new ArrayList<>();
        for (Long[] p : lineStops) {
            boolean any = false;
            for (Long[] q : trStops) {
                if (q[1] < p[1]) {
                    any = true;
                    break;
                }
            }
            if (any) betterLineStops.add(p);
        }
        // An empty betterLineStops makes get(0) throw. buildSections catches exceptions from this
        // call, and no id has been assigned yet at this point, so the leg keeps its original ids.
        if (B.equals(notOk)) {
            if (betterLineStops.size() == 1) r.lineId = betterLineStops.get(0)[0];
            else {
                if (betterLineStops.get(0)[1] < betterLineStops.get(1)[1])
                    r.lineId = betterLineStops.get(0)[0];
                else r.lineId = betterLineStops.get(1)[0];
            }
        }
        if (A.equals(notOk)) {
            if (betterTrStops.size() == 1) r.transitId = betterTrStops.get(0)[0];
            else if (betterTrStops.size() > 1) {
                if (betterTrStops.get(0)[1] > betterTrStops.get(1)[1]) r.transitId = betterTrStops.get(0)[0];
                else r.transitId = betterTrStops.get(1)[0];
            }
        }

    }

    /**
     * Row of a station on a line, looked up in the database; a null station id gives -1 without a
     * query.
     */
    private Long stationRow(Long transitId, Long stopId) {
        return transitId != null ? this.db.findStationRow(transitId, stopId) : -1L;
    }

    /**
     * Finds the shape vertex nearest each station; shape points are stored as lng, lat, hence the
     * swap. Returns the index after the boarding vertex and the index before the alighting vertex.
     * Example: nearest vertices 10 and 20 give {11, 19}, and buildPathMetadata then copies
     * vertices 11 to 18.
     */
    private Integer[] nearestStopIndexes(Long t1, Long t2, Long line) {
        Double w1 = 99999.0;
        Integer g1 = -1;
        Double w2 = 99999.0;
        Integer g2 = -1;
        BusLine l1 = this.db.getLine(line);
        for (int k = 0; k < l1.shape.length; ++k) {
            Double[] p = l1.shape[k];
            Double d1 = this.haversine(this.db.getStationCoordinates(t1), new Double[]{p[1], p[0]});
            Double d2 = this.haversine(this.db.getStationCoordinates(t2), new Double[]{p[1], p[0]});
            if (d2 < w2) {
                w2 = d2;
                g2 = k;
            }
            if (d1 < w1) {
                w1 = d1;
                g1 = k;
            }
        }
        return new Integer[]{g1 + 1, g2 - 1};

    }

    /**
     * Lists the line's stations from the boarding station up to and including the alighting
     * station, each with coordinates and a new metadata id from idCounter. If the alighting
     * station never appears, the list runs to the end of the line.
     */
    private ArrayList collectStops(TransitStop b) {
        Long lineId = b.getLongId();
        Integer index = indexOfStop(b.transitId, lineId);
        ArrayList<StdClassFinalNode> result = new ArrayList<StdClassFinalNode>();
        BusLine line = this.db.getLine(lineId);
        for (Integer i = index; i < line.stationIds.length; i++) {
            Long lineStationId = line.stationIds[i];
            StdClassFinalNode th = new StdClassFinalNode();
            Double[] c = this.db.getStationCoordinates(lineStationId);
            th.lat = c[0];
            th.lng = c[1];
            th.metadata = new StdClassMetaData();
            ((StdClassMetaData) th.metadata).id = this.idCounter++;
            result.add(th);
            if (line.stationIds[i].equals(b.lineId)) break;
        }
        return result;
    }

    /**
     * Shared counter for the metadata ids of stop nodes and path entries. It only increments, so
     * ids keep growing across queries.
     */
    private int idCounter = 0;
    /**
     * Thirteen colors handed out in turn to lines that are not metro; the index wraps back to 0
     * after the last one.
     */
    private String[] colorPalette = new String[]{
            "#ea1300",
            "#06009d",
            "#4cce6a",
            "#4DF0E8",
            "#D900FF",
            "#2600FF",
            "#EAFF00",
            "#FFA200",
            "#5C0101",
            "#0A015C",
            "#085C01",
            "#4B8273",
            "#717D01",
    };
    /**
     * Maps metro line id texts to stroke colors; setEndpoints fills it.
     */
    private HashMap<String, String> lineColors = new HashMap<String, String>();
    private Integer colorIndex = 0;
    /**
     * Stores each line's color and palette index, keyed by getIntId, so a line keeps the same
     * color in every section and in later queries.
     */
    private Map<Integer, Object[]> colorAssignments = new HashMap<Integer, Object[]>();

    /**
     * Builds the one-entry drawing path for a leg. It picks a stroke color: the fixed color for a
     * metro line, otherwise the line's earlier color or the next palette color. It then copies the
     * shape vertices strictly between the vertices nearest the boarding and alighting stations.
     * buildSections later adds the first and last stop coordinates at the two ends.
     */
    private StdClassForMetadata[] buildPathMetadata(TransitStop b) {
        // The wrap check runs before a color is taken, so after the thirteenth color the next new
        // line starts again at index 0.
        if (this.colorIndex >= this.colorPalette.length)
            this.colorIndex = 0;
        Long lineId = b.getLongId();
        Integer g[] = nearestStopIndexes(b.transitId, b.lineId, b.getLongId());
        Integer gg1 = g[0];
        Integer gg2 = g[1];

        StdClassForMetadata[] res = new StdClassForMetadata[]{new StdClassForMetadata()};
        res[0].metadata = new StdClassMetaData();
        // Metro lines take their color from lineColors by id text and get no palette index.
        if (b.getLongId() > 1000000000000L) {
            res[0].metadata.strokeColor = this.lineColors.get(b.idText);
        } else if (this.colorAssignments.get(b.getIntId()) != null) {
            res[0].metadata.strokeColor = this.colorAssignments.get(b.getIntId())[0].toString();
            res[0].metadata.colorIndex = (Integer) this.colorAssignments.get(b.getIntId())[1];
        } else {
            res[0].metadata.strokeColor = this.colorPalette[this.colorIndex++];
            res[0].metadata.colorIndex = this.colorIndex - 1;
            this.colorAssignments.put(b.getIntId(), new Object[]{this.colorPalette[this.colorIndex - 1], this.colorIndex - 1});
        }
        res[0].metadata.id = this.idCounter++;
        ArrayList<StdClassFinalNode> path = new ArrayList<StdClassFinalNode>();
        BusLine line = this.db.getLine(lineId);
        for (Integer j = gg1; j < gg2; j++) {
            Double lat = line.shape[j][1];
            Double lng = line.shape[j][0];
            StdClassFinalNode b2 = new StdClassFinalNode();
            b2.lat = lat;
            b2.lng = lng;
            b2.metadata = new ArrayList();
            path.add(b2);
        }
        res[0].path = path;
        return res;
    }

    private ArrayList<Object> results;

    private void buildSections() {
        this.results = new ArrayList<Object>();
        for (TransitSegment r : this.routes) {
            TransitStop[] stops = r.stops;
            ArrayList<Object> sections = new ArrayList<Object>();
            NodeReturn currentResult = null;
            Double[] lastPoint = new Double[]{origin.get("lat"), origin.get("lng")};
            for (TransitStop b : stops) {
                // Stops whose id text is "neighbor" produce no section and do not move lastPoint.
                if (b.idText.equals("neighbor")) {
                    continue;
                }
                // Any exception from snapping is ignored, so the leg keeps its current boarding
                // and alighting ids.
                try {
                    this.snapToStops(b);
                } catch (Exception e) {

                }
                Long tId = b.transitId;
                Station transitNode = this.db.getStation(tId);
                Double d = this.haversine(lastPoint, this.db.getStationCoordinates(tId));
                // Distances here are in km, so only a gap over 100 m gets a walk section. The
                // section stores meters, so 0.25 km becomes 250.
                if (d > 0.1) {
                    currentResult = new NodeReturn();
                    currentResult.section = new StdClassSection();
                    currentResult.section.type = "walk";
                    currentResult.section.distance = d * 1000;
                    StdClassFinalNode walkEnd = new StdClassFinalNode();
                    if (useHashIds) {
                        walkEnd.unique_id = blankToSpace(transitNode.englishName);
                    } else {
                        walkEnd.unique_id = transitNode.name;
                    }
                    walkEnd.lat = transitNode.latitude;
                    walkEnd.lng = transitNode.longitude;
                    currentResult.end = walkEnd;
                    currentResult.end_line = b.idText;
                    currentResult.start = "مبدا"; //origin
                    currentResult.start_line = "مبدا"; //origin
                    sections.add(currentResult);
                }
                Long lineId = b.lineId;
                // The next walk is measured from this leg's alighting station.
                lastPoint = this.db.getStationCoordinates(lineId);
                currentResult = new NodeReturn();
                currentResult.section = new StdClassSection();
                currentResult.section.type = "bus";
                if (b.getLongId() > 1000000000000L) {
                    currentResult.section.type = "metro";
                }
                BusLine line = this.db.getLine(b.getLongId());
                // BRT lines are named by their type and label. Other labels lose a fixed word and
                // have Extended Arabic-Indic digits turned into ASCII digits. A metro name is the
                // label with spaces removed, which the merge loop below compares against "1",
                // "1.1" and "1.2".
                if (line.lineType != null && line.lineType.substring(0, 3).equals("BRT")) {
                    currentResult.line_name = line.lineType + " ـ " + b.label;
                } else {
                    b.label = b.label.replace("خط", "");
                    b.label = b.label.replace("۱", "1").replace("۲", "2").replace("۳", "3")
                            .replace("۴", "4").replace("۵", "5").replace("۶", "6")
                            .replace("۷", "7").replace("۸", "8").replace("۹", "9")
                            .replace("۰", "0");
                    currentResult.line_name = line.lineNumber + " - " + b.label;
                    if (b.getLongId() > 1000000000000L) {
                        currentResult.line_name = b.label.replace(" ", "");
                    }
                }
                Station alightStation = this.db.getStation(lineId);
                StdClassFinalNode endNode = new StdClassFinalNode();
                if (useHashIds) {
                    endNode.unique_id = blankToSpace(alightStation.englishName);
                } else {
                    endNode.unique_id = alightStation.name;
                }
                endNode.lat = alightStation.latitude;
                endNode.lng = alightStation.longitude;
                currentResult.end = endNode;
                StdClassFinalNode startNode = new StdClassFinalNode();
                if (useHashIds) {
                    startNode.unique_id = blankToSpace(transitNode.englishName);
                } else {
                    startNode.unique_id = transitNode.name;
                }

                startNode.lat = transitNode.latitude;
                startNode.lng = transitNode.longitude;
                currentResult.start = startNode;
                StdClassPath2 sectionPath = new StdClassPath2();
                currentResult.path = sectionPath;
                sectionPath.list = new ArrayList<StdClassForMetadata>(Arrays.asList(this.buildPathMetadata(b)));
                StdClassPoint sectionStops = new StdClassPoint();
                currentResult.point = sectionStops;
                sectionStops.list = this.collectStops(b);
                sectionStops.icon = "bs.png";
                // The last collected stop is appended to the path and the first is inserted at
                // index 0, so the drawn line starts and ends at those stations.
                StdClassFinalNode lastStopNode = new StdClassFinalNode();
                lastStopNode.lat = ((StdClassFinalNode) sectionStops.list.get(sectionStops.list.size() - 1)).lat;
                lastStopNode.lng = ((StdClassFinalNode) sectionStops.list.get(sectionStops.list.size() - 1)).lng;
                sectionPath.list.get(0).path.add(lastStopNode);
                StdClassFinalNode firstStopNode = new StdClassFinalNode();
                firstStopNode.lat = ((StdClassFinalNode) sectionStops.list.get(0)).lat;
                firstStopNode.lng = ((StdClassFinalNode) sectionStops.list.get(0)).lng;
                sectionPath.list.get(0).path.add(0, firstStopNode);
                // Stops passed: 5 collected stations give 4.
                currentResult.station_between = sectionStops.list.size() - 1;
                sections.add(currentResult);
            }
            // Only the whole-way walk from pruneRoutes has no stops; it becomes a single walk
            // section from the origin to the destination.
            if (stops.length == 0) {
                Double distance = this.haversine(new Double[]{origin.get("lat"), origin.get("lng")}, new Double[]{destination.get("lat"), destination.get("lng")});
                currentResult = new NodeReturn();
                currentResult.section = new StdClassSection();
                currentResult.section.type = "walk";
                currentResult.section.distance = distance * 1000;
                StdClassFinalNode destinationNode = new StdClassFinalNode();
                destinationNode.unique_id = "مقصد"; //destination
                destinationNode.lat = destination.get("lat");
                destinationNode.lng = destination.get("lng");
                currentResult.end = destinationNode;
                currentResult.end_line = "";
                currentResult.start = "مبدا";//origin
                currentResult.start_line = "مبدا";//origin
                sections.add(currentResult);
                // marks the end of a route's sections
                sections.add("i hate taylor");
                this.results.add(sections);
                continue;
            }
            // Final walk from the last alighting station to the destination, under the same 100 m
            // rule.
            Double finalWalkKm = this.haversine(lastPoint, new Double[]{destination.get("lat"), destination.get("lng")});
            if (finalWalkKm > 0.1) {
                currentResult = new NodeReturn();
                currentResult.section = new StdClassSection();
                currentResult.section.type = "walk";
                currentResult.section.distance = finalWalkKm * 1000;
                // This walk starts at the last leg's alighting station and takes that leg's line
                // id text as start_line.
                Long lastAlightingId = stops[stops.length - 1].lineId;
                Station lastStation = this.db.getStation(lastAlightingId);
                StdClassFinalNode walkStart = new StdClassFinalNode();
                if (useHashIds) {
                    walkStart.unique_id = blankToSpace(lastStation.englishName);
                } else {
                    walkStart.unique_id = lastStation.name;
                }
                walkStart.lat = lastStation.latitude;
                walkStart.lng = lastStation.longitude;
                currentResult.start = walkStart;
                currentResult.start_line = stops[stops.length - 1].idText;
                currentResult.end = "مقصد";
                currentResult.end_line = "مقصد";
                sections.add(currentResult);
            }
            sections.add("i hate taylor");
            // joins consecutive metro sections of line 1 and its branches
            for (int i = 0; i < sections.size(); i++) {
                if (i != sections.size() - 1 && ("i hate taylor".equals(sections.get(i + 1)) == false) && "metro".equals(((NodeReturn) sections.get(i)).section.type)) {
                    if ("1".equals(((NodeReturn) sections.get(i)).line_name) && "1.1".equals(((NodeReturn) sections.get(i + 1)).line_name)
                            || "1".equals(((NodeReturn) sections.get(i)).line_name) && "1.2".equals(((NodeReturn) sections.get(i + 1)).line_name)) {
                        ((NodeReturn) sections.get(i)).station_between = ((NodeReturn) sections.get(i)).station_between + ((NodeReturn) sections.get(i + 1)).station_between;
                        ((NodeReturn) sections.get(i)).end = ((NodeReturn) sections.get(i + 1)).end;
                        ((StdClassPath2) ((NodeReturn) sections.get(i)).path).list.get(0).path.addAll(((StdClassPath2) ((NodeReturn) sections.get(i + 1)).path).list.get(0).path);
                        ((NodeReturn) sections.get(i)).point.list.addAll(((NodeReturn) sections.get(i + 1)).point.list);
                        sections.remove(i + 1);
                    }

                    if ("1.1".equals(((NodeReturn) sections.get(i)).line_name) && "1".equals(((NodeReturn) sections.get(i + 1)).line_name)
                            || "1.2".equals(((NodeReturn) sections.get(i)).line_name) && "1".equals(((NodeReturn) sections.get(i + 1)).line_name)) {
                        ((NodeReturn) sections.get(i)).station_between = ((NodeReturn) sections.get(i)).station_between + ((NodeReturn) sections.get(i + 1)).station_between;
                        ((NodeReturn) sections.get(i)).end = ((NodeReturn) sections.get(i + 1)).end;
                        ((StdClassPath2) ((NodeReturn) sections.get(i)).path).list.get(0).path.addAll(((StdClassPath2) ((NodeReturn) sections.get(i + 1)).path).list.get(0).path);
                        ((NodeReturn) sections.get(i)).point.list.addAll(((NodeReturn) sections.get(i + 1)).point.list);
                        sections.remove(i + 1);
                    }

                    ((NodeReturn) sections.get(i)).line_name = ((NodeReturn) sections.get(i)).line_name.replace("4.1", "فرودگاه");
                    ((NodeReturn) sections.get(i)).line_name = ((NodeReturn) sections.get(i)).line_name.replace("1.1", "1");
                    ((NodeReturn) sections.get(i)).line_name = ((NodeReturn) sections.get(i)).line_name.replace("1.2", "1");
                    ((NodeReturn) sections.get(i)).line_name = ((NodeReturn) sections.get(i)).line_name.replace("4.1", "4");
                }
            }
            this.results.add(sections);
        }
    }

    /**
     * Collects chains of transfer nodes. For every node near the origin and every node near the
     * destination, the database path lists are gathered, each as a TransitTransfer with its node
     * ids and its length as weight. Only chains at most one node longer than the shortest are
     * kept, so lengths 3, 4 and 5 keep 3 and 4. fromId counts every chain before this filter, so
     * it need not equal the chain's position in candidates.
     */
    private void buildCandidates() {
        Integer s1 = 99;
        ArrayList<TransitTransfer> cands = new ArrayList<TransitTransfer>();
        this.candidates = new ArrayList<TransitTransfer>();
        ArrayList<Integer> a = this.db.findNearestTransits(origin.get("lat"), origin.get("lng"));
        ArrayList<Integer> b = this.db.findNearestTransits(destination.get("lat"), destination.get("lng"));
        Integer cc = 0;
        for (int sI : a) {
            for (int sJ : b) {
                ArrayList<ArrayList<Integer>> cIds = this.db.findPaths(sI, sJ);
                if (cIds == null) continue;
                for (ArrayList<Integer> c : cIds) {
                    Integer sc = c.size();
                    if (s1 > sc) s1 = sc;
                    TransitTransfer b1 = new TransitTransfer();
                    b1.fromId = cc;
                    cc += 1;
                    b1.toIds = c;
                    b1.weight = sc;
                    cands.add(b1);
                }
            }
        }
        for (TransitTransfer s : cands)
            if (s.weight <= s1 + 1)
                this.candidates.add(s);

    }

    // Haversine formula to calculate the distance in km
    private Double haversine(Double[] p1, Double[] p2) {
        Double R = 6371.0; // Radius of the earth

        // Points are [lat, lng] in degrees. 0.01° of latitude gives about 6371 × 0.01 × π/180 ≈
        // 1.11 km.
        Double lat1 = p1[0] * this.deg2rad;
        Double lat2 = p2[0] * this.deg2rad;
        Double deltalLat = lat2 - lat1;
        Double deltalLon = (p2[1] - p1[1]) * this.deg2rad;

        Double a = Math.sin(deltalLat / 2) * Math.sin(deltalLat / 2) +
                Math.sin(deltalLon / 2) * Math.sin(deltalLon / 2) * Math.cos(lat1) * Math.cos(lat2);
        Double c = Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        Double d = 2d * R * c; // Distance in km
        return d;
    }

    /**
     * Best-first search over all chains at once. Seed states board the first hop of each chain,
     * and the queue always expands the cheapest state. Each expansion moves a state at least one
     * position further along its chain, so the queue always empties. A state at the chain's end is
     * finished: its last leg alights at the line station nearest the destination, and the walk
     * from there is added. Finished trips are keyed by routeSignature; a repeated signature
     * replaces the value but keeps its first insertion position.
     */
    private ArrayList<TransitSegment> searchRoutes() {
        Map<String, TransitSegment> routes = new LinkedHashMap<>();
        PriorityQueue pq = new PriorityQueue(10, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return compare((TransitRoute) o1, (TransitRoute) o2);
            }

            public int compare(TransitRoute a, TransitRoute b) {
                return Double.compare(a.distance, b.distance);
            }

        });
        for (int i = 0; i < this.candidates.size(); i++) {
            ArrayList<TransitRoute> startRoutes = this.expandFrom(i, 0);
            for (TransitRoute r : startRoutes) {
                // routeType carries the chain index through all descendants and becomes the trip's
                // transitId. distance mirrors cost because the queue orders by distance.
                r.routeType = i;
                r.distance = r.cost;
                pq.add(r);
            }
        }
        while (!pq.isEmpty()) {
            TransitRoute state = (TransitRoute) pq.remove();
            // transferCount is read as the chain index and lineCount as the state's position in
            // that chain's node list. A state at the last node is complete.
            if (state.lineCount + 1 >= this.candidates.get(state.transferCount).toIds.size()) {
                System.out.println(String.format("%d indexTr+1: %d   COUNT: %.12f", state.transferCount, state.lineCount + 1, state.cost));
                Long stopId = state.stops.get(state.stops.size() - 1).getLongId();
                // The last leg alights at its line's station nearest the destination.
                stopId = this.nearestStop(stopId, destination);
                TransitStop[] finalStops = state.stops.toArray(new TransitStop[0]);
                finalStops[state.stops.size() - 1].lineId = stopId;
                TransitSegment r = new TransitSegment();
                r.transitId = state.routeType;
                r.stops = finalStops;
                StdClassWalk walk = new StdClassWalk();
                walk.lat = destination.get("lat");
                walk.lng = destination.get("lng");
                // Total minutes are the accumulated cost plus the walk from the final stop to the
                // destination; walkCost adds no boarding or riding time.
                r.distance = state.cost + this.walkCost(walk, stopId);
                String signature = routeSignature(finalStops);
                routes.put(signature, r);
            } else {
                ArrayList<TransitRoute> nextRoutes = this.expandState(state.transferCount, state.lineCount, state);
                for (TransitRoute r : nextRoutes) {
                    r.routeType = state.routeType;
                    r.distance = r.cost;
                    pq.add(r);
                }
            }

        }
        return new ArrayList<>(routes.values());

    }


    /**
     * Identity of a trip: each stop's boarding id, alighting id, line id text, type and label,
     * joined with * and |.
     */
    private String routeSignature(TransitStop[] s) {
        String str = "";
        for (TransitStop t : s) str += "*" + t.transitId + "|" + t.lineId + "|" + t.idText + "|" + t.type + "|" + t.label;
        return str;
    }

    /**
     * Starts states at position indexTr of a chain with no parent, so boarding is measured from
     * the origin.
     */
    private ArrayList<TransitRoute> expandFrom(Integer candidateId, Integer indexTr) {
        return this.expandState(candidateId, indexTr, null);
    }

    /**
     * Builds the next states for the hop from chain node indexTr to node indexTr+1. nextSteps
     * gives the lines serving that hop, plus one "neighbor" entry per id from findNeighbors.
     * Without a parent, or at position 0, each line is boarded at its station nearest the origin.
     * With a parent, a line hop transfers from the parent's last line at a station pair chosen by
     * bestSplit. A neighbor hop either finishes the trip or moves on to a line of the following
     * hop. Chains of fewer than two nodes give no states.
     */
    private ArrayList<TransitRoute> expandState(Integer candidateId, Integer indexTr, TransitRoute stateRef) {
        ArrayList<TransitRoute> res = new ArrayList<TransitRoute>();
        TransitTransfer c = this.candidates.get(candidateId);
        if (c.toIds.size() < 2)
            return res;
        Integer sTtId = c.toIds.get(indexTr);
        ArrayList<Object> nextSteps = this.nextSteps(sTtId, c.toIds.get(indexTr + 1));
        if (indexTr == 0 || stateRef == null) {
            for (Object a : nextSteps) {
                if (a.equals("neighbor")) {
                    // A neighbor hop with a later node left restarts from the next node, boarding
                    // near the origin again; with no later node, the entry yields nothing.
                    if (indexTr + 2 < c.toIds.size()) {
                        ArrayList<TransitRoute> candidates = this.expandFrom(candidateId, indexTr + 1);
                        res.addAll(candidates);
                    }
                    continue;
                }
                Long lineId = Long.parseLong(a.toString());
                BusLine line = this.db.getLine(lineId);
                if (useHashIds) {
                    if (!line.lineType.equals("metro"))
                        line.title = line.englishTitle;
                }
                // stopId is the line's station nearest the origin. The new stop has no alighting
                // station yet; a later hop or the end of the search assigns it.
                Long stopId = this.nearestStop(lineId, origin);
                TransitStop stop = new TransitStop(stopId, null, a.toString(), line.title);
                StdClassWalk walk = new StdClassWalk();
                walk.lat = origin.get("lat");
                walk.lng = origin.get("lng");
                // Cost: the walk from the origin to the boarding station, boarding time, and the
                // ride to the line's first station at the next node.
                Double cost = segmentCost(walk, stopId, c.toIds.get(indexTr + 1), lineId);
                TransitRoute cItem = new TransitRoute(lineId, stopId, sTtId, c.toIds.get(indexTr + 1), candidateId, indexTr + 1, cost, new ArrayList<>(Collections.singletonList(stop)));
                res.add(cItem);
            }
        } else {
            for (Object lId : nextSteps) {
                if (lId.equals("neighbor")) {
                    if (stateRef.lineCount + 2 >= this.candidates.get(stateRef.transferCount).toIds.size()) {
                        // last transfer reached: walk from the nearest stop to the destination
                        TransitRoute advanced = (TransitRoute) deepCopy(stateRef);
                        Long lastStopId = this.nearestStop(stateRef.stops.get(stateRef.stops.size() - 1).getLongId(), destination);
                        advanced.stops.get(stateRef.stops.size() - 1).lineId = lastStopId;
                        advanced.lineCount = advanced.lineCount + 1;
                        // Clearing res drops the states added earlier in this loop, so this
                        // finished copy replaces them. deepCopy leaves the parent's stops as they
                        // were.
                        res.clear();
                        res.add(advanced);
                        continue;
                    }
                    ArrayList<TransitRoute> candidates = this.expandState(candidateId, indexTr + 1, null);
                    for (TransitRoute cItem : candidates) {
                        // Transfer pair: the two closest stations, by straight-line distance,
                        // between the lists the database returns for the parent's line and for the
                        // new line.
                        Long[] a = this.bestStopPair(stateRef.id, cItem.id, stateRef.endIndex, cItem.startIndex);
                        Long stopId1 = a[0];
                        Long stopId2 = a[1];
                        BusLine line = this.db.getLine(cItem.id);
                        if (useHashIds) {
                            if (!line.lineType.equals("metro"))
                                line.title = line.englishTitle;
                        }
                        TransitStop stop = new TransitStop(stopId2, null, cItem.id.toString(), line.title);
                        // The stops are deep-copied so each new state has its own list. The
                        // parent's last leg now alights at stopId1, and the new leg boards at
                        // stopId2.
                        ArrayList<TransitStop> p = (ArrayList<TransitStop>) deepCopy(stateRef.stops);
                        p.get(p.size() - 1).lineId = stopId1;
                        p.add(stop);
                        Double baseCost = stateRef.cost;
                        StdClassWalk walkStart = new StdClassWalk();
                        Double[] stationCoordinates = this.db.getStationCoordinates(stopId1);
                        walkStart.lat = stationCoordinates[0];
                        walkStart.lng = stationCoordinates[1];
                        // Replaces cItem's origin-based cost with the parent cost plus the walk
                        // between the transfer stations, boarding, and the ride toward node
                        // indexTr+2, since this state skipped the neighbor hop.
                        cItem.cost = baseCost + this.segmentCost(walkStart, stopId2, c.toIds.get(indexTr + 2), cItem.id);
                        cItem.ttccId = stopId2;
                        cItem.stops = p;
                        res.add(cItem);
                    }
                    continue;
                }
                Long lineId = Long.parseLong(lId.toString());
                Long stopId = stateRef.stops.get(stateRef.stops.size() - 1).getLongId();
                // Line-to-line transfer at node sTtId; stopId here holds the parent's line id.
                // candidateSlices lists stations of both lines around the node, and bestSplit
                // picks where to get off and where to get on.
                Long[][][] stopIds = this.candidateSlices(stopId, lineId, sTtId);
                Long[] stopIds_ = this.bestSplit(stopIds[0], stopIds[1]);
                Long stopId1 = stopIds_[0];
                Long stopId2 = stopIds_[1];
                BusLine line = this.db.getLine(lineId);
                if (useHashIds) {
                    if (!line.lineType.equals("metro"))
                        line.title = line.englishTitle;
                }
                Double baseCost = stateRef.cost;
                StdClassWalk walkStart = new StdClassWalk();
                if (stopId1 != null) {
                    Double[] stationCoordinates = this.db.getStationCoordinates(stopId1);
                    walkStart.lat = stationCoordinates[0];
                    walkStart.lng = stationCoordinates[1];
                }
                Double cost = baseCost + this.segmentCost(walkStart, stopId2, c.toIds.get(indexTr + 1), lineId);
                TransitRoute cItem = new TransitRoute(lineId, stopId2, sTtId, c.toIds.get(indexTr + 1), candidateId, indexTr + 1, cost, stateRef.stops);

                // The parent's last leg alights at stopId1, and the appended leg boards at stopId2
                // on lineId.
                cItem.stops.get(cItem.stops.size() - 1).lineId = stopId1;
                cItem.stops.add(new TransitStop(stopId2, null, lineId.toString(), line.title));
                res.add(cItem);
            }
        }
        return res;
    }

    /**
     * Walking minutes only: with no node and no line, segmentCost adds no row, boarding or ride
     * time.
     */
    private Double walkCost(StdClassWalk walk, Long stopId) {
        return segmentCost(walk, stopId, null, null);
    }

    /**
     * Estimated minutes for walking from point s1 to station stopId and, when a line is given, for
     * boarding it and riding to its first station at node sTt. A ride adds boardingMinutes,
     * minutesPerRow for each station row passed, and the distance along the shape at the line's
     * speed. Example on a bus: 10 rows, a 0.35 km walk and a 5 km ride give 5 + 7 + 6 + 8.57 ≈
     * 26.6 minutes. A null s1 or a null latitude measures the walk from (0, 0).
     */
    private Double segmentCost(StdClassWalk s1, Long stopId, Integer sTt, Long lid2) {

        Double baseTime = 0.;
        BusLine line = this.db.getLine(lid2);
        Long fId = null;
        if (sTt != null) {
            fId = this.db.findFirstStation(sTt, lid2);
        }
        Double speed = busSpeed;
        if (lid2 != null && lid2 > 1000000000000L) {
            speed = metroSpeed;
        } else if (lid2 != null && line.lineType != null && line.lineType.substring(0, 3).equals("BRT")) {
            speed = brtSpeed;
        }
        if (fId != null) {
            Long a1 = this.stationRowOnLine(stopId, lid2);
            Long a2 = this.stationRowOnLine(fId, lid2);
            // Rows between the boarding station and the first station at the next node, each
            // costing minutesPerRow.
            baseTime += (a2 - a1) * this.minutesPerRow;
        }
        if (lid2 != null) {
            baseTime += this.boardingMinutes;
        }

        Double[] a = this.db.getStationCoordinates(stopId);
        Double[] endPoint = new Double[]{0., 0.};
        if (s1 != null && s1.lat != null)
            endPoint = new Double[]{s1.lat, s1.lng};
        Double walkTime = this.haversine(a, endPoint) / this.walkSpeedKmh * 60.;
        baseTime += walkTime;
        Double busTime = 0.;
        if (lid2 != null) {
            busTime = this.distanceAlongLine(lid2, stopId, fId) / speed * 60.;
            baseTime += busTime;
        }
        return baseTime;


    }

    /**
     * Kilometres along the line's shape between the vertices nearest the two stations, summed over
     * consecutive vertex gaps. The indices are swapped when needed, so either station order gives
     * the same sum. If both stations snap to the same vertex, the result is 0.
     */
    private Double distanceAlongLine(Long line, Long stopId, Long fId) {
        Double w1 = 99999.0;
        Integer g1 = -1;
        Double w2 = 99999.0;
        Integer g2 = -1;
        Double[] a = this.db.getStationCoordinates(stopId);
        Double[] b = this.db.getStationCoordinates(fId);
        BusLine line_ = this.db.getLine(line);
        for (int k = 0; k < line_.shape.length; k++) {
            Double[] p = line_.shape[k];
            Double d1 = this.haversine(a, new Double[]{p[1], p[0]});
            Double d2 = this.haversine(b, new Double[]{p[1], p[0]});
            if (d2 < w2) {
                w2 = d2;
                g2 = k;
            }
            if (d1 < w1) {
                w1 = d1;
                g1 = k;
            }
        }
        Double sum = 0.;
        if (g2 >= g1) {
            Integer s = g1;
            g1 = g2;
            g2 = s;
        }
        for (int i = g2; i < g1; i++) {
            sum += this.haversine(new Double[]{line_.shape[i][1], line_.shape[i][0]}, new Double[]{line_.shape[i + 1][1], line_.shape[i + 1][0]});
        }
        return sum;
    }

    /**
     * Row of station t1 on line t2, or -1 when either id or the lookup result is null.
     */
    private Long stationRowOnLine(Long t1, Long t2) {
        if (t1 != null && t2 != null) {
            Long a = this.db.findStationRow(t1, t2);
            if (a != null) return a;
        }
        return -1L;
    }

    /**
     * Chooses where to leave the first line and board the second; each entry is [station id, row].
     * c1[i] adds the distance to the previous entry times their row gap, so later entries in the
     * first list cost more. c2[i] sums the distances from entry i to the end of the second list,
     * so earlier entries cost more. Each pair costs its straight-line walk plus alpha × (c1 + c2),
     * and the lowest wins. Example: a 0.2 km walk with c1 = 1.0 and c2 = 0.4 gives 0.2 + 0.25 ×
     * 1.4 = 0.55.
     */
    private Long[] bestSplit(Long[][] id1, Long[][] id2) {
        double[] c1 = new double[id1.length];
        c1[0] = 0;
        for (int i = 1; i < id1.length; i++) {
            Long f0 = id1[i][1] - id1[i - 1][1];
            Double h = this.haversine(this.db.getStationCoordinates(id1[i][0]), this.db.getStationCoordinates(id1[i - 1][0]));
            c1[i] = c1[i - 1] + h * f0;
        }
        double[] c2 = new double[id2.length];
        c2[id2.length - 1] = 0;
        for (int i = id2.length - 2; i >= 0; i--) {
            Double[] a = this.db.getStationCoordinates(id2[i][0]);
            c2[i] = c2[i + 1] + this.haversine(a, this.db.getStationCoordinates(id2[i + 1][0]));
        }
        Double minCost = 99999.;
        Integer cIdx1 = -1;
        Integer cIdx2 = -1;
        Integer V = 0;
        for (double s2 : c2) {
            Integer U = 0;
            for (double s1 : c1) {
                Double cost = this.haversine(this.db.getStationCoordinates(id2[V][0]), this.db.getStationCoordinates(id1[U][0])) + this.alpha * (s1 + s2);
                if (cost < minCost) {
                    cIdx1 = U;
                    cIdx2 = V;
                    minCost = cost;
                }
                U += 1;
            }
            V += 1;
        }
        return new Long[]{id1[cIdx1][0], id2[cIdx2][0]};
    }


    /**
     * Closest pair, by straight-line distance, between the stations the database lists for line a
     * at index a1 and for line b at index b1. Returns {-1, -1} if either list is empty.
     */
    private Long[] bestStopPair(Long a, Long b, Integer a1, Integer b1) {
        ArrayList<Long> ids1 = this.db.getStationIdsOnLine(a1, a);
        ArrayList<Long> ids2 = this.db.getStationIdsOnLine(b1, b);
        Double minDistance = 9999999d;
        Long[] p = new Long[]{-1L, -1L};
        for (Long i1 : ids1) {
            Double[] a2 = this.db.getStationCoordinates(i1);
            for (Long i2 : ids2) {
                Double d = this.haversine(a2, this.db.getStationCoordinates(i2));
                if (d < minDistance) {
                    p = new Long[]{i1, i2};
                    minDistance = d;
                }
            }
        }
        return p;
    }

    /**
     * Splits the database rows for node s into stations on line a1 and stations on line b1, each
     * entry as [station id, row]. The code pairs stationIds index i with row i + 1, so subtracting
     * 1 turns the extreme rows into array indices. Each list then gains the line's station after
     * its highest row and the station before its lowest row. Example: rows 4 and 5 become rows 3,
     * 4, 5 and 6.
     */
    private Long[][][] candidateSlices(Long a1, Long b1, Integer s) {
        Long a2 = 9999L;
        Long b2 = -1L;
        Long a3 = 9999L;
        Long b3 = -1L;
        ArrayList<Long[]> t1 = new ArrayList<>();
        ArrayList<Long[]> t2 = new ArrayList<>();
        final ArrayList<StationRow> lines = this.db.getStationLines(s, a1, b1);
        for (StationRow line : lines) {
            if (line.ttccLineId.equals(a1)) {
                t1.add(new Long[]{line.stationId, line.stationRow});
                if (line.stationRow > b2) b2 = line.stationRow;
                if (line.stationRow < a2) a2 = line.stationRow;
            } else if (line.ttccLineId.equals(b1)) {
                t2.add(new Long[]{line.stationId, line.stationRow});
                if (line.stationRow > b3) b3 = line.stationRow;
                if (line.stationRow < a3) a3 = line.stationRow;
            }
        }
        a2 = a2 - 1;
        b2 = b2 - 1;
        a3 = a3 - 1;
        b3 = b3 - 1;
        BusLine l1 = this.db.getLine(a1);
        BusLine l2 = this.db.getLine(b1);

        if (b2 >= 0 && b2 + 1 < l1.stationIds.length)
            t1.add(new Long[]{l1.stationIds[b2.intValue() + 1], b2 + 2});
        if (b3 >= 0 && b3 + 1 < l2.stationIds.length)
            t2.add(new Long[]{l2.stationIds[b3.intValue() + 1], b3 + 2});
        if (a3 > 0) {
            if (l2.stationIds.length > a3) t2.add(0, new Long[]{l2.stationIds[a3.intValue() - 1], a3});
            else t2.add(0, new Long[]{null, a3});
        }
        if (a2 > 0) {
            if (l1.stationIds.length > a2) t1.add(0, new Long[]{l1.stationIds[a2.intValue() - 1], a2});
            else t1.add(0, new Long[]{null, a2});
        }
        return new Long[][][]{t1.toArray(new Long[0][]), t2.toArray(new Long[0][])};
    }

    /**
     * True when the line's node list reaches transit1 before transit2. False when transit2 comes
     * first, when neither appears, or when the line record is missing.
     */
    private boolean lineHasStopBetween(Long line_id, Integer transit1, Integer transit2) {
        BusLine line = this.db.getLine(line_id);
        if (line == null) {
            return false;
        }
        for (Integer s : line.transitIds) {
            if (s.equals(transit1)) return true;
            if (s.equals(transit2)) return false;

        }
        return false;
    }

    /**
     * Options for the hop from node sTt0 to node sTt1: each common line that reaches sTt0 first,
     * as its Long id, then one "neighbor" string per id from findNeighbors. A common line record
     * missing its number, cost, shape or station list ends the scan early, returning only the
     * lines gathered so far and no neighbor entries.
     */
    private ArrayList<Object> nextSteps(Integer sTt0, Integer sTt1) {
        ArrayList<Object> p = new ArrayList<Object>();
        for (Long line_id : this.db.findCommonLines(sTt0, sTt1)) {
            BusLine line = this.db.getLine(line_id);
            if (line != null && (line.lineNumber == null || line.cost == null || line.shape == null || line.stationIds == null)) {
                return p;
            }
            if (this.lineHasStopBetween(line_id, sTt0, sTt1)) {
                p.add(line_id);
            }
        }
        ArrayList<Long> neighbors = this.db.findNeighbors(sTt0, sTt1);
        for (Long line_id : neighbors) {
            line_id.longValue();
            Object a = "neighbor";
            p.add(a);
        }
        return p;
    }

    /**
     * Line station closest to the given lat/lng point. Stations with a zero latitude or longitude
     * are skipped, and -1 is returned when none qualifies.
     */
    private Long nearestStop(Long line_id, Map<String, Double> src) {
        Double minDist = 999999.0;
        Long cId = -1L;
        BusLine line = this.db.getLine(line_id);
        for (Long s : line.stationIds) {
            Double[] a = this.db.getStationCoordinates(s);
            if (a[0].equals(0.0) || a[1].equals(0.0)) continue;
            Double d = this.haversine(a, new Double[]{src.get("lat"), src.get("lng")});
            if (d < minDist) {
                minDist = d;
                cId = s;
            }
        }
        return cId;
    }

    /**
     * Order-preserving union without duplicates: [3, 5] and [5, 7] give [3, 5, 7].
     */
    private Integer[] unionIds(Integer[] a, Integer[] b) {
        Set<Integer> result = new LinkedHashSet<>(Arrays.asList(a));
        result.addAll(Arrays.asList(b));
        return result.toArray(new Integer[0]);
    }

    /**
     * Copies an object graph through a Java serialization round trip, so every reachable object
     * must be Serializable. On an I/O or class-lookup failure it prints the stack trace and
     * returns null.
     */
    public static Object deepCopy(Object object) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
            objectOutputStream.writeObject(object);
            objectOutputStream.flush();
            objectOutputStream.close();
            ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
            return new ObjectInputStream(inputStream).readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }
}
