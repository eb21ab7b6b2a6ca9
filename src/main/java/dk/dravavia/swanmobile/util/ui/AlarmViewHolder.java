package dk.dravavia.swanmobile.util.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.alarm.Alarm;
import dk.dravavia.swanmobile.alarm.State;
import dk.dravavia.swanmobile.alarm.info.AlarmInfoActivity;

/**
 * Row for one alarm. Tapping it opens AlarmInfoActivity with the bound alarm in the
 * "archived_alarm" extra.
 */
public class AlarmViewHolder extends RecyclerView.ViewHolder {

	private final TextView alarmName;
	private final TextView alarmDateTime;
	private Alarm alarm;

	public AlarmViewHolder(View alarmLayout) {
		super(alarmLayout);

		// The listener reads the alarm field at click time, so it sends the alarm from the latest
		// set() call, or null before any call.
		alarmLayout.setOnClickListener((View view) -> {
			Context context = view.getContext();
			Intent intent = new Intent(context, AlarmInfoActivity.class);
			intent.putExtra("archived_alarm", alarm);

			context.startActivity(intent);
		});

		alarmName = (TextView) alarmLayout.findViewById(R.id.nameTv);
		alarmDateTime = (TextView) alarmLayout.findViewById(R.id.alarmDateTimeTv);
	}

	/**
	 * Sets the {@link Alarm} on this view holder
	 *
	 * @param alarm The {@link Alarm} for this view holder
	 */
	public void set(@NonNull final Alarm alarm) {
		this.alarm = alarm;

		setName(alarm.getName());
		setDateTime(alarm.getFormattedReceivedTime());
		setState(alarm.getState());
	}

	/**
	 * Sets the name for this view holder
	 *
	 * @param name The alarm name
	 */
	public void setName(String name) {
		alarmName.setText(name);
	}

	/**
	 * Sets the date and time for this view holder
	 *
	 * @param datetime The formatted datetime
	 */
	public void setDateTime(String datetime) {
		alarmDateTime.setText(datetime);
	}

	/**
	 * Sets the state for this view holder
	 *
	 * @param state State for the alarm
	 */
	public void setState(@NonNull State state) {
		final Context context = itemView.getContext();
		Drawable stateIcon;

		// Only ACCEPTED and REJECTED have their own icon; every other state shows the expired
		// icon.
		switch (state) {
			case ACCEPTED:
				stateIcon = AppCompatResources.getDrawable(context, R.drawable.ic_alarm_accepted);
				break;
			case REJECTED:
				stateIcon = AppCompatResources.getDrawable(context, R.drawable.ic_alarm_rejected);
				break;
			default:
				stateIcon = AppCompatResources.getDrawable(context, R.drawable.ic_alarm_expired);
		}

		// The icon goes on the left of the name and clears the other three slots, which replaces
		// the icon left by an earlier bind.
		alarmName.setCompoundDrawablesWithIntrinsicBounds(stateIcon, null, null, null);
	}
}
