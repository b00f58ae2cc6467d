/*
 * Stores one JSON object per integer id in the "WhereIs" SharedPreferences file, keyed by the id
 * as text. The same file holds long timestamps under "send_all" and "send_<id>" keys. save
 * replaces any entry for the id, get parses it back, and the two getters read the send times.
 */
package org.zenvevex.neshan.handler;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.util.StringUtils;

public class WhereIsCache {
    private final Context context;
    private static WhereIsCache instance;

    private WhereIsCache(Context context) {
        this.context = context;
    }

    public static WhereIsCache getInstance(Context context) {
        if (instance == null) instance = new WhereIsCache(context);
        return instance;
    }

    public void save(int id, JSONObject object) {
        Map<?, ?> allEntries = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE).getAll();

        for (Map.Entry<?, ?> entry : allEntries.entrySet()) {
            try {
                // Non-numeric keys such as "send_all" throw here and are skipped; the Integer is
                // unboxed, so this is a numeric comparison.
                if (Integer.valueOf((String) entry.getKey()) == id) {
                    remove(id);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(String.valueOf(id), object.toString());
        editor.apply();
    }

    public JSONObject get(int id) throws JSONException {
        SharedPreferences prefs = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        // A missing id gives a null content string; stored text must be valid JSON, or
        // JSONException is thrown.
        String content = prefs.getString(String.valueOf(id), null);

        if (StringUtils.isNotEmpty(content))
            return new JSONObject(content);
        else
            return null;
    }

    private void remove(int id) {
        SharedPreferences prefs = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(String.valueOf(id));
        editor.apply();
    }

    public long getLastSendAllTime() {
        SharedPreferences prefs = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        // Returns 0 when no send_all time has been stored.
        return prefs.getLong("send_all", 0);
    }

    public long getLastSendTime(int id) {
        SharedPreferences prefs = context.getSharedPreferences("WhereIs", Context.MODE_PRIVATE);
        // For example, id 12 reads the key "send_12", and the result is 0 when that key is absent.
        return prefs.getLong("send_" + id, 0);
    }
}
