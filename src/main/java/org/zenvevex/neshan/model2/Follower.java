/*
 * A Parcelable that pairs a player_id and a name with an always flag, and is the element type of
 * both lists in FollowStatus.
 */
package org.zenvevex.neshan.model2;

import android.os.Parcel;
import android.os.Parcelable;

public class Follower implements Parcelable {

    public int player_id;
    public String name;
    public boolean always;

    /**
     * Leaves every field at its default: 0, null and false.
     */
    public Follower() {
    }

    public Follower(int player_id, String name, boolean always) {
        this.player_id = player_id;
        this.name = name;
        this.always = always;
    }

    /**
     * Must match writeToParcel field for field; the flag travels as one byte, 1 for true, and any
     * nonzero byte reads back as true.
     */
    protected Follower(Parcel in) {
        player_id = in.readInt();
        name = in.readString();
        always = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(player_id);
        dest.writeString(name);
        dest.writeByte((byte) (always ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Follower> CREATOR = new Creator<Follower>() {
        @Override
        public Follower createFromParcel(Parcel in) {
            return new Follower(in);
        }

        @Override
        public Follower[] newArray(int size) {
            return new Follower[size];
        }
    };

}
