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
 * Preference that stores the seekbar progress as an int. The label shows progress times
 * INCREMENT_STEP, and 0 is shown as the default alarm sound.
 */
public class AlarmSoundSeekBarPreference extends Preference implements
		SeekBar.OnSeekBarChangeListener {

	private final int INCREMENT_STEP = 5;

	private TextView seekbarTextView;
	private int currentProgress;

	public AlarmSoundSeekBarPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		setLayoutResource(R.layout.preference_alarm_sound_seekbar);
	}

	public AlarmSoundSeekBarPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AlarmSoundSeekBarPreference(Context context) {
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

		SeekBar seekbar = (SeekBar) view.findViewById(R.id.alarmsound_seekbar);
		// Puts the thumb back at the stored value on every bind, because the row view can be
		// rebound.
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

		// The label follows every move, programmatic ones included, so it always matches the
		// thumb.
		setValueText(progress, seekbarTextView);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Saving and notifying once per gesture means listeners see one change, not every step.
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
	 * Sync the seekbar progress for the alarm sound with the current progress
	 *
	 * @param alarmSound The seekbar progress, 0 indicates the default alarm sound
	 */
	private void syncValueInternal(int alarmSound) {
		if (alarmSound != currentProgress) {
			currentProgress = alarmSound;
		}
	}

	/**
	 * Sets the text for the TextView based on the current progress value from the Seekbar
	 * @param progress Seekbar progress value
	 * @param textView TextView with the text to set
	 */
	private void setValueText(int progress, TextView textView) {
		if (progress == 0) {
			textView.setText(getContext().getString(R.string.alarm_sound_default));
		} else {
			// For example, progress 3 shows "15" plus the unit string.
			textView.setText(progress * INCREMENT_STEP + " " + getContext().getString(R.string.alarm_sound_time_unit));
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// An XML default that is not set reads as 0.
		return a.getInt(index, 0);
	}
}
