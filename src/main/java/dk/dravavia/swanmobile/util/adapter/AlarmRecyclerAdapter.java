package dk.dravavia.swanmobile.util.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.alarm.Alarm;
import dk.dravavia.swanmobile.util.ui.AlarmViewHolder;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Alarm rows kept in the order of the given comparator. Alarms are told apart by id; an alarm
 * added again with the same id replaces the shown one. Tapping a row is handled by
 * {@link AlarmViewHolder}, which opens the alarm's details.
 */
public class AlarmRecyclerAdapter extends RecyclerView.Adapter<AlarmViewHolder> {

    private final SortedList<Alarm> alarms;

    public AlarmRecyclerAdapter(final Comparator<Alarm> comparator) {
        alarms = new SortedList<>(Alarm.class, new SortedListAdapterCallback<Alarm>(this) {
            @Override
            public int compare(Alarm first, Alarm second) {
                return comparator.compare(first, second);
            }

            @Override
            public boolean areContentsTheSame(Alarm oldAlarm, Alarm newAlarm) {
                // Alarm.equals compares only the state, so the fields a row shows are compared.
                return oldAlarm.getState() == newAlarm.getState()
                        && Objects.equals(oldAlarm.getName(), newAlarm.getName())
                        && oldAlarm.getReceivedDateTime().equals(newAlarm.getReceivedDateTime());
            }

            @Override
            public boolean areItemsTheSame(Alarm first, Alarm second) {
                return first.getId().equals(second.getId());
            }
        });
    }

    @NonNull
    @Override
    public AlarmViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_alarm, parent, false);
        return new AlarmViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AlarmViewHolder holder, int position) {
        holder.set(alarms.get(position));
    }

    @Override
    public int getItemCount() {
        return alarms.size();
    }

    /**
     * Adds the alarms to the shown ones.
     */
    public void add(List<Alarm> newAlarms) {
        alarms.addAll(newAlarms);
    }

    /**
     * Shows exactly these alarms: the others are removed, the rest added or updated.
     */
    public void replaceAll(List<Alarm> newAlarms) {
        alarms.replaceAll(newAlarms);
    }
}
