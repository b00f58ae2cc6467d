/*
 * Holds one version's number, name and list of WhatsNewSubItem entries; parsJsonArray reads them
 * from a JSON array and gives an empty list on any failure.
 */
package org.zenvevex.neshan.model.gson;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhatsNewItem {

    public int versionNumber;
    public String versionName;
    public List<WhatsNewSubItem> items;

    public static List<WhatsNewItem> parsJsonArray(String str) {
        try {
            return Arrays.asList(new GsonBuilder().create().fromJson(str, WhatsNewItem[].class));
        } catch (Exception e1) {
        }
        return new ArrayList<>();
    }


}
