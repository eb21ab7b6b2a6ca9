/*
 * Keeps its own list of members, which replaceAll swaps wholesale before redrawing every row. The
 * own phone number, set separately, is checked at each bind to decide whether that row shows call
 * and SMS icons.
 */
package dk.dravavia.swanmobile.util.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.group.GroupMember;
import dk.dravavia.swanmobile.util.ui.GroupMemberViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Group member rows in the order given. The row whose number equals the own phone number exactly
 * gets no call or SMS icons.
 */
public class GroupMemberRecyclerAdapter extends RecyclerView.Adapter<GroupMemberViewHolder> {

    private final List<GroupMember> groupMembers = new ArrayList<>();
    /**
     * While null, no row matches it, so every row shows its icons.
     */
    private String ownPhoneNumber;

    /**
     * Nothing is redrawn here; rows pick up the new number only when they are next bound.
     */
    public void setOwnPhoneNumber(String ownPhoneNumber) {
        this.ownPhoneNumber = ownPhoneNumber;
    }

    @NonNull
    @Override
    public GroupMemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_member, parent, false);
        return new GroupMemberViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupMemberViewHolder holder, int position) {
        final String phone = groupMembers.get(position).getPhone();
        holder.setGroupMemberPhone(phone);
        // Rows are recycled, so the icons are set either way.
        if (phone != null && phone.equals(ownPhoneNumber)) {
            holder.hideCommunicationIcons();
        } else {
            holder.showCommunicationIcons();
        }
    }

    @Override
    public int getItemCount() {
        return groupMembers.size();
    }

    public void replaceAll(List<GroupMember> newGroupMembers) {
        // The entries are copied, so later additions or removals in the caller's list do not reach
        // the adapter.
        groupMembers.clear();
        groupMembers.addAll(newGroupMembers);
        notifyDataSetChanged();
    }
}
