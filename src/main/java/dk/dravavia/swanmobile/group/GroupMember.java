/*
 * Holds one group member, known only by a phone string that Gson reads from the JSON key memberNo.
 * In a Parcel the member is a single string, written by writeToParcel and read back by the private
 * constructor.
 */
package dk.dravavia.swanmobile.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class GroupMember implements Parcelable {

    /**
     * The phone value comes from the JSON key memberNo.
     */
    @SerializedName("memberNo")
    private final String phone;

    public GroupMember(final String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }

    /*
     * Parcelable
     */

    public static final Creator<GroupMember> CREATOR = new Creator<GroupMember>() {
        @Override
        public GroupMember createFromParcel(final Parcel in) {
            return new GroupMember(in);
        }

        @Override
        public GroupMember[] newArray(final int size) {
            return new GroupMember[size];
        }
    };

    private GroupMember(final Parcel in) {
        phone = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The parcel holds only this string, so the private constructor reads exactly one string
        // back.
        dest.writeString(phone);
    }
}
