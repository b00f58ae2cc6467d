/*
 * Keeps recent search results as PointCache JSON in the "SearchCache" SharedPreferences file,
 * keyed by save time in milliseconds so that larger keys are newer. save removes one stored entry
 * with the same getId and writes the new one under a fresh key. getRecentEntries opens a database
 * connection through ServiceFactory, parses each entry, and deletes those whose row is gone from
 * the roads or points table. It then sorts the remaining entries newest first and deletes stored
 * entries past the first twenty. hasPoint and hasRoad are the lookups it uses, and both share its
 * single connection.
 */
package org.zenvevex.neshan.handler;

import android.content.Context;
import android.content.SharedPreferences;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.zenvevex.neshan.routing.cache.PointCache;
import org.zenvevex.neshan.tools.database.ServiceFactory;

public class SearchHistoryCache {
    private final Context context;
    private static SearchHistoryCache instance;

    private SearchHistoryCache(Context context) {
        this.context = context;
    }

    public static SearchHistoryCache getInstance(Context context) {
        if (instance == null) instance = new SearchHistoryCache(context);
        return instance;
    }

    public void save(PointCache cache) throws JSONException {
        Map<?, ?> allEntries = context.getSharedPreferences("SearchCache", Context.MODE_PRIVATE).getAll();

        for (Map.Entry<?, ?> entry : allEntries.entrySet()) {
            try {
                PointCache pointCache = new PointCache().fromJson(entry.getValue().toString());
                // Ids are compared as numbers; only the first matching entry is removed before the
                // break.
                if (pointCache.getId() != cache.getId()) continue;
                remove(Long.parseLong((String) entry.getKey()));
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("SearchCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(String.valueOf(Calendar.getInstance().getTimeInMillis()), cache.toJson());
        editor.apply();
    }

    public void clear() {
        SharedPreferences prefs = context.getSharedPreferences("SearchCache", Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    public ArrayList<PointCache> getRecentEntries() {
        ArrayList<PointCache> points = new ArrayList<>();
        Map<?, ?> allEntries = context.getSharedPreferences("SearchCache", Context.MODE_PRIVATE).getAll();
        try {
            // If opening the connection throws, no entry is read and the method returns an empty
            // list.
            Connection conn = ServiceFactory.getConnection(context);

            for (Map.Entry<?, ?> entry : allEntries.entrySet()) {
                try {
                    PointCache cache = new PointCache().fromJson(entry.getValue().toString());
                    // The storage id is the preference key, which remove needs later to delete
                    // this entry.
                    cache.setStorageId(Long.parseLong((String) entry.getKey()));
                    // Drop entries whose road or point no longer exists in the database
                    if (cache.getId() >= 0 && (!cache.isRoad() || !hasRoad(cache.getId(), conn)) &&
                            (cache.isRoad() || !hasPoint(cache.getId(), conn))
                            && !cache.isBusLine() && !cache.isBusStation()) {
                        // An entry is dropped only when its id is non-negative, it is neither a
                        // bus line nor a bus station, and its table has no matching row. For
                        // example, a road with id 5 is checked against roads and a non-road with
                        // id 7 against points, while negative ids and bus entries are always kept.
                        remove(cache.getStorageId());
                    } else {
                        points.add(cache);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Errors for a single entry are caught inside the loop, so the close is skipped only
            // when something outside the loop throws.
            conn.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Collections.sort(points, (left, right) -> {
            // Sorts newest first by storage id; the comparator never returns 0.
            return left.getStorageId() > right.getStorageId() ? -1 : 1;
        });

        // Keep only the 20 most recent entries
        for (int i = 20; i < points.size(); i++) {
            // With 25 entries, indices 20 through 24 are deleted from storage.
            remove(points.get(i).getStorageId());
        }
        return points;
    }

    /**
     * Returns true when the points table has at least one row with this id; try-with-resources
     * closes both the statement and the result set.
     */
    private boolean hasPoint(int id, Connection conn) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement("SELECT id FROM points WHERE id=?")) {
            statement.setInt(1, id);
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        }
    }

    /**
     * Works the same way as hasPoint but queries the roads table.
     */
    private boolean hasRoad(int id, Connection conn) throws SQLException {
        try (PreparedStatement statement = conn.prepareStatement("SELECT id FROM roads WHERE id=?")) {
            statement.setInt(1, id);
            try (ResultSet result = statement.executeQuery()) {
                return result.next();
            }
        }
    }

    private void remove(long id) {
        SharedPreferences prefs = context.getSharedPreferences("SearchCache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(String.valueOf(id));
        editor.apply();
    }
}
