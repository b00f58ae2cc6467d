/*
 * State of the replacement servers: an in-memory H2 1.4.196 database made at start from the same
 * schema.sql and seed.sql as the app's bundled database (so layer, point, road and traffic ids
 * agree), plus the servers' own tables: players and their tokens, the pack journal, votes, point
 * and road errors, events, speed reports, commands, traffic cameras, where-is codes, follows and locations, and the
 * reports that are only kept.
 */
package org.zenvevex.neshan.stub.server;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.tools.RunScript;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.h2gis.functions.factory.H2GISFunctions;

public class CityStore {

    private static final AtomicInteger DATABASES = new AtomicInteger();

    private static final String SERVER_TABLES =
            "CREATE TABLE SRV_TOKENS(TOKEN VARCHAR PRIMARY KEY, PLAYER_ID INT);"
            + "CREATE TABLE SRV_JOURNAL(ID INT AUTO_INCREMENT PRIMARY KEY, ACTION VARCHAR, DATA VARCHAR, TARGET INT);"
            + "CREATE TABLE SRV_VOTES(ID INT AUTO_INCREMENT PRIMARY KEY, POINT_ID INT, PLAYER_ID INT, KIND VARCHAR, TIME BIGINT);"
            + "CREATE TABLE SRV_HISTORY(ID INT AUTO_INCREMENT PRIMARY KEY, PLAYER_ID INT, ACTION VARCHAR, TITLE VARCHAR, SCORE INT, TIME BIGINT);"
            + "CREATE TABLE SRV_REPORTS(ID INT AUTO_INCREMENT PRIMARY KEY, KIND VARCHAR, PLAYER_ID INT, DATA VARCHAR, TIME BIGINT);"
            + "CREATE TABLE SRV_POINT_ERRORS(ID INT AUTO_INCREMENT PRIMARY KEY, POINT_ID INT, PLAYER_ID INT, ERROR_TYPE VARCHAR,"
            + " DESCRIPTION VARCHAR, IMAGE CLOB, STATE VARCHAR);"
            + "CREATE TABLE SRV_ROAD_ERRORS(ID INT AUTO_INCREMENT PRIMARY KEY, PLAYER_ID INT, ROAD_ID INT, DATA VARCHAR,"
            + " X DOUBLE, Y DOUBLE, STATE VARCHAR);"
            + "CREATE TABLE SRV_ERROR_VOTES(KIND VARCHAR, ERROR_ID INT, PLAYER_ID INT, VOTE VARCHAR);"
            + "CREATE TABLE SRV_EVENTS(ID INT AUTO_INCREMENT PRIMARY KEY, PLAYER_ID INT, TYPE VARCHAR, DESCRIPTION VARCHAR,"
            + " X DOUBLE, Y DOUBLE, END_TIME BIGINT, IMAGE CLOB, AUDIO CLOB);"
            + "CREATE TABLE SRV_SPEEDS(ID INT AUTO_INCREMENT PRIMARY KEY, PLAYER_ID INT, TYPE VARCHAR, X DOUBLE, Y DOUBLE,"
            + " SPEED INT, TIME BIGINT);"
            + "CREATE TABLE SRV_COMMANDS(ID INT AUTO_INCREMENT PRIMARY KEY, PLAYER_ID INT, COMMAND VARCHAR, DATA VARCHAR, DONE BOOLEAN);"
            + "CREATE TABLE SRV_BADGES(PLAYER_ID INT, BADGE_ID INT, TIME BIGINT, PRIMARY KEY(PLAYER_ID, BADGE_ID));"
            + "CREATE TABLE SRV_WHERE_CODES(PLAYER_ID INT PRIMARY KEY, CODE INT, EXPIRES BIGINT);"
            + "CREATE TABLE SRV_FOLLOWS(FOLLOWER INT, FOLLOWED INT, STATE VARCHAR, TIME BIGINT, PRIMARY KEY(FOLLOWER, FOLLOWED));"
            + "CREATE TABLE SRV_LOCATE_REQUESTS(ASKER INT, ASKED INT, TIME BIGINT, PRIMARY KEY(ASKER, ASKED));"
            + "CREATE TABLE SRV_CULTURE_EVENTS(ID INT PRIMARY KEY, NAME VARCHAR, DESCRIPTION VARCHAR, UNIT VARCHAR, EVENT_DATE VARCHAR,"
            + " URL VARCHAR, X DOUBLE, Y DOUBLE);"
            + "INSERT INTO SRV_CULTURE_EVENTS VALUES(1, 'نمایشگاه خوشنویسی', 'آثار خوشنویسان البرز', 'فرهنگسرای مهر', '۱۴۰۳/۰۲/۱۰',"
            + " 'http://culture.example/events/1', 5674288.4, 4279314.5);"
            + "CREATE TABLE SRV_CAMERAS(ID INT PRIMARY KEY, TITLE VARCHAR, X DOUBLE, Y DOUBLE);"
            + "INSERT INTO SRV_CAMERAS VALUES(1, 'میدان آزادی', 5675067.6, 4277666.7), (2, 'میدان شهدا', 5676737.4, 4277117.5);"
            + "CREATE TABLE SRV_LOCATIONS(PLAYER_ID INT, FOR_PLAYER INT, LNG DOUBLE, LAT DOUBLE, ACCURACY DOUBLE, TIME BIGINT,"
            + " PRIMARY KEY(PLAYER_ID, FOR_PLAYER));"
            + "CREATE TABLE SRV_PUSH_DEVICES(ID VARCHAR PRIMARY KEY, APP_ID VARCHAR, DATA VARCHAR, TIME BIGINT);"
            + "CREATE TABLE SRV_PUSH_TAGS(DEVICE VARCHAR, NAME VARCHAR, VALUE VARCHAR, PRIMARY KEY(DEVICE, NAME));"
            + "CREATE TABLE SRV_PUSH_OPENS(NOTIFICATION VARCHAR, DEVICE VARCHAR, TIME BIGINT);";

