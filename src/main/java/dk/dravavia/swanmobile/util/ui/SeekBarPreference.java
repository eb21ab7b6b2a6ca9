/*
 * A preference row with a seek bar whose integer value lives in currentProgress and is saved as an
 * int. onSetInitialValue seeds the value from storage or from the XML default, which is 0 when
 * absent. Each bind pushes the value into the bar and registers this object as its listener. User
 * drags update currentProgress as they happen. The value is offered to the change listener and
 * persisted only when the touch ends.
 */
package dk.dravavia.swanmobile.util.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import dk.dravavia.swanmobile.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {

	/**
	 * The value drawn into the bar at each bind and saved when a touch ends.
	 */
	private int currentProgress;

	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.preference_seekbar);
	}

	public SeekBarPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SeekBarPreference(Context context) {
		this(context, null);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder view) {
		// The base bind applies the enabled state and click handling to the row.
		super.onBindViewHolder(view);

		TextView titleView = (TextView) view.findViewById(android.R.id.title);
		if (titleView != null) {
			final CharSequence title = getTitle();
			if (!TextUtils.isEmpty(title)) {
				titleView.setText(title);
				titleView.setVisibility(View.VISIBLE);
			} else {
				titleView.setVisibility(View.GONE);
			}
		}

		TextView summaryView = (TextView) view.findViewById(android.R.id.summary);
		if (summaryView != null) {
			final CharSequence summary = getSummary();
			if (!TextUtils.isEmpty(summary)) {
				summaryView.setText(summary);
				summaryView.setVisibility(View.VISIBLE);
			} else {
				summaryView.setVisibility(View.GONE);
			}
		}

		// Allow dividers above and below this preference
		view.setDividerAllowedAbove(true);
		view.setDividerAllowedBelow(true);

		SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekbar);
		// SeekBar clamps values outside its range, so a stored value above the bar's max shows as
		// max.
		seekbar.setProgress(currentProgress);
		seekbar.setOnSeekBarChangeListener(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Programmatic changes are ignored here, and dragging alone saves nothing.
		if (fromUser) syncValueInternal(progress);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Reads the final thumb position from the bar, so the saved value matches what the user
		// released on.
		currentProgress = seekBar.getProgress();

		// A listener that returns false rejects the value, and it is then not saved.
		if (callChangeListener(Integer.valueOf(currentProgress)) && shouldPersist()) {
			persistInt(currentProgress);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, the current value is the fallback if nothing is stored yet, which is 0
		// on a new instance.
		syncValueInternal(restorePersistedValue ? getPersistedInt(currentProgress) :
				(Integer) defaultValue);
	}

	/**
	 * Sync the seek bar with the current progress
	 *
	 * @param progress The new progress of the seek bar
	 */
	private void syncValueInternal(int progress) {
		if (progress != currentProgress) {
			currentProgress = progress;
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A default attribute given without a readable integer falls back to 0.
		return a.getInt(index, 0);
	}
}
