/*
 * Holds a titled list of long timing values, built from JSON and passed between Android components
 * through Parcel. JSON parsing reads the "title" string and the "timing" array. The Parcel path
 * writes the title first and then the timings as one primitive long array, which the Parcel
 * constructor reads back in the same order.
 */
package org.zenvevex.neshan.model.common.schedule;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimingEntry implements Parcelable {
    public String title;
    public List<Long> timings;

    public TimingEntry(String title, List<Long> timings) {
        this.title = title;
        this.timings = timings;
    }

    public static List<TimingEntry> fromJsonArray(JSONArray jsonArray) throws JSONException {
        List<TimingEntry> list = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(fromJson(jsonArray.getJSONObject(i)));
        }

        return list;
    }

    public static TimingEntry fromJson(JSONObject jsonObject) throws JSONException {
        List<Long> timings = new ArrayList<>();
        // Each element must be readable as a long; an empty array gives an empty timings list.
        JSONArray timingsJson = jsonObject.getJSONArray("timing");
        for (int i = 0; i < timingsJson.length(); i++) {
            timings.add(timingsJson.getLong(i));
        }
        return new TimingEntry(
                jsonObject.getString("title"),
                timings
        );
    }

    protected TimingEntry(Parcel in) {
        title = in.readString();
        timings = new ArrayList<>();
        // Unboxed values are boxed back into a fresh list, e.g. a written array {300, 900}
        // restores timings as [300, 900].
        for (long t : in.createLongArray()) {
            timings.add(t);
        }
    }

    public static final Creator<TimingEntry> CREATOR = new Creator<TimingEntry>() {
        @Override
        public TimingEntry createFromParcel(Parcel in) {
            return new TimingEntry(in);
        }

        @Override
        public TimingEntry[] newArray(int size) {
            return new TimingEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        // The local array shadows the field, hence this.timings; the list must be non-null.
        long[] timings = new long[this.timings.size()];
        for (int i = 0; i < this.timings.size(); i++) {
            timings[i] = this.timings.get(i);
        }
        dest.writeLongArray(timings);
    }
}
