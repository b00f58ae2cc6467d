/*
 * Carries a result code, a time value and two lists of Follower, following and followers, as an
 * Android Parcelable so the whole set can pass between components in one parcel.
 */
package org.zenvevex.neshan.model2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FollowStatus implements Parcelable {

    public int code;
    public long time;
    public ArrayList<Follower> followings;
    public ArrayList<Follower> followers;

    /**
     * Reads in the exact order writeToParcel writes; a null list is written as a marker and comes
     * back as null, not as an empty list.
     */
    protected FollowStatus(Parcel in) {
        code = in.readInt();
        time = in.readLong();
        followings = in.createTypedArrayList(Follower.CREATOR);
        followers = in.createTypedArrayList(Follower.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeLong(time);
        dest.writeTypedList(followings);
        dest.writeTypedList(followers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FollowStatus> CREATOR = new Creator<FollowStatus>() {
        @Override
        public FollowStatus createFromParcel(Parcel in) {
            return new FollowStatus(in);
        }

        @Override
        public FollowStatus[] newArray(int size) {
            return new FollowStatus[size];
        }
    };
}
