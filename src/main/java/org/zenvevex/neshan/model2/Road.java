/*
 * A Parcelable road record with id, type and highway text, name, icon, a double x, y pair and
 * three nullable Short flags: oneway, bridge and tunnel. hasName checks the name against a string
 * resource and caches the answer.
 */
package org.zenvevex.neshan.model2;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import org.zenvevex.neshan.karaj.R;

public class Road implements Parcelable {
    public int id;
    public String type;
    public String highway;
    public String name;
    public String icon;
    public double x;
    public double y;
    public Short oneway;
    public Short bridge;
    public Short tunnel;

    /**
     * Null until hasName first runs; afterwards holds the cached answer.
     */
    private Boolean hasName;

    public Road() {
    }

    protected Road(Parcel in) {
        id = in.readInt();
        type = in.readString();
        highway = in.readString();
        name = in.readString();
        icon = in.readString();
        x = in.readDouble();
        y = in.readDouble();
        // The Short flags are sent as strings; since writeToParcel writes "0" for null, a null
        // flag comes back as 0, never null.
        oneway = Short.valueOf(in.readString());
        bridge = Short.valueOf(in.readString());
        tunnel = Short.valueOf(in.readString());
    }

    public static final Creator<Road> CREATOR = new Creator<Road>() {
        @Override
        public Road createFromParcel(Parcel in) {
            return new Road(in);
        }

        @Override
        public Road[] newArray(int size) {
            return new Road[size];
        }
    };

    /**
     * True only when the name is non-null, non-empty and not equal to the road_no_name resource
     * text. The result is cached on the first call, so later calls ignore a changed name or
     * context.
     */
    public boolean hasName(Context context) {
        if (hasName == null) {
            hasName = this.name != null && !this.name.isEmpty() && !this.name.equals(context.getString(R.string.road_no_name));
        }
        return hasName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeString(highway);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeDouble(x);
        dest.writeDouble(y);
        dest.writeString(oneway == null ? "0" : oneway.toString());
        dest.writeString(bridge == null ? "0" : bridge.toString());
        dest.writeString(tunnel == null ? "0" : tunnel.toString());
    }
}
