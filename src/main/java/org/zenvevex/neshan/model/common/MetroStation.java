/*
 * Represents a metro station read from a spatial database row, and lets it cross Android component
 * boundaries through Parcel. The row path reads every column inside one guarded block.
 * writeToParcel and the Parcel constructor must agree on one field order: id, title, titleEn,
 * lineNumber, x, y, tag, timing, price. Position keeps only the first coordinate of the stored
 * geometry.
 */
package org.zenvevex.neshan.model.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.vividsolutions.jts.geom.Geometry;

import org.h2gis.utilities.SpatialResultSet;
import org.talsario.core.MapPos;

public class MetroStation implements Parcelable {
    public int id;
    public String title;
    public String titleEn;
    public int lineNumber;
    public MapPos position;
    public String tag;
    public String timing;
    public String price;

    public MetroStation() {
    }

    public MetroStation(SpatialResultSet row) {
        readFrom(row);
    }

    private void readFrom(SpatialResultSet row) {
        // Any failure is printed and swallowed; fields read before it stay set and the rest keep
        // defaults, e.g. a missing TITLE_EN leaves titleEn, tag, timing and price null.
        try {
            this.id = row.getInt("ID");
            this.title = row.getString("TITLE");
            this.lineNumber = row.getInt("LINENUMBER");
            Geometry g = row.getGeometry("GEOMETRY");
            this.position = new MapPos(g.getCoordinate().x, g.getCoordinate().y);
            this.titleEn = row.getString("TITLE_EN");
            this.tag = row.getString("TAG");
            this.timing = row.getString("TIMING");
            this.price = row.getString("PRICE");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(titleEn);
        dest.writeInt(lineNumber);
        // Requires a non-null position, which is flattened into two doubles, x then y.
        dest.writeDouble(position.getX());
        dest.writeDouble(position.getY());
        dest.writeString(tag);
        dest.writeString(timing);
        dest.writeString(price);
    }

    protected MetroStation(Parcel in) {
        id = in.readInt();
        title = in.readString();
        titleEn = in.readString();
        lineNumber = in.readInt();
        // Java evaluates arguments left to right, so the first double read is x and the second is
        // y, matching the write order.
        position = new MapPos(in.readDouble(), in.readDouble());
        tag = in.readString();
        timing = in.readString();
        price = in.readString();
    }

    public static final Creator<MetroStation> CREATOR = new Creator<MetroStation>() {
        @Override
        public MetroStation createFromParcel(Parcel in) {
            return new MetroStation(in);
        }

        @Override
        public MetroStation[] newArray(int size) {
            return new MetroStation[size];
        }
    };

    @Override
    public String toString() {
        return "BottomSheetLayoutMetroStationItem{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", titleEn='" + titleEn + '\'' +
                ", lineNumber=" + lineNumber +
                ", pos=" + position +
                ", tag='" + tag + '\'' +
                ", timing='" + timing + '\'' +
                ", price='" + price + '\'' +
                '}';
    }
}
