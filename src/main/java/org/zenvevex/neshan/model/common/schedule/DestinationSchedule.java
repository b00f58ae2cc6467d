/*
 * Parses timetable JSON into one schedule per destination, each naming the destination from "to"
 * and holding the TimingEntry list parsed from its "detail" array.
 */
package org.zenvevex.neshan.model.common.schedule;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationSchedule {
    public String destination;
    public List<TimingEntry> details;

    public DestinationSchedule(String destination, List<TimingEntry> details) {
        this.destination = destination;
        this.details = details;
    }

    /**
     * An empty array yields an empty list; a malformed element throws, so no partial list is
     * returned.
     */
    public static List<DestinationSchedule> fromJsonArray(JSONArray jsonArray) throws JSONException {
        List<DestinationSchedule> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(fromJson(jsonArray.getJSONObject(i)));
        }

        return list;
    }

    public static DestinationSchedule fromJson(JSONObject jsonObject) throws JSONException {
        JSONArray detailJson = jsonObject.getJSONArray("detail");
        return new DestinationSchedule(
                jsonObject.getString("to"),
                TimingEntry.fromJsonArray(detailJson)
        );
    }
}
