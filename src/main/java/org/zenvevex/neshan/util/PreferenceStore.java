/*
 * Stores app settings in the default SharedPreferences, under keys namespaced by screen. Each
 * stored key is the hash of the ScreenId name and the caller's key joined with an underscore,
 * which keeps the screens separate. Writes use commit, which blocks until the value is saved.
 */
package org.zenvevex.neshan.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.zenvevex.neshan.tools.ScreenId;

@SuppressLint("ApplySharedPref")
public class PreferenceStore {

    /**
     * Created on the first getInstance call; later calls ignore their context.
     */
    private static PreferenceStore instance = null;
    /**
     * Taken from the application context, so holding it does not keep an activity alive.
     */
    private static SharedPreferences prefs;

    private PreferenceStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore(context);
        }
        return instance;
    }

    /**
     * Example: screen Map and key k give hash("Map_k"). MapLayers passes an already hashed asset
     * name, which is hashed again here.
     */
    private String key(ScreenId id, String key) {
        return StringUtils.hash(id.name() + "_" + key);
    }

    public boolean getBoolean(ScreenId id, String key, boolean defaultValue) {
        return prefs.getBoolean(key(id, key), defaultValue);
    }

    public int getInt(ScreenId id, String key, int defaultValue) {
        return prefs.getInt(key(id, key), defaultValue);
    }

    public String getString(ScreenId id, String key, String defaultValue) {
        return prefs.getString(key(id, key), defaultValue);
    }

    public Long getLong(ScreenId id, String key, Long defaultValue) {
        return prefs.getLong(key(id, key), defaultValue);
    }

    public void putBoolean(ScreenId id, String key, boolean value) {
        // commit writes synchronously and returns only once the value is stored, which is what the
        // lint suppression on the class covers.
        prefs.edit().putBoolean(key(id, key), value).commit();
    }

    public void putInt(ScreenId id, String key, int value) {
        prefs.edit().putInt(key(id, key), value).commit();
    }

    public void putString(ScreenId id, String key, String value) {
        prefs.edit().putString(key(id, key), value).commit();
    }

    public void putLong(ScreenId id, String key, Long value) {
        prefs.edit().putLong(key(id, key), value).commit();
    }

    /**
     * Removes every stored value, for all screens.
     */
    public void clear() {
        prefs.edit().clear().commit();
    }
}
