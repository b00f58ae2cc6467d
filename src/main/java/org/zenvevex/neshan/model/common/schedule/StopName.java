/*
 * Wraps a stop title and parses it from JSON objects that carry a "title" key.
 */
package org.zenvevex.neshan.model.common.schedule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopName {
    public String title;

    public StopName() {
    }

    public StopName(String title) {
        this.title = title;
    }

    /**
     * Returns one StopName per array element in order; an empty array gives an empty list and a
     * missing title throws JSONException.
     */
    public static List<StopName> fromJsonArray(JSONArray jsonArray) throws JSONException {
        List<StopName> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(fromJson(jsonArray.getJSONObject(i)));
        }
        return list;
    }

    public static StopName fromJson(JSONObject jsonObject) throws JSONException {
        return new StopName(
                jsonObject.getString("title")
        );
    }
}
