/*
 * Keeps a catalog of plugins and per-plugin state. The catalog is JSON read from a cache file
 * filled by downloadPluginList, or from a bundled asset of the same name when the cache is empty.
 * loadPlugins parses it, marks entries active and filters them by version, and the lookups
 * findPlugin and isPluginAvailable build on it. Activation, installed version codes and a global
 * cancel flag live in the private PLUGINS shared preferences, under the tag itself, the tag plus
 * _VERSION, and the key cancel.
 */
package org.zenvevex.neshan.handler;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenvevex.neshan.tools.net.ApiClient;
import org.zenvevex.neshan.tools.plugins.data.PluginItem;
import org.zenvevex.neshan.util.FileUtils;
import org.zenvevex.neshan.util.StringUtils;

public class PluginManager {

    /**
     * These tags are compared case-insensitively against PluginItem.tag; hasActivePlugin checks
     * only the bus and car tags.
     */
    public static String navigatorPluginTag = "navigator";
    public static String busPluginTag = "bus";
    public static String carPluginTag = "car";

    private static String prefsName = "PLUGINS";
    private static String pluginsFileName = "plugins.json";

    /**
     * Returns the first catalog entry whose tag equals tag ignoring case. It returns null for an
     * empty tag, a missing or unparseable catalog, or no match. Each call reads and parses the
     * catalog again.
     */
    public static PluginItem findPlugin(Context context,String tag) {
        if (!StringUtils.isNotEmpty(tag)) {
            return null;
        }
        List<PluginItem> pluginItems = loadPlugins(context);
        if (pluginItems != null) {
            for (PluginItem plugin : pluginItems) {
                if (StringUtils.isNotEmpty(plugin.tag) && StringUtils.isNotEmpty(tag) &&
                        plugin.tag.equalsIgnoreCase(tag)) {
                    return plugin;
                }
            }
        }
        return null;
    }

    /**
     * Marks the plugin active and stores its version code. The two writes use separate apply
     * calls, so they are not one atomic edit.
     */
    public static void saveVersion(Context context,String tag, int versionCode) {
        setPluginEnabled(context, tag, true);
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(tag + "_VERSION", versionCode);
        editor.apply();
    }

    /**
     * Returns null when neither the cache file nor the asset has content, or when parsing fails.
     * Otherwise it returns a new list holding only entries whose maxVersionCode is -1 or at least
     * 18; for example, maxVersionCode 17 is dropped while 18 and -1 are kept.
     */
    public static List<PluginItem> loadPlugins(Context context) {
        String json = FileUtils.readCacheFile(context, pluginsFileName);

        if (!StringUtils.isNotEmpty(json))
            json = StringUtils.readAsset(context, pluginsFileName);

        List<PluginItem> list = null;
        List<PluginItem> list2 = null;
        if (StringUtils.isNotEmpty(json)) {
            try {
                list = (List<PluginItem>) new com.google.gson.Gson()
                        .fromJson(json, new com.google.gson.reflect.TypeToken<ArrayList<PluginItem>>() {
                        }.getType());

                // Status is only raised to Active here; entries not active in preferences keep
                // whatever status the JSON gave them.
                for (PluginItem pluginItem : list) {
                    if (isPluginActive(context,pluginItem.tag)) {
                        pluginItem.status = PluginItem.PluginStatus.Active;
                    }
                }
            } catch (Exception ex) {
                // If the loop throws after parsing, list keeps the parsed entries and is still
                // filtered below, with statuses only partly updated. If parsing itself throws,
                // list stays null and the method returns null.
                ex.printStackTrace();
            }
        }

        if (list != null) {
            list2 = new ArrayList<PluginItem>();
            for (PluginItem plugin : list) {
                if (plugin.maxVersionCode == -1 || 18 <= plugin.maxVersionCode) {
                    list2.add(plugin);
                }
            }
        }
        return list2;
    }

    /**
     * The activation flag is stored under the bare tag as its key; unset and empty tags read as
     * inactive.
     */
    public static boolean isPluginActive(Context context, String tag) {
        if (!StringUtils.isNotEmpty(tag)) {
            return false;
        }
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(tag, false);
    }

