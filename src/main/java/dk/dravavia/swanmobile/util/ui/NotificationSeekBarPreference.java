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

/**
 * Works like the alarm sound preference, but the label is offset by one: 0 means off and 1 means a
 * delay of 0 units.
 */
public class NotificationSeekBarPreference extends Preference implements
		SeekBar.OnSeekBarChangeListener {

	private final int INCREMENT_STEP = 5;

	private TextView seekbarTextView;
	private int currentProgress;

	public NotificationSeekBarPreference(Context context, AttributeSet attrs,
	                                     int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.preference_notification_seekbar);
	}

	public NotificationSeekBarPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NotificationSeekBarPreference(Context context) {
		this(context, null);
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder view) {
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

		SeekBar seekbar = (SeekBar) view.findViewById(R.id.notification_seekbar);
		// Puts the thumb back at the stored value on every bind.
		seekbar.setProgress(currentProgress);
		seekbar.setOnSeekBarChangeListener(this);

		// Set default text value for seekbar
		seekbarTextView = (TextView) view.findViewById(R.id.text_seekbar);
		setValueText(currentProgress, seekbarTextView);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			// Only user moves update currentProgress; the value is saved and reported when the
			// drag ends.
			syncValueInternal(progress);
		}

		// The label follows every move, programmatic ones included.
		setValueText(progress, seekbarTextView);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Saving and notifying once per gesture gives listeners one change rather than one per
		// step.
		currentProgress = seekBar.getProgress();

		// A listener that returns false rejects the value, and it is then not saved.
		if (callChangeListener(Integer.valueOf(currentProgress)) && shouldPersist()) {
			persistInt(currentProgress);
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When restoring, currentProgress is the fallback if nothing has been stored yet.
		syncValueInternal(restorePersistedValue ? getPersistedInt(currentProgress)
				: (Integer) defaultValue);
	}

	/**
	 * Sync the seekbar progress for the notification delay with the current progress
	 *
	 * @param alarmDelay The seekbar progress, 0 indicates that the delay is off
	 */
	private void syncValueInternal(int alarmDelay) {
		if (alarmDelay != currentProgress) {
			currentProgress = alarmDelay;
		}
	}

	/**
	 * Sets the text for the TextView based on the current progress value from the Seekbar
	 * @param progress Seekbar progress value
	 * @param textView TextView with the text to set
	 */
	private void setValueText(int progress, TextView textView) {
		if (progress == 0) {
			textView.setText(getContext().getString(R.string.notification_delay_off));
		} else {
			// For example, progress 1 shows "0" and progress 4 shows "15", each followed by the
			// unit string.
			textView.setText((progress - 1) * INCREMENT_STEP + " " + getContext().getString(R.string.notification_delay_unit));
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// An XML default that is not set reads as 0.
		return a.getInt(index, 0);
	}
}
