/*
 * A text view that shows the device's Android release and API level, built once from the platform
 * Build values. For example, release "10" with SDK level 29 gives "Android 10 (API-29)".
 */
package dk.dravavia.swanmobile.util.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class AndroidVersionView extends AppCompatTextView {

	private static final String TAG = "AppVersionView";

	public AndroidVersionView(final Context context) {
		super(context);

		setup();
	}

	public AndroidVersionView(final Context context, @Nullable final AttributeSet attrs) {
		super(context, attrs);

		setup();
	}

	public AndroidVersionView(final Context context, @Nullable final AttributeSet attrs,
	                          final int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setup();
	}

	/**
	 * Every constructor calls this, so the label is filled in however the view is created.
	 */
	private void setup() {
		final String versionString = "Android " +
				Build.VERSION.RELEASE +
				" (API-" + Build.VERSION.SDK_INT + ")";
		if(isInEditMode()) {
			setText(versionString);
		} else {
			setText(versionString);
		}
	}
}