    private final Connection connection;

    public CityStore(File seedFolder) {
        try {
            connection = DriverManager.getConnection("jdbc:h2:mem:replacement" + DATABASES.incrementAndGet()
                    + ";DB_CLOSE_DELAY=-1", "sa", "");
            H2GISFunctions.load(connection);
            H2GISFunctions.unRegisterGeometryType(connection);
            for (String name : new String[]{"schema.sql", "seed.sql"}) {
                try (Reader reader = new InputStreamReader(Files.newInputStream(new File(seedFolder, name).toPath()),
                        StandardCharsets.UTF_8)) {
                    RunScript.execute(connection, reader);
                }
            }
            try (Statement statement = connection.createStatement()) {
                for (String sql : SERVER_TABLES.split(";"))
                    statement.execute(sql);
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot load the seed from " + seedFolder, e);
        }
    }

    /** src/main/data of the checkout: system property stub.seed, else found from the working folder up. */
    public static File findSeedFolder() {
        String given = System.getProperty("stub.seed");
        if (given != null)
            return new File(given);
        File dir = new File("").getAbsoluteFile();
        while (dir != null) {
            File candidate = new File(dir, "src/main/data");
            if (new File(candidate, "seed.sql").isFile())
                return candidate;
            dir = dir.getParentFile();
        }
        throw new IllegalStateException("src/main/data/seed.sql not found; set -Dstub.seed=<folder>");
    }

    //region plain SQL helpers (values always as parameters)
    public synchronized List<Map<String, Object>> query(String sql, Object... args) throws SQLException {
        try (PreparedStatement statement = prepare(sql, args); ResultSet resultSet = statement.executeQuery()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSetMetaData meta = resultSet.getMetaData();
            while (resultSet.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++)
                    row.put(meta.getColumnLabel(i).toUpperCase(Locale.ROOT), resultSet.getObject(i));
                rows.add(row);
            }
            return rows;
        }
    }

    public Map<String, Object> first(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> rows = query(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public synchronized int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement statement = prepare(sql, args)) {
            return statement.executeUpdate();
        }
    }

