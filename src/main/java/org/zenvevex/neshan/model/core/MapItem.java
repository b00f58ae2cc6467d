/*
 * Holds a map entry's name, version and checkByte flag, read from a JSON array by parsJsonArray.
 */
package org.zenvevex.neshan.model.core;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapItem {

    public String name;
    public int version;
    public boolean checkByte;

    public MapItem() {
    }

    @Override
    public String toString() {
        return "MapBase{" +
                "name='" + name + '\'' +
                ", version=" + version +
                ", checkByte=" + checkByte +
                '}';
    }

    public static List<MapItem> parsJsonArray(String str) {
        try {
            // Any parse failure, including null or empty text, falls through to an empty list
            // instead of throwing.
            return Arrays.asList(new GsonBuilder().create().fromJson(str, MapItem[].class));
        } catch (Exception e1) {
        }
        return new ArrayList<>();
    }



}
