/*
 * Models one group as received from the server and passes it between Android components in a
 * Parcel. Gson fills the fields from the JSON keys groupId, isMember and members. The Parcel form
 * writes the name, the subscription flag as one byte, and then the member list, and the private
 * constructor reads them back in that same order. Only the subscription flag can change after
 * construction.
 */
package dk.dravavia.swanmobile.group;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Group implements Parcelable {

    /**
     * The group's name comes from the JSON key groupId; there is no key called name.
     */
    @SerializedName("groupId")
    private final String name;
    @SerializedName("isMember")
    private       boolean hasSubscribed;
    /**
     * Each member in the list is a GroupMember, parsed from the members array.
     */
    @SerializedName("members")
    private final List<GroupMember> groupMembers;

    public String getName() {
        return name;
    }

    public boolean hasSubscribed() {
        return hasSubscribed;
    }

    /**
     * The presenter calls it only after the server accepts a subscribe or unsubscribe.
     */
    public void setSubscribed(boolean hasSubscribed) {
        this.hasSubscribed = hasSubscribed;
    }

    public List<GroupMember> getGroupMembers() {
        return groupMembers;
    }

    /*
     * Parcelable
     */

    public static final Creator<Group> CREATOR = new Creator<Group>() {
        @Override
        public Group createFromParcel(final Parcel in) {
            return new Group(in);
        }

        @Override
        public Group[] newArray(final int size) {
            return new Group[size];
        }
    };

    private Group(final Parcel in) {
        name = in.readString();
        // The flag is stored as one byte, 1 for true and 0 for false, matching writeToParcel; any
        // other byte would read as false.
        hasSubscribed = in.readByte() == 1;

        groupMembers = new ArrayList<>();
        // A new list is created and filled here; the class loader lets readList locate
        // GroupMember's CREATOR.
        in.readList(groupMembers, GroupMember.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the private constructor's read order; swapping two writes
        // would misread every later field.
        dest.writeString(name);
        dest.writeByte((byte) (hasSubscribed ? 1 : 0));
        dest.writeList(groupMembers);
    }
}
