/*
 * Keeps its own list of groups. replaceAll resets the list and redraws everything, while update
 * replaces one group found by name and redraws only that row. The toggle listener is handed to a
 * row's holder each time the row is bound.
 */
package dk.dravavia.swanmobile.util.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.group.Group;
import dk.dravavia.swanmobile.util.listener.GroupStateChangeListener;
import dk.dravavia.swanmobile.util.ui.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Group rows in the order given. Subscription toggles on a row go to the
 * {@link GroupStateChangeListener}.
 */
public class GroupRecyclerAdapter extends RecyclerView.Adapter<GroupViewHolder> {

    private final List<Group> groups = new ArrayList<>();
    /**
     * A holder keeps the listener it got at its last bind, so setting a new one reaches a row only
     * when it is bound again.
     */
    private GroupStateChangeListener groupStateChangeListener;

    public void setGroupStateChangeListener(GroupStateChangeListener listener) {
        this.groupStateChangeListener = listener;
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false);
        return new GroupViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupViewHolder holder, int position) {
        // Set on every bind because holders are recycled between rows.
        holder.setGroupStateChangeListener(groupStateChangeListener);
        holder.setGroup(groups.get(position));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public void replaceAll(List<Group> newGroups) {
        groups.clear();
        groups.addAll(newGroups);
        notifyDataSetChanged();
    }

    /**
     * Replaces and redraws the row of the group with the same name.
     */
    public void update(Group group) {
        // Linear search by name: only the first match is replaced. With no match nothing changes,
        // and the group is not added.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getName().equals(group.getName())) {
                groups.set(i, group);
                notifyItemChanged(i);
                return;
            }
        }
    }
}
