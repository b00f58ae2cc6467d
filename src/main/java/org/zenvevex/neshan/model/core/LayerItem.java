/*
 * Holds one map layer read from JSON, with its zoom limits and the map sources it draws in maps;
 * parsJsonArray builds the layers from a JSON array.
 */
package org.zenvevex.neshan.model.core;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LayerItem {


    public String key;
    public String tag;
    public boolean online;

    public int startZoom = 13;
    public int minZoom;
    public int maxZoom;
    public int overZoom = 0;

    public List<LayerMapItem> maps;

    @Override
    public String toString() {
        return "LayerBase{" +
                "key='" + key + '\'' +
                ", tag='" + tag + '\'' +
                ", online=" + online +
                ", startZoom=" + startZoom +
                ", minZoom=" + minZoom +
                ", maxZoom=" + maxZoom +
                ", maps=" + maps +
                '}';
    }

    public static List<LayerItem> parsJsonArray(String str) {
        try {
            // Returns a fixed-size list on success; bad, null or empty input ends in the catch and
            // yields an empty, growable list instead.
            return Arrays.asList(new GsonBuilder().create().fromJson(str, LayerItem[].class));
        } catch (Exception e1) {
        }
        return new ArrayList<>();
    }

}
