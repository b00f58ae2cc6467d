/*
 * Models one menu entry read from JSON, with its display data, a map position and zoom, and lists
 * of layers, targets and styles; entries can nest through child. parsJsonArray builds a list of
 * them, and equals lets such lists find an entry by its key alone.
 */
package org.zenvevex.neshan.model.core;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RightMenuItem {

    public String key;
    public String name;
    public String icon;
    public String tag;
    public String date;
    public String url;
    public float zoom;
    public double x;
    public double y;
    public int id;
    public int minSdk;
    public int position;
    public List<String> validateLayer;
    public List<String> mapTarget;
    public List<String> style;
    public boolean active;
    public boolean online;
    public boolean sticky;
    public boolean reactionOnMapChange;
    public boolean ignoreSave;
    public List<RightMenuItem> child; // if not null then this item have child.
    public RightMenuItemType type;

    @Override
    public String toString() {
        return "MenuBase{" +
                "key='" + key + '\'' +
                ", name='" + name + '\'' +
                ", icon='" + icon + '\'' +
                ", type='" + type + '\'' +
                ", tag='" + tag + '\'' +
                ", date='" + date + '\'' +
                ", url='" + url + '\'' +
                ", zoom=" + zoom +
                ", x=" + x +
                ", y=" + y +
                ", id=" + id +
                ", minSdk=" + minSdk +
                ", position=" + position +
                ", validateLayer=" + validateLayer +
                ", mapTarget=" + mapTarget +
                ", style=" + style +
                ", active=" + active +
                ", online=" + online +
                ", sticky=" + sticky +
                ", reactionOnMapChange=" + reactionOnMapChange +
                ", ignoreSave=" + ignoreSave +
                ", child=" + child +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        // Two items are equal when their keys match, two null keys counting as a match, whatever
        // their other fields hold; e.g. two items with key "a" but different names are equal, so
        // contains and indexOf find an entry by key.
        if (obj instanceof RightMenuItem) {
            return key == null ? ((RightMenuItem) obj).key == null : key.equals(((RightMenuItem) obj).key);
        }
        // For any other type, or null, this is Object's identity check, which is false here.
        return super.equals(obj);
    }

    public static List<RightMenuItem> parsJsonArray(String str) {
        try {
            return Arrays.asList(new GsonBuilder().create().fromJson(str, RightMenuItem[].class));
        } catch (Exception e1) {
        }
        return new ArrayList<>();
    }

}
