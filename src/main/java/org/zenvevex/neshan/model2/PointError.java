/*
 * A Parcelable report against a point: ids of the report and of the point, a description, an image
 * URL and one PointErrorType. Instances come only from a parcel here, since the one constructor
 * reads from it.
 */
package org.zenvevex.neshan.model2;

import android.os.Parcel;
import android.os.Parcelable;

public class PointError implements Parcelable {
    public int pointErrorId;
    public int pointId;
    public String description;
    public String imageURL;
    public PointErrorType errorType;

    protected PointError(Parcel in) {
        pointErrorId = in.readInt();
        pointId = in.readInt();
        description = in.readString();
        imageURL = in.readString();
        // The type travels by constant name, so renaming a PointErrorType constant breaks parcels
        // written before the rename, and an unknown name throws IllegalArgumentException.
        errorType = PointErrorType.valueOf(in.readString());
    }

    public static final Creator<PointError> CREATOR = new Creator<PointError>() {
        @Override
        public PointError createFromParcel(Parcel in) {
            return new PointError(in);
        }

        @Override
        public PointError[] newArray(int size) {
            return new PointError[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pointErrorId);
        dest.writeInt(pointId);
        dest.writeString(description);
        dest.writeString(imageURL);
        // Needs errorType to be set; a null value throws here when name() is called.
        dest.writeString(errorType.name());
    }

    @Override
    public String toString() {
        // The label printed is PointErrorsEntity, not the class name.
        return "PointErrorsEntity{" +
                "pointErrorId=" + pointErrorId +
                ", pointId=" + pointId +
                ", description='" + description + '\'' +
                ", imageURL='" + imageURL + '\'' +
                ", errorType=" + errorType +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public enum PointErrorType {
        PermanentClose, NotExist, Transferred, IncorrectInformation, Duplicate
    }
}
