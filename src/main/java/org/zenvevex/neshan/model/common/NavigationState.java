package org.zenvevex.neshan.model.common;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zenvevex.neshan.map.markers.PoiItem;

/**
 * Plain holder. origin, destination and lineName stay null until set; notes and extras start
 * empty. point describes mapLayer for the point sheet.
 */
public class NavigationState {
    public String title, subtitle;
    public String origin = null;
    public String destination = null;
    public String lineName = null;
    public PoiItem mapLayer;
    public PointInfo point;
    public List<String> notes = new ArrayList<>();
    public Map<String, String> extras = new ArrayMap<>();
}
