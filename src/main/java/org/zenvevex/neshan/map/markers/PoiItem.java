/*
 * Holds one place of any kind as a flat set of fields that callers fill through setters after one
 * of the two public constructors. It crosses Android component boundaries as a Parcelable:
 * writeToParcel and the Parcel constructor must read and write the same fields in the same order.
 * addToLayer turns the item into one map marker whose size and metadata depend on the selected,
 * busStation and street flags. Several getters return the same field under different names, and
 * the private layer and editing rules are derived from layerId, playerId and editorId.
 */
package org.zenvevex.neshan.map.markers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import org.zenvevex.map.overlay.MarkerDataSource;
import org.zenvevex.neshan.data.profile.UserProfile;
import org.zenvevex.neshan.map.MapIcons;
import org.talsario.core.MapPos;
import org.talsario.styles.MarkerStyleBuilder;
import org.talsario.utils.BitmapUtils;
import org.talsario.vectorelements.Marker;

/**
 * A place shown on the map or in a list: a stored point, a search result, a road, a bus line or a
 * bus station. The layer id 20000 marks the user's own (private) places.
 */
public class PoiItem implements Parcelable {

    /**
     * Compared by isPrivate against layerId; getStatus exposes the same layerId.
     */
    public static final int PRIVATE_LAYER_ID = 20000;

    private int id;
    /**
     * May be null; the parcel then carries only a zero flag byte, and addToLayer draws nothing.
     */
    private MapPos position;
    private String title;
    private String description;
    private String type;
    /**
     * Road class ("highway", "street") of roads, otherwise the item's name column.
     */
    private String style;
    /**
     * Starts equal to style in the constructor and changes only through setName.
     */
    private String name;
    private String layerName;
    private String layerTitle;
    private String lineNumber;
    private String busDirection;
    private String playerName;
    private String editorName;
    private String extraInfo;
    private String extraData;
    private int playerId;
    private int editorId;
    private int serverId;
    private int group;
    private int layerId;
    private long storageId;
    private float zoom;
    private float level;
    private float score;
    /**
     * -1 means no distance has been measured; PointInfo.getSubtitle appends a distance only when
     * it is zero or more.
     */
    private double distance = -1;
    private boolean transparent;
    private boolean validated;
    private boolean trap;
    /**
     * Defaults to true here, but a parcelled item takes its value from the flag array.
     */
    private boolean point = true;
    private boolean street;
    private boolean busLine;
    private boolean busStation;
    private boolean custom;
    private boolean external;
    private boolean distanceHidden;
    /**
     * Defaults to true, so an item is editable unless a caller clears it; isEditable also needs a
     * matching signed-in user.
     */
    private boolean editable = true;
    private boolean selected;
    /**
     * An icon set on the item wins over the type icon in addToLayer and travels inside the parcel
     * with the rest of the item.
     */
    private Bitmap icon;

    /**
     * Required by Parcelable to rebuild items, and arrays of them, on the receiving side.
     */
    public static final Creator<PoiItem> CREATOR = new Creator<PoiItem>() {
        @Override
        public PoiItem createFromParcel(Parcel in) {
            return new PoiItem(in);
        }

        @Override
        public PoiItem[] newArray(int size) {
            return new PoiItem[size];
        }
    };

    /**
     * Leaves every other field at its default, such as distance -1 and point and editable true.
     */
    public PoiItem(int id, MapPos position, String title, String description, String type, String style) {
        this.id = id;
        this.position = position;
        this.title = title;
        this.description = description;
        this.type = type;
        this.style = style;
        this.name = style;
    }

    /**
     * ref is the layer name part of a compound bus-line id.
     */
    public PoiItem(int id, MapPos position, String title, String description, String type, String style, String ref) {
        this(id, position, title, description, type, style);
        this.layerName = ref;
    }

