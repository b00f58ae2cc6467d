/*
 * Describes a reported problem with a road: ids, a name correction, flags for shape, public
 * access, closure and U-turn, direction and access-limit error kinds, notes, the old name, shape
 * text, highway and an x, y position. It can be sent as an Android Parcel or through Java
 * serialization. Strings start empty and both enums start at None, so an instance from the no-arg
 * constructor can be written to a parcel as it is.
 */
package org.zenvevex.neshan.model2;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class RoadError implements Parcelable, Serializable {
    public int id;
    public int roadId;
    public boolean invalidName;
    public String newName = "";
    public boolean shapeError;
    public boolean roadPublic;
    public boolean closed;
    public boolean uturn;
    public DirectionErrorType directionError = DirectionErrorType.None;
    public LimitAccessErrorType limitAccessError = LimitAccessErrorType.None;
    public String description = "";
    public String oldName = "";
    public String shape = "";
    public String highway = "";
    public double x;
    public double y;

    public RoadError() {
    }

    /**
     * Field order here must mirror writeToParcel exactly, and that order differs from declaration
     * order: the enums come after highway, not after uturn.
     */
    protected RoadError(Parcel in) {
        id = in.readInt();
        roadId = in.readInt();
        invalidName = in.readByte() != 0;
        newName = in.readString();
        shapeError = in.readByte() != 0;
        roadPublic = in.readByte() != 0;
        closed = in.readByte() != 0;
        uturn = in.readByte() != 0;
        description = in.readString();
        oldName = in.readString();
        shape = in.readString();
        highway = in.readString();
        // Enums are read back by ordinal in the same slot writeToParcel uses; an ordinal past the
        // end of values() throws ArrayIndexOutOfBoundsException.
        directionError = DirectionErrorType.values()[in.readInt()];
        limitAccessError = LimitAccessErrorType.values()[in.readInt()];
        x = in.readDouble();
        y = in.readDouble();
    }

    public static final Creator<RoadError> CREATOR = new Creator<RoadError>() {
        @Override
        public RoadError createFromParcel(Parcel in) {
            return new RoadError(in);
        }

        @Override
        public RoadError[] newArray(int size) {
            return new RoadError[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(roadId);
        dest.writeByte((byte) (invalidName ? 1 : 0));
        dest.writeString(newName);
        dest.writeByte((byte) (shapeError ? 1 : 0));
        dest.writeByte((byte) (roadPublic ? 1 : 0));
        dest.writeByte((byte) (closed ? 1 : 0));
        dest.writeByte((byte) (uturn ? 1 : 0));
        dest.writeString(description);
        dest.writeString(oldName);
        dest.writeString(shape);
        dest.writeString(highway);
        // ordinal() throws on a null enum, so the None defaults must not be replaced by null
        // before writing.
        dest.writeInt(directionError.ordinal());
        dest.writeInt(limitAccessError.ordinal());
        dest.writeDouble(x);
        dest.writeDouble(y);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // Prints under the label RoadErrorsEntity.
        return "RoadErrorsEntity{" +
                "id=" + id +
                ", roadId=" + roadId +
                ", name=" + invalidName +
                ", newName='" + newName + '\'' +
                ", shapeError=" + shapeError +
                ", directionError=" + directionError +
                ", roadPublic=" + roadPublic +
                ", closed=" + closed +
                ", limitAccessError=" + limitAccessError +
                ", uturn=" + uturn +
                ", description='" + description + '\'' +
                ", oldName='" + oldName + '\'' +
                ", shape='" + shape + '\'' +
                ", highway=" + highway +
                ", x=" + x +
                ", y=" + y +
                '}';
    }

    /**
     * Stored as an ordinal in parcels, so new constants belong at the end; inserting or reordering
     * constants shifts the meaning of data already written.
     */
    public enum DirectionErrorType {
        None, Oneway, Twoway, WrongOneway
    }

    /**
     * Same ordinal encoding as DirectionErrorType, with None first as the default.
     */
    public enum LimitAccessErrorType {
        None, UnderConstruction, Excavation, Asphalt, Etc
    }
}