    /**
     * -1 means no recorded version, the same value resetPluginVersion writes back.
     */
    public static int getPluginVersion(Context context, String tag) {
        if (!StringUtils.isNotEmpty(tag)) {
            return -1;
        }
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(tag + "_VERSION", -1);
    }

    private static void setPluginEnabled(Context context, String tag, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(tag, enabled);
        editor.apply();
    }
    /**
     * Undoes saveVersion: the plugin becomes inactive and its version reads as -1 again.
     */
    public static void resetPluginVersion(Context context, String tag) {
        setPluginEnabled(context, tag, false);
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(tag + "_VERSION", -1);
        editor.apply();
    }

    public static boolean hasActivePlugin(Context context) {
        return isPluginActive(context, busPluginTag) ||
                isPluginActive(context, carPluginTag);
    }

    /**
     * Fetches the catalog on a new thread and replaces the cached plugins.json. The body is
     * written to a .tmp file first, then the old file is deleted and the temporary one renamed, so
     * a failed write leaves the previous cache untouched. No error listener is passed, and
     * callback is skipped on any failure inside processStream.
     */
    public static void downloadPluginList(final Context context, final Runnable callback) {

        (new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = new HashMap<>();
                params.put("module", "ZurichMobileV10");
                params.put("method", "getPlugin");

                ApiClient.getStream(ApiClient.HttpMethod.GET,
                        "https://map.city.example/",
                        params, new ApiClient.ResponseListener() {
                            @Override
                            public void onResponse(Object response) {
                                processStream((InputStream) response);
                            }

                            public void processStream(InputStream stream) {
                                File tempFile = new File(context.getCacheDir(), pluginsFileName + ".tmp");
                                Writer writer = null;
                                try {
                                    File file = new File(context.getCacheDir(), pluginsFileName);
                                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
                                    BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "utf8"), 8192);
                                    String line = null;
                                    // readLine drops line terminators, so the lines are written
                                    // back to back and the stored JSON ends up on one line.
                                    while ((line = reader.readLine()) != null) {
                                        writer.write(line);
                                    }
                                    // The writer is closed and nulled before the rename so its
                                    // data is flushed and the catch block does not close it again.
                                    writer.close();
                                    writer = null;
                                    if (file.exists())
                                        file.delete();
                                    // If the rename fails after the old file was deleted,
                                    // loadPlugins falls back to the bundled asset until a later
                                    // download succeeds.
                                    if (!tempFile.renameTo(file)) {
                                        tempFile.delete();
                                        Log.e("json", " Download error ==> rename failed");
                                        return;
                                    }
                                    if (callback != null) {
                                        // new Handler() binds to the Looper of the thread running
                                        // processStream, so callback is queued on that thread.
                                        // That thread must have a Looper, or the constructor
                                        // throws and the catch block logs it.
                                        Handler handler = new Handler();
                                        handler.post(callback);
                                    }
                                } catch (Exception e) {
                                    Log.e("json", " Download error ==> " + e.toString());
                                    if (writer != null) {
                                        try {
                                            writer.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    tempFile.delete();
                                }
                            }
                        }, null);
            }
        })).start();
    }

    /**
     * True when the filtered catalog holds an entry with this tag, ignoring case; unlike
     * findPlugin, it does not return the entry.
     */
    public static boolean isPluginAvailable(Context context, String tag) {
        List<PluginItem> plugins = PluginManager.loadPlugins(context);

        if (plugins != null) {
            for (PluginItem pluginItem : plugins) {
                if (pluginItem.tag.equalsIgnoreCase(tag))
                    return true;
            }
        }
        return false;
    }

    /**
     * The cancel flag is one global key shared by all plugins: setCancelled and clearCancelled
     * toggle it, and isCancelled reads it with a default of false.
     */
    public static void setCancelled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("cancel", true);
        editor.apply();
    }

    public static void clearCancelled(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("cancel", false);
        editor.apply();
    }

    public static boolean isCancelled(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("cancel", false);
    }
}
