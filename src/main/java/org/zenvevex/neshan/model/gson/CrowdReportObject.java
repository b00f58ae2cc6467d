/*
 * Holds one crowd-report entry, either a report or a link, with its texts, icon, item choices and
 * nested child entries. It is built from a JSON array by parsJsonArray and can pass between
 * Android components as a Parcelable, written by writeToParcel and rebuilt by CREATOR through the
 * protected constructor.
 */
package org.zenvevex.neshan.model.gson;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CrowdReportObject implements Parcelable {
    public String key;
    public String title;
    public String itemTitle;
    public String icon;
    public List<String> items;
    public boolean active;
    public List<CrowdReportObject> child; // if not null then this item have child.

    public CrowdReportUiType type;

    protected CrowdReportObject(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; changing one side without
        // the other shifts every later value.
        key = in.readString();
        title = in.readString();
        itemTitle = in.readString();
        icon = in.readString();
        items = in.createStringArrayList();
        active = in.readByte() != 0;
        // Child entries are rebuilt recursively through this same CREATOR.
        child = in.createTypedArrayList(CREATOR);
        type = (CrowdReportUiType) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(title);
        dest.writeString(itemTitle);
        dest.writeString(icon);
        dest.writeStringList(items);
        // The boolean travels as one byte, 1 or 0, and the constructor reads any nonzero byte as
        // true.
        dest.writeByte((byte) (active ? 1 : 0));
        dest.writeTypedList(child);
        dest.writeSerializable(type);
    }

    public static final Creator<CrowdReportObject> CREATOR = new Creator<CrowdReportObject>() {
        @Override
        public CrowdReportObject createFromParcel(Parcel in) {
            return new CrowdReportObject(in);
        }

        @Override
        public CrowdReportObject[] newArray(int size) {
            return new CrowdReportObject[size];
        }
    };

    public static List<CrowdReportObject> parsJsonArray(String str) {
        try {
            return Arrays.asList(new GsonBuilder().create().fromJson(str, CrowdReportObject[].class));
        } catch (Exception e1) {
        }
        return new ArrayList<>();
    }


    public enum CrowdReportUiType {
        REPORT, LINK
    }

}
