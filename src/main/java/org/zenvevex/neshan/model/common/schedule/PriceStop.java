/*
 * Parses a JSON array of fare stops, each with a title, two integer prices and a map position.
 */
package org.zenvevex.neshan.model.common.schedule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.talsario.core.MapPos;

public class PriceStop {
    public String title;
    public int regularPrice;
    public int holidayPrice;
    public MapPos position;

    public PriceStop(String title, int regularPrice, int holidayPrice, MapPos position) {
        this.title = title;
        this.regularPrice = regularPrice;
        this.holidayPrice = holidayPrice;
        this.position = position;
    }

    /**
     * Elements are parsed in array order, and a failure in any one of them throws before the list
     * is returned.
     */
    public static List<PriceStop> fromJsonArray(JSONArray jsonArray) throws JSONException {
        List<PriceStop> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(fromJson(jsonArray.getJSONObject(i)));
        }
        return list;
    }

    /**
     * price1 becomes regularPrice and price2 becomes holidayPrice; x and y form the MapPos, e.g.
     * {"x": 51.3, "y": 35.7} gives MapPos(51.3, 35.7).
     */
    public static PriceStop fromJson(JSONObject jsonObject) throws JSONException {
        return new PriceStop(
                jsonObject.getString("title"),
                jsonObject.getInt("price1"),
                jsonObject.getInt("price2"),
                new MapPos(jsonObject.getDouble("x"), jsonObject.getDouble("y"))
        );
    }

}
