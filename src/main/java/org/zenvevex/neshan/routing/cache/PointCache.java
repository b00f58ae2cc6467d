/*
 * Holds one map point (title, detail, icon name, coordinates, layer, storage id and bus or road
 * flags) so it can be kept as JSON text and passed between Android components as a Parcel. It is
 * filled field by field, from a PoiItem, or through fromJson, and toJson writes the matching keys
 * back out. The Parcel path and the JSON path carry different field sets: only the JSON form keeps
 * bus data, subtitle, extra info and the custom, external and distance-hidden flags, and only the
 * Parcel form keeps storageId and distance.
 */
package org.zenvevex.neshan.routing.cache;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.map.markers.PoiItem;

public class PointCache implements Parcelable {
    /**
     * Zero until set; fromJson also gives 0 when the "id" key is absent, since optInt falls back
     * to 0.
     */
    private int id = 0;
    private String title = "", detail = "", icon = "", layerName = "";
    private boolean road, busStation, busLine, transparent;
    /**
     * distance starts at -1 and stays there after the PoiItem constructor and after fromJson,
     * neither of which sets it; only setDistance or a Parcel read changes it. x and y start at 0.
     */
    private double x, y, distance = -1;
    private long storageId;
    /**
     * lineNumber starts empty while busDirection starts null; after fromJson both are empty
     * strings when their keys are absent, because the one-argument optString returns "" for a
     * missing key.
     */
    private String lineNumber = "", busDirection;
    /**
     * subtitle, extraInfo and extraData stay null unless set; extraInfo and extraData have no
     * setters and are filled only by fromJson.
     */
    private String subtitle, extraInfo, extraData;
    /**
     * external and distanceHidden have no setters and are filled only by the PoiItem constructor
     * and fromJson; custom can also be set through setDefault.
     */
    private boolean custom, external, distanceHidden;


    /**
     * Android rebuilds instances through this static field when reading a Parcel. It uses the raw
     * Creator type, so the overridden methods return Object and hand off to the typed helpers
     * above them.
     */
    public static final Creator<PointCache> CREATOR = new Creator() {
        public PointCache fromParcel(Parcel source) {
            return new PointCache(source);
        }

        public PointCache[] newArray2(int size) {
            return new PointCache[size];
        }

        @Override
        public Object[] newArray(int i) {
            return newArray2(i);
        }

        @Override
        public Object createFromParcel(Parcel parcel) {
            return fromParcel(parcel);
        }
    };

    public PointCache() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: id, title, detail, icon, road, transparent,
     * x, y, storageId, layerName, distance. Changing one side without the other shifts every later
     * read. Fields outside this list keep their declared initial values.
     */
    protected PointCache(Parcel in) {
        id = in.readInt();
        title = in.readString();
        detail = in.readString();
        icon = in.readString();
        // Booleans travel as single bytes; any non-zero byte reads back as true.
        road = in.readByte() != 0;
        transparent = in.readByte() != 0;
        x = in.readDouble();
        y = in.readDouble();
        storageId = in.readLong();
        layerName = in.readString();
        distance = in.readDouble();
    }

    /**
     * A PoiItem without a position is stored at (0, 0) with its distance hidden. distance is not
     * copied, so it keeps its default of -1.
     */
    public PointCache(PoiItem p) {
        setId(p.getId());
        setTitle(p.getTitle());
        setDetail(p.getDetail());
        if (p.getPosition() != null) {
            setX(p.getPosition().getX());
            setY(p.getPosition().getY());
        } else {
            setX(0);
            setY(0);
        }
        setIcon(p.getIconType());
        setLayerName(p.getLayerName());
        setStorageId(p.getStorageId());
        setBusLine(p.isBusLine());
        setBusStation(p.isBusStation());
        setLineNumber(p.getLineNumber());
        setTransparent(p.isTransparent());
        setBusDirection(p.getBusDirection());
        setRoad(p.isRoad());
        setSubtitle(p.getDescription());
        // Roads, bus lines and stations are no stored points: a pick rebuilds them from these fields.
        external = p.isRoad() || p.isBusLine() || p.isBusStation();
        distanceHidden = p.getPosition() == null;
    }

    /**
     * Builds the text that fromJson reads back. JSONObject.put drops a key whose value is null, so
     * a null subtitle, busDirection, extraInfo or extraData leaves its key out. put also throws
     * JSONException for a NaN or infinite x or y. storageId and distance are not written.
     */
    public String toJson() throws JSONException {
        JSONObject ob = new JSONObject();
        ob.put("id", getId());
        ob.put("title", getTitle());
        ob.put("detail", getDetail());
        ob.put("icon", getIcon());
        ob.put("isRoad", isRoad());
        ob.put("x", getX());
        ob.put("y", getY());
        ob.put("layer_name", getLayerName());
        ob.put("transparent", isTransparent());
        ob.put("isBusLine", isBusLine());
        ob.put("isBusStation", isBusStation());
        ob.put("lineNumber", getLineNumber());
        ob.put("bus_direction", getBusDirection());
        ob.put("subtitle", getSubtitle());
        ob.put("custom", isCustom());
        ob.put("external", isExternal());
        ob.put("distance_hidden", isDistanceHidden());
        ob.put("extra_info", getExtraInfo());
        ob.put("extra_data", getExtraData());
        return ob.toString();
    }