    /**
     * Reads strictly in writeToParcel's order: strings, then ints, the long, floats, distance, the
     * flag array and the icon; reordering one side shifts every later value.
     */
    protected PoiItem(Parcel in) {
        id = in.readInt();
        // A non-zero byte says two doubles follow; a zero byte leaves position null.
        if (in.readByte() != 0)
            position = new MapPos(in.readDouble(), in.readDouble());
        title = in.readString();
        description = in.readString();
        type = in.readString();
        style = in.readString();
        name = in.readString();
        layerName = in.readString();
        layerTitle = in.readString();
        lineNumber = in.readString();
        busDirection = in.readString();
        playerName = in.readString();
        editorName = in.readString();
        extraInfo = in.readString();
        extraData = in.readString();
        playerId = in.readInt();
        editorId = in.readInt();
        serverId = in.readInt();
        group = in.readInt();
        layerId = in.readInt();
        storageId = in.readLong();
        zoom = in.readFloat();
        level = in.readFloat();
        score = in.readFloat();
        distance = in.readDouble();
        // The array must be 12 long and in the same order as the one written, or the read flags
        // land on the wrong fields.
        boolean[] flags = new boolean[12];
        in.readBooleanArray(flags);
        transparent = flags[0];
        validated = flags[1];
        trap = flags[2];
        point = flags[3];
        street = flags[4];
        busLine = flags[5];
        busStation = flags[6];
        custom = flags[7];
        external = flags[8];
        distanceHidden = flags[9];
        editable = flags[10];
        selected = flags[11];
        icon = in.readParcelable(Bitmap.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // The presence byte lets a null position survive the round trip, because a MapPos cannot
        // be written directly.
        dest.writeByte((byte) (position != null ? 1 : 0));
        if (position != null) {
            dest.writeDouble(position.getX());
            dest.writeDouble(position.getY());
        }
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type);
        dest.writeString(style);
        dest.writeString(name);
        dest.writeString(layerName);
        dest.writeString(layerTitle);
        dest.writeString(lineNumber);
        dest.writeString(busDirection);
        dest.writeString(playerName);
        dest.writeString(editorName);
        dest.writeString(extraInfo);
        dest.writeString(extraData);
        dest.writeInt(playerId);
        dest.writeInt(editorId);
        dest.writeInt(serverId);
        dest.writeInt(group);
        dest.writeInt(layerId);
        dest.writeLong(storageId);
        dest.writeFloat(zoom);
        dest.writeFloat(level);
        dest.writeFloat(score);
        dest.writeDouble(distance);
        // Twelve booleans go as one array; a new flag must be added at the same index here and in
        // the Parcel constructor.
        dest.writeBooleanArray(new boolean[]{transparent, validated, trap, point, street, busLine,
                busStation, custom, external, distanceHidden, editable, selected});
        dest.writeParcelable(icon, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Adds a marker at the item's position, with its own icon or else its type's icon, carrying
     * "id" and "type" metadata for taps. An item without a position adds nothing.
     */
    public void addToLayer(Context context, MarkerDataSource layer) {
        if (position == null)
            return;
        // A missing icon falls back to the type's icon, then to the "empty" icon; a non-bitmap
        // drawable leaves the marker without a bitmap.
        Bitmap bitmap = icon;
        if (bitmap == null) {
            Drawable drawable = MapIcons.getIcon(context, type);
            if (drawable == null)
                drawable = MapIcons.getIcon(context, "empty");
            if (drawable instanceof BitmapDrawable)
                bitmap = ((BitmapDrawable) drawable).getBitmap();
        }
        MarkerStyleBuilder builder = new MarkerStyleBuilder();
        if (bitmap != null)
            builder.setBitmap(BitmapUtils.createBitmapFromAndroidBitmap(bitmap));
        // A selected item is drawn at 36 instead of 30, and overlap hiding is off so it always
        // stays visible.
        builder.setSize(selected ? 36 : 30);
        builder.setHideIfOverlapped(false);
        Marker marker = new Marker(position, builder.buildStyle());
        marker.setMetaDataElement("id", String.valueOf(id));
        // The type tag is "busstations" for a station, by flag or by type; otherwise a road gives
        // its own type, and null becomes "null", while any other item gives "point".
        marker.setMetaDataElement("type", busStation || "busstations".equals(type) ? "busstations"
                : street ? String.valueOf(type) : "point");
        layer.add(marker);
    }

    public int getId() {
        return id;
    }

    public MapPos getPosition() {
        return position;
    }

    /**
     * Same field as getPosition.
     */
    public MapPos getPos() {
        return position;
    }

    public void setPosition(MapPos position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * getDescription, getDetail and getAddress all return the description field.
     */
    public String getDetail() {
        return description;
    }

    public String getAddress() {
        return description;
    }

    public String getType() {
        return type;
    }

    /**
     * getType, getCategory, getKey and getIconType all return the type field.
     */
    public String getCategory() {
        return type;
    }

    public String getKey() {
        return type;
    }

    public String getIconType() {
        return type;
    }

    /**
     * The road class comes from style, which name initially copies but does not follow after
     * setName.
     */
    public String getRoadType() {
        return style;
    }

    /**
     * Returns layerTitle, which only setLayerTitle or a parcel fills.
     */
    public String getTypeName() {
        return layerTitle;
    }

    public void setLayerTitle(String layerTitle) {
        this.layerTitle = layerTitle;
    }

    public String getLayerName() {
        return layerName;
    }

    public Bitmap getIcon() {
        return icon;
    }

    public void setIcon(Bitmap icon) {
        this.icon = icon;
    }

    public long getStorageId() {
        return storageId;
    }

    public String getLineNumber() {
        return lineNumber;
    }

    /**
     * Same field as getLineNumber.
     */
    public String getNumber() {
        return lineNumber;
    }

    public void setLineNumber(String lineNumber) {
        this.lineNumber = lineNumber;
    }

    public String getBusDirection() {
        return busDirection;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public void setLevel(float level) {
        this.level = level;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    /**
     * The search score; searches rank by distance divided by it.
     */
    public float getWeight() {
        // Returns the value set by setScore; 0 until a search sets it.
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    /**
     * The layer decides the status: 20000 is a private place that is never sent.
     */
    public int getStatus() {
        return layerId;
    }

    /**
     * Same as getPlayerId: the creator of the place.
     */
    public int getOwnerId() {
        return playerId;
    }

    public int getPlayerId() {
        return playerId;
    }

    public void setPlayerId(int playerId) {
        this.playerId = playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public int getEditorId() {
        return editorId;
    }

    public void setEditorId(int editorId) {
        this.editorId = editorId;
    }

    public String getEditorName() {
        return editorName;
    }

    public void setEditorName(String editorName) {
        this.editorName = editorName;
    }

    public int getLayerId() {
        return layerId;
    }

    public void setLayerId(int layerId) {
        this.layerId = layerId;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setGroup(int group) {
        this.group = group;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    /**
     * A transparent point is awaiting validation.
     */
    public boolean hasWarning() {
        return transparent;
    }

    public boolean isTrap() {
        return trap;
    }

    public void setTrap(boolean trap) {
        this.trap = trap;
    }

    public boolean isValidated() {
        return validated;
    }

    /**
     * Sets the same field as setValidated.
     */
    public void setValidate(boolean validated) {
        this.validated = validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }

    public boolean isBusLine() {
        return busLine;
    }

    public void setBusLine(boolean busLine) {
        this.busLine = busLine;
    }

    public boolean isBusStation() {
        return busStation;
    }

    public void setBusStation(boolean busStation) {
        this.busStation = busStation;
    }

    public void setPoint(boolean point) {
        this.point = point;
    }

    public void setStreet(boolean street) {
        this.street = street;
    }

    /**
     * Reads the street flag set by setStreet, which also decides addToLayer's type tag.
     */
    public boolean isRoad() {
        return street;
    }

    /**
     * The signed-in user may edit a place that is not marked read-only and that he created or
     * last edited.
     */
    public boolean isEditable(Context context) {
        // All three must hold: the read-only flag is clear, a user is signed in, and that user's
        // id equals the creator's or the last editor's.
        UserProfile profile = UserProfile.getInstance(context);
        return editable && profile.isLoggedIn()
                && (playerId == profile.getPlayerId() || editorId == profile.getPlayerId());
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isPrivate() {
        // Only layerId 20000 counts; every other layer id, including 0, is not private.
        return layerId == PRIVATE_LAYER_ID;
    }

    /**
     * A stored place (positive id) opens its own detail sheet.
     */
    public boolean hasDetails() {
        // Zero and negative ids give false.
        return id > 0;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public void setDistanceHidden(boolean distanceHidden) {
        this.distanceHidden = distanceHidden;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setExtraData(String extraData) {
        this.extraData = extraData;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
