/*
 * Keeps recently used routes in the "RouteCache" SharedPreferences file, with one JSON string per
 * entry keyed by its save time in milliseconds, so a larger key means a newer entry. save first
 * drops one stored entry that isSameRoute reports as the same route, then writes the new one under
 * a fresh key, which moves a repeated route to the newest position. getRoutes parses every entry,
 * tags it with its key as storeId, sorts newest first and deletes stored entries beyond the first
 * twenty. get, remove and hasRoutes address entries by that same key.
 */
package org.zenvevex.neshan.handler;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RouteCache {
    private String prefsName = "RouteCache";

    private final Context context;
    /**
     * Created on the first getInstance call and kept for the process, so the context passed on
     * that first call is the one every later call uses.
     */
    private static RouteCache instance;

    private RouteCache(Context context) {
        this.context = context;
    }

    public static RouteCache getInstance(Context context) {
        if (instance == null) instance = new RouteCache(context);
        return instance;
    }

    public void save(org.zenvevex.neshan.routing.cache.RouteCache cache) {
        Map<?, ?> allEntries = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll();

        for (Map.Entry<?, ?> entry : allEntries.entrySet()) {
            try {
                // Entries that fail to parse, or whose key is not a number, are printed and
                // skipped, and the scan goes on.
                org.zenvevex.neshan.routing.cache.RouteCache routeCache = new org.zenvevex.neshan.routing.cache.RouteCache().fromJson(entry.getValue().toString());
                if (!cache.isSameRoute(routeCache)) {
                    continue;
                }
                remove(Long.parseLong((String) entry.getKey()));
                // The break stops the scan after the first match, so each save removes at most one
                // older copy.
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The key is the current epoch milliseconds, so two saves in the same millisecond share a
        // key and the later value replaces the earlier.
        editor.putString(String.valueOf(Calendar.getInstance().getTimeInMillis()), cache.toJson().toString());
        editor.apply();
    }

    public void clear() {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefs.edit().clear().apply();
    }

    public org.zenvevex.neshan.routing.cache.RouteCache get(long id) {
        Map<?, ?> allEntries = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll();

        for (Map.Entry<?, ?> entry : allEntries.entrySet()) {
            try {
                // A key that is not a number throws here and is skipped by the catch; if no key
                // matches id, the method returns null.
                if (Long.parseLong((String) entry.getKey()) != id) continue;
                return new org.zenvevex.neshan.routing.cache.RouteCache().fromJson(entry.getValue().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public List<org.zenvevex.neshan.routing.cache.RouteCache> getRoutes() {
        List<org.zenvevex.neshan.routing.cache.RouteCache> routes = new ArrayList<>();
        Map<?, ?> allEntries = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll();
        try {
            for (Map.Entry<?, ?> entry : allEntries.entrySet()) {
                try {
                    org.zenvevex.neshan.routing.cache.RouteCache cache = new org.zenvevex.neshan.routing.cache.RouteCache().fromJson(entry.getValue().toString());
                    // storeId carries the preference key so callers can pass it back to get or
                    // remove.
                    cache.storeId = Long.parseLong((String) entry.getKey());
                    routes.add(cache);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        Collections.sort(routes, (left, right) -> compareById(left, right));

        // Keep only the 20 most recent routes
        for (int i = 20; i < routes.size(); i++) {
            // With 23 stored routes, indices 20, 21 and 22, which are the three oldest, are
            // deleted from storage.
            remove(routes.get(i).storeId);
        }
        return routes;
    }

    /**
     * Sorts by descending storeId so the newest route comes first; it never returns 0, so for
     * equal ids it reports the left one as coming later.
     */
    private static int compareById(org.zenvevex.neshan.routing.cache.RouteCache left, org.zenvevex.neshan.routing.cache.RouteCache right) {
        return left.storeId > right.storeId ? -1 : 1;
    }

    public boolean hasRoutes() {
        Map<?, ?> allEntries = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getAll();
        try {
            for (Map.Entry<?, ?> entry : allEntries.entrySet()) {
                // Returns true as soon as the file holds any entry, even one that would not parse.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void remove(long id) {
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(String.valueOf(id));
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply();
    }
}