    /**
     * Returns a new PointCache built from the text and leaves this instance untouched, so any
     * instance can act as the parser. Missing keys fall back to org.json defaults: 0 for id, NaN
     * for x and y, false for flags, and "" for one-argument optString calls.
     */
    public PointCache fromJson(String json) throws JSONException {
        JSONObject ob = new JSONObject(json);
        PointCache poi = new PointCache();
        poi.setId(ob.optInt("id"));
        poi.setTitle(ob.optString("title"));
        // detail, layer_name and transparent are assigned only when their keys are present, so a
        // missing key keeps the field's initial value rather than the optString or optBoolean
        // default.
        if (ob.has("detail"))
            poi.setDetail(ob.optString("detail"));
        poi.setIcon(ob.optString("icon"));
        poi.setRoad(ob.optBoolean("isRoad"));
        poi.setX(ob.optDouble("x"));
        poi.setY(ob.optDouble("y"));
        if (ob.has("layer_name"))
            poi.setLayerName(ob.optString("layer_name"));
        if (ob.has("transparent"))
            poi.setTransparent(ob.optBoolean("transparent"));
        poi.setBusLine(ob.optBoolean("isBusLine"));
        poi.setBusStation(ob.optBoolean("isBusStation"));
        poi.setLineNumber(ob.optString("lineNumber"));
        poi.setBusDirection(ob.optString("bus_direction"));
        // The null fallback keeps subtitle, extraInfo and extraData null when toJson left their
        // keys out, so a null value survives a round trip. bus_direction, read above without a
        // fallback, comes back as "" instead.
        poi.subtitle = ob.optString("subtitle", null);
        poi.custom = ob.optBoolean("custom");
        poi.external = ob.optBoolean("external");
        poi.distanceHidden = ob.optBoolean("distance_hidden");
        poi.extraInfo = ob.optString("extra_info", null);
        poi.extraData = ob.optString("extra_data", null);
        return poi;

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Stores the name for a numeric type. For example, setIcon(2) stores "boulevard". See
     * iconNameForType for the mapping.
     */
    public void setIcon(int iconType) {
        this.icon = iconNameForType(iconType);
    }

    /**
     * The icon name is the item's type.
     */
    public String getType() {
        return icon;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * A seeded default entry is custom: it is not a stored point.
     */
    public void setDefault(boolean isDefault) {
        this.custom = isDefault;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isExternal() {
        return external;
    }

    public boolean isDistanceHidden() {
        return distanceHidden;
    }

    public String getExtraInfo() {
        return extraInfo;
    }

    public String getExtraData() {
        return extraData;
    }

    /**
     * Returns the same flag as isTransparent.
     */
    public boolean hasTransparentWarning() {
        return transparent;
    }

    public boolean isRoad() {
        return road;
    }

    public void setRoad(boolean road) {
        this.road = road;
    }

    public boolean isBusStation() {
        return busStation;
    }

    public void setBusStation(boolean busStation) {
        this.busStation = busStation;
    }

    public boolean isBusLine() {
        return busLine;
    }

    public void setBusLine(boolean busLine) {
        this.busLine = busLine;
    }

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }

    public long getStorageId() {
        return storageId;
    }

    public void setStorageId(long storageId) {
        this.storageId = storageId;
    }

    public String getLayerName() {
        return layerName;
    }

    public void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    @Override
    public String toString() {
        return "PointCache{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", detail='" + detail + '\'' +
                ", icon='" + icon + '\'' +
                ", isRoad=" + road +
                ", isTransparent=" + transparent +
                ", x=" + x +
                ", y=" + y +
                ", storageID=" + storageId +
                ", layerName='" + layerName + '\'' +
                ", distance=" + distance +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must write in the same order the Parcel constructor reads. Booleans go out as 1 or 0 bytes,
     * and the flags argument i is not used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(id);
        parcel.writeString(title);
        parcel.writeString(detail);
        parcel.writeString(icon);
        parcel.writeByte((byte) (road ? 1 : 0));
        parcel.writeByte((byte) (transparent ? 1 : 0));
        parcel.writeDouble(x);
        parcel.writeDouble(y);
        parcel.writeLong(storageId);
        parcel.writeString(layerName);
        parcel.writeDouble(distance);
    }

    public String getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getBusDirection() {
        return busDirection;
    }

    public void setBusDirection(String busDirection) {
        this.busDirection = busDirection;
    }

    /**
     * Converts given icon type to an icon name.
     *
     * @param type icon type.
     * @return icon name.
     */
    private String iconNameForType(int type) {
        // Every branch overwrites this initial value. Type 3 and any unlisted value, for example
        // 7, both end as "street", while -1 gives "area".
        String icon_name = "street";
        switch (type) {
            case 0:
                icon_name = "square";
                break;

            case 1:
                icon_name = "highway";
                break;

            case 2:
                icon_name = "boulevard";
                break;

            case 3:
                icon_name = "street";
                break;

            case 4:
                icon_name = "alley";
                break;

            case -1:
                icon_name = "area";
                break;

            default:
                icon_name = "street";
                break;
        }

        return icon_name;
    }

}
