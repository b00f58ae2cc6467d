/*
 * Answers transit routing lookups with SQL against an embedded H2 database stored under the app's
 * data directory. Each query method gets the shared connection through getConnection, binds its
 * parameters and maps rows into lists, arrays or the bus model classes. Lines fetched by getLine
 * are kept in a bounded cache keyed by line id, so repeat lookups skip the database. Exceptions
 * raised while querying are printed and swallowed, so callers get a default value (null, -1, zeros
 * or an empty list) instead of an exception. The parse helpers at the end split the
 * comma-separated columns.
 */
package org.zenvevex.neshan.routing.offline.bus;

import android.content.Context;

import com.fasterxml.jackson.databind.util.LRUMap;
import com.google.common.base.Strings;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

public class TransitDatabase {
    private Context context;
    private Connection connection = null;

    /**
     * Holds at most 1000 entries; getLine is the only method here that reads or fills it.
     */
    private LRUMap<Long, BusLine> lineCache = new LRUMap<>(0, 1000);
    private LRUMap<Integer, Map<Integer, Integer>> transferCache = new LRUMap<>(0, 1000);

    public TransitDatabase(Context context) {
        this.context = context;
    }

    /**
     * Opens the H2 connection at <dataDir>/plugins/routing on first use and reuses it until it is
     * closed. If opening fails, the error is only printed and the old value, possibly null, is
     * returned. A caller's prepareStatement then throws inside its own try, and the caller falls
     * back to its default result.
     */
    public Connection getConnection() {
        try {
            if (connection == null || connection.isClosed()) {
                String pluginsfolder = context.getApplicationInfo().dataDir + "/plugins/routing";
                connection = DriverManager.getConnection(
                        "jdbc:h2:" + pluginsfolder, "routing_user", "DB_PASSWORD_PLACEHOLDER");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return connection;
    }

    /**
     * Looks up one station by id and returns null when the id is null, no row matches or the query
     * fails. Column 1 (Id) is selected but not copied, so the returned Station carries no id.
     */
    public Station getStation(Long stationId) {
        Station result = null;
        if (stationId != null) {
            try (PreparedStatement st = getConnection().prepareStatement(
                        "  SELECT Id, Lat, Lng, Name, English_Name, Transit, Address, Direction " +
                                " FROM  Station  WHERE Id = ? ")) {
                st.setLong(1, stationId);

                ResultSet rs = st.executeQuery();
                if (rs.next()) {
                    result = new Station();
                    result.latitude = rs.getDouble(2);
                    result.longitude = rs.getDouble(3);
                    result.name = rs.getString(4);
                    result.englishName = rs.getString(5);
                    // getInt yields 0 for a SQL NULL, so transit is never null for a found row;
                    // the getDouble reads above likewise give 0.0.
                    result.transit = rs.getInt(6);
                    result.address = rs.getString(7);
                    result.direction = rs.getString(8);
                }
                st.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns {Lat, Lng} for a station. It defaults to {0.0, 0.0} when the id is null, the station
     * is missing or the query fails, so callers cannot tell a missing station from a real zero
     * point.
     */
    public Double[] getStationCoordinates(Long stationId) {
        Double[] result = new Double[]{0.0, 0.0};
        if (stationId != null) {
            try (PreparedStatement st = getConnection().prepareStatement(
                        "  SELECT Lat, Lng " +
                                " FROM  Station  WHERE Id = ? ")) {
                st.setLong(1, stationId);

                ResultSet rs = st.executeQuery();
                if (rs.next()) {
                    result = new Double[]{rs.getDouble(1), rs.getDouble(2)};
                }
                st.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Picks one station of the given transit that lies on the line, matching lineId against
     * Linettccid and keeping only rows whose StationRow is zero or more. With no ORDER BY, the
     * database decides which match comes first. Returns -1 when nothing matches or the query
     * fails, including a null transitId, which fails while unboxing in setInt.
     */
    public Long findFirstStation(Integer transitId, Long lineId) {
        Long result = -1L;
        try (PreparedStatement st = getConnection().prepareStatement(
                    "  SELECT TOP 1 ts.Station " +
                            " FROM StationLine sl " +
                            "      INNER JOIN TransitStation ts ON sl.StationId = ts.Station " +
                            " WHERE ts.TransitId = ? " +
                            "       AND sl.Linettccid = ? " +
                            "      AND sl.StationRow >= 0 ")) {
            st.setInt(1, transitId);
            st.setLong(2, lineId);

            ResultSet rs = st.executeQuery();
            if (rs.next())
                result = rs.getLong(1);
            st.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Position of a station on the line with the given Linettccid, or null when the pair is absent
     * or the query fails; if several rows match, only the first is read.
     */
    public Long findStationRow(long stationId, long ttccId) {
        Long result = null;
        try (PreparedStatement st = getConnection().prepareStatement(
                    "    SELECT StationRow " +
                            " FROM StationLine " +
                            " WHERE StationId = ? " +
                            "       AND Linettccid = ? ")) {
            st.setLong(1, stationId);
            st.setLong(2, ttccId);

            ResultSet rs = st.executeQuery();
            if (rs.next())
                result = rs.getLong(1);
            st.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Collects the StationRow values of both stations on one line in database order, so the list
     * need not follow from/to order. A missing station shortens it: if only one station is found,
     * there is one element. Equal ids give only that station's rows.
     */
    public ArrayList<Long> findStationRows(long fromStationId, long toStationId, long lineId) {
        ArrayList<Long> result = new ArrayList<>();

        try (PreparedStatement st = getConnection().prepareStatement(
                    "    SELECT StationRow " +
                            " FROM StationLine " +
                            " WHERE StationId IN (?, ?) " +
                            "       AND Linettccid = ? ")) {
            st.setLong(1, fromStationId);
            st.setLong(2, toStationId);
            st.setLong(3, lineId);

            ResultSet rs = st.executeQuery();
            while (rs.next())
                result.add(rs.getLong(1));
            st.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Serves a line from lineCache when present. On a miss it reads the Lines row, splits
     * StationCSV and TransitCSV into id arrays and ShapeCSV into coordinate pairs, then caches the
     * result. A null id, a missing row or any query or parse error returns null and leaves the
     * cache unchanged, so the next call tries the database again.
     */
    public BusLine getLine(Long lineId) {
        if (lineId != null) {
            BusLine line = lineCache.get(lineId);
            if (line != null)
                return line;

            try (PreparedStatement st = getConnection().prepareStatement(
                        "  SELECT Id, LineNumber, PathType, Cost, LineType, Lenth, Title, English_Title, TTCCId, StationCSV, TransitCSV, ShapeCSV " +
                                " FROM Lines l" +
                                " WHERE Id = ? ")) {
                st.setLong(1, lineId);

                ResultSet rs = st.executeQuery();
                if (rs.next()) {
                    BusLine loaded = new BusLine();
                    loaded.id = rs.getLong(1);
                    loaded.lineNumber = rs.getString(2);
                    loaded.pathType = rs.getString(3);
                    // getDouble gives 0.0 rather than null for a NULL Cost.
                    loaded.cost = rs.getDouble(4);
                    loaded.lineType = rs.getString(5);
                    // The Lenth column feeds length; a NULL becomes 0.
                    loaded.length = rs.getInt(6);
                    loaded.title = rs.getString(7);
                    loaded.englishTitle = rs.getString(8);
                    loaded.ttccId = rs.getString(9);

                    String stations = rs.getString(10);
                    String transits = rs.getString(11);
                    String shape = rs.getString(12);
                    loaded.stationIds = parseLongArray(stations);
                    loaded.transitIds = parseIntArray(transits);
                    loaded.shape = parseCoordinates(shape);

                    // Only a fully parsed line is returned and cached
                    line = loaded;
                    lineCache.put(lineId, line);
                }
                st.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return line;
        }
        return null;
    }

    /**
     * Ids of the stations that belong to the transit and appear on the line, in database order;
     * empty on no match or on failure.
     */
    public ArrayList<Long> getStationIdsOnLine(Integer transitId, Long lineId) {
        ArrayList<Long> result = new ArrayList<>();
        try (PreparedStatement st = getConnection().prepareStatement(
                    "    SELECT sl.StationId " +
                            " FROM StationLine sl " +
                            "      INNER JOIN TransitStation ts on ts.Station = sl.StationId " +
                            "  WHERE ts.TransitId = ? " +
                            "       AND sl.Linettccid = ? ")) {
            st.setInt(1, transitId);
            st.setLong(2, lineId);

            ResultSet rs = st.executeQuery();
            while (rs.next())
                result.add(rs.getLong(1));
            st.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The query filters on Neighbor = target, so each returned value equals target. The list is
     * non-empty only when TransitNeighbor links source to target, with one element per matching
     * row.
     */
    public ArrayList<Long> findNeighbors(Integer source, Integer target) {
        ArrayList<Long> result = new ArrayList<>();

        try (PreparedStatement st = getConnection().prepareStatement(
                    "   SELECT Neighbor " +
                            " FROM TransitNeighbor " +
                            "  WHERE TransitId = ? " +
                            "       AND Neighbor = ? ")) {
            st.setLong(1, source);
            st.setInt(2, target);

            ResultSet rs = st.executeQuery();
            while (rs.next())
                result.add(rs.getLong(1));
            st.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * INTERSECT keeps only the MapValue entries listed for both transits and drops duplicates,
     * giving the line ids the two share.
     */
    public ArrayList<Long> findCommonLines(Integer from, Integer to) {
        ArrayList<Long> result = new ArrayList<>();
        try (PreparedStatement st = getConnection().prepareStatement(
                    "   SELECT MapValue AS Linettccid " +
                            " FROM TransitLine " +
                            " WHERE TransitId = ? " +
                            " INTERSECT " +
                            " SELECT MapValue " +
                            " FROM TransitLine " +
                            " WHERE TransitId = ? ")) {
            st.setInt(1, from);
            st.setInt(2, to);

            ResultSet rs = st.executeQuery();
            while (rs.next())
                result.add(rs.getLong(1));
            st.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * For one transit, lists which of its stations lie on either of two lines and at what row, one
     * StationRow per station-and-line match. Equal line ids make the IN match just that one line.
     */
    public ArrayList<StationRow> getStationLines(Integer transitId, Long fromLineId, Long toLineId) {
        ArrayList<StationRow> result = new ArrayList<>();

        try (PreparedStatement st = getConnection().prepareStatement(
                    "   SELECT sl.StationId, sl.Linettccid, sl.StationRow " +
                            " FROM StationLine sl " +
                            "      INNER JOIN TransitStation ts on ts.Station = sl.StationId " +
                            "  WHERE ts.TransitId = ? " +
                            "       AND sl.Linettccid IN (?, ?) ")) {
            st.setInt(1, transitId);
            st.setLong(2, fromLineId);
            st.setLong(3, toLineId);

            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                StationRow row = new StationRow();
                row.stationId = rs.getLong(1);
                row.ttccLineId = rs.getLong(2);
                row.stationRow = rs.getLong(3);
                result.add(row);
            }
            st.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns up to four Transit ids, ordered by the distance from the point to each geom. The
     * point is written into the SQL text as WKT with longitude first, since POINT takes x then y.
     * Locale.ENGLISH keeps a dot as the decimal separator. Example: latitude 35.7 and longitude
     * 51.4 give POINT(51.400000 35.700000) with SRID 4326.
     */
    public ArrayList<Integer> findNearestTransits(Double latitude, Double longitude) {
        ArrayList<Integer> result = new ArrayList<>();

        try (PreparedStatement st = getConnection().prepareStatement(
                    String.format(Locale.ENGLISH,
                            "  SELECT TOP 4 Id " +
                                    " FROM Transit " +
                                    " ORDER BY ST_DISTANCE(st_geomfromtext('POINT(%f %f)' , 4326), geom) ",
                            longitude, latitude))) {

            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                result.add(rs.getInt(1));
            }
            st.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Candidate transit sequences from source to destination. Equal ids give one path holding just
     * source. Otherwise each AStar row's ANS is parsed as the intermediate ids and wrapped with
     * the endpoints. Example: source 1, destination 7 and ANS "5,9" give [1, 5, 9, 7], while an
     * empty ANS gives [1, 7]. source must not be null, because equals runs before the try.
     */
    public ArrayList<ArrayList<Integer>> findPaths(Integer source, Integer destination) {
        ArrayList<ArrayList<Integer>> paths = new ArrayList<>();
        if (source.equals(destination)) {
            ArrayList<Integer> list = new ArrayList<>();
            list.add(source);
            paths.add(list);
        } else {
            try (PreparedStatement st = getConnection().prepareStatement(
                        " SELECT ANS " +
                                " FROM AStar " +
                                " WHERE t1 = ? AND t2 = ?")) {
                st.setInt(1, source);
                st.setInt(2, destination);

                ResultSet rs = st.executeQuery();
                while (rs.next()) {
                    ArrayList<Integer> array = new ArrayList<>(Arrays.asList(parseIntArray(rs.getString(1))));
                    array.add(0, source);
                    array.add(destination);
                    paths.add(array);
                }
                st.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return paths;
    }

    /**
     * Splits a comma-separated list into Longs, so "12,40" gives [12, 40]. Null or empty input
     * gives an empty array. Spaces or any non-numeric part throw NumberFormatException to the
     * caller.
     */
    public Long[] parseLongArray(String value) {
        Long[] result = new Long[0];
        if (!Strings.isNullOrEmpty(value)) {
            String[] str = value.split(",");
            result = new Long[str.length];
            int i = 0;
            for (String s : str) {
                result[i++] = Long.parseLong(s);
            }
        }
        return result;
    }

    /**
     * Same rules as parseLongArray but yields Integers; values beyond int range also throw.
     */
    public Integer[] parseIntArray(String value) {
        Integer[] result = new Integer[0];
        if (!Strings.isNullOrEmpty(value)) {
            String[] str = value.split(",");
            result = new Integer[str.length];
            int i = 0;
            for (String s : str) {
                result[i++] = Integer.parseInt(s);
            }
        }
        return result;
    }

    /**
     * Reads a flat comma-separated list as pairs, so "51.4,35.7,51.5,35.8" gives [[51.4, 35.7],
     * [51.5, 35.8]]. Null or empty input gives an empty array. The count must be even: with an odd
     * count, the second read runs past the array end and throws.
     */
    public Double[][] parseCoordinates(String value) {
        ArrayList<Double[]> result = new ArrayList<>();
        if (!Strings.isNullOrEmpty(value)) {
            String[] str = value.split(",");
            int i = 0;
            // Consecutive values form one coordinate pair
            while (i < str.length) {
                result.add(new Double[]{Double.parseDouble(str[i++]),
                        Double.parseDouble(str[i++])});
            }
        }
        return result.toArray(new Double[0][0]);
    }
}