    /** Runs an INSERT and returns the generated identity. */
    public synchronized int insert(String sql, Object... args) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < args.length; i++)
                statement.setObject(i + 1, args[i]);
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys()) {
                return keys.next() ? keys.getInt(1) : 0;
            }
        }
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < args.length; i++)
            statement.setObject(i + 1, args[i]);
        return statement;
    }
    //endregion

    //region players
    /**
     * The player of a login token (the app sends the Android id until a login replaces it); an
     * unknown token becomes a new player.
     */
    public synchronized int playerFor(String token) throws SQLException {
        if (token == null || token.isEmpty())
            token = "anonymous";
        Map<String, Object> row = first("SELECT PLAYER_ID FROM SRV_TOKENS WHERE TOKEN=?", token);
        if (row != null)
            return ((Number) row.get("PLAYER_ID")).intValue();
        int id = ((Number) first("SELECT COALESCE(MAX(ID),0)+1 AS N FROM PLAYERS").get("N")).intValue();
        update("INSERT INTO PLAYERS(ID, NAME) VALUES(?, '')", id);   // no name until the player registers or signs in
        update("INSERT INTO SRV_TOKENS(TOKEN, PLAYER_ID) VALUES(?, ?)", token, id);
        return id;
    }

    /** Gives a token to a player (a login or a confirmed new token). */
    public synchronized void bindToken(String token, int playerId) throws SQLException {
        update("MERGE INTO SRV_TOKENS(TOKEN, PLAYER_ID) KEY(TOKEN) VALUES(?, ?)", token, playerId);
    }

    public String playerName(int playerId) throws SQLException {
        Map<String, Object> row = first("SELECT NAME FROM PLAYERS WHERE ID=?", playerId);
        return row == null ? null : (String) row.get("NAME");
    }

    /** Score: 10 for each point of the player that others accepted, 1 for each vote the player gave. */
    public int score(int playerId) throws SQLException {
        Map<String, Object> row = first("SELECT COALESCE(SUM(SCORE),0) AS S FROM SRV_HISTORY WHERE PLAYER_ID=?", playerId);
        return ((Number) row.get("S")).intValue();
    }

    /** Badges: id, the history action whose first occurrence earns it, title, description. */
    static final String[][] BADGES = {
            {"1", "addPoint", "نخستین مکان", "نخستین مکان خود را به نقشه افزودید"},
            {"2", "impact", "داور", "نخستین رای خود را به مکانی دادید"},
            {"3", "accepted", "مکان پذیرفته", "دیگران نخستین مکان شما را پذیرفتند"}};

    /**
     * Records an action; the first action of a badge's kind earns the badge: an AddBadge history entry
     * (title = badge id) and a "badge" command that tells the player's phone.
     */
    public synchronized void history(int playerId, String action, String title, int score) throws SQLException {
        update("INSERT INTO SRV_HISTORY(PLAYER_ID, ACTION, TITLE, SCORE, TIME) VALUES(?,?,?,?,?)",
                playerId, action, title, score, System.currentTimeMillis());
        for (String[] badge : BADGES) {
            if (!badge[1].equals(action) || first("SELECT 1 AS X FROM SRV_BADGES WHERE PLAYER_ID=? AND BADGE_ID=?", playerId, badge[0]) != null)
                continue;
            update("INSERT INTO SRV_BADGES(PLAYER_ID, BADGE_ID, TIME) VALUES(?,?,?)", playerId, badge[0], System.currentTimeMillis());
            update("INSERT INTO SRV_HISTORY(PLAYER_ID, ACTION, TITLE, SCORE, TIME) VALUES(?,'AddBadge',?,0,?)",
                    playerId, badge[0], System.currentTimeMillis());
            JSONObject command = new JSONObject();
            try {
                command.put("action", "add").put("additional", badge(Integer.parseInt(badge[0])));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            update("INSERT INTO SRV_COMMANDS(PLAYER_ID, COMMAND, DATA, DONE) VALUES(?,'badge',?,FALSE)", playerId, command.toString());
        }
    }

    /** A badge as the app reads it (UserProfile.Badge): id, title, description, image url; null for an unknown id. */
    public static JSONObject badge(int id) {
        try {
            for (String[] badge : BADGES)
                if (badge[0].equals(String.valueOf(id)))
                    return new JSONObject().put("id", id).put("title", badge[2]).put("description", badge[3])
                            .put("url", "http://maps.example/badge/" + id + ".png");
            return null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONArray badges(int playerId) throws SQLException {
        JSONArray list = new JSONArray();
        for (Map<String, Object> row : query("SELECT BADGE_ID FROM SRV_BADGES WHERE PLAYER_ID=? ORDER BY TIME, BADGE_ID", playerId))
            list.put(badge(((Number) row.get("BADGE_ID")).intValue()));
        return list;
    }

    public void keep(String kind, int playerId, String data) throws SQLException {
        update("INSERT INTO SRV_REPORTS(KIND, PLAYER_ID, DATA, TIME) VALUES(?,?,?,?)", kind, playerId, data,
                System.currentTimeMillis());
    }
    //endregion

    //region coordinates (EPSG:3857 metres <-> WGS84 degrees)
    static final double EARTH = 6378137;

    public static double[] toWgs84(double x, double y) {
        return new double[]{Math.toDegrees(x / EARTH), Math.toDegrees(2 * Math.atan(Math.exp(y / EARTH)) - Math.PI / 2)};
    }

    public static double[] fromWgs84(double lng, double lat) {
        return new double[]{Math.toRadians(lng) * EARTH, Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2)) * EARTH};
    }
    //endregion
}
