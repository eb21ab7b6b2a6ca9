/*
 * Shows the device's status screen: the current availability, UID, battery, network link and
 * server connection. It acts as the view for a StatusPresenter, which receives the values and
 * calls back into the display methods here. Lifecycle callbacks get the system services and push
 * values into the presenter: connectivity in onCreate, and vibrator, telephony and the battery
 * broadcast in onStart. An availability change plays a connect or disconnect sound on the alarm
 * stream, vibrates, and schedules or cancels repeating StatusReceiver updates. Delayed work runs
 * on a single-thread scheduled executor, and view changes from other threads are posted to a
 * main-looper Handler.
 */
package dk.dravavia.swanmobile.status;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.snackbar.Snackbar;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.compat.MediaCompat;
import dk.dravavia.swanmobile.compat.VibratorCompat;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.uiddialog.UidDialogData;
import dk.dravavia.swanmobile.uiddialog.UidSettingsDialogFragment;
import dk.dravavia.swanmobile.util.Misc;
import dk.dravavia.swanmobile.util.listener.PhoneSignalListener;
import dk.dravavia.swanmobile.util.listener.QoSListener;
import dk.dravavia.swanmobile.util.listener.SignalStrengthChangeListener;
import dk.dravavia.swanmobile.util.scheduler.SchedulerCompat;
import dk.dravavia.swanmobile.util.service.QoSKeepAliveStatus;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Also receives signal-strength changes from PhoneSignalListener, QoS updates and media-player
 * completion, so these callbacks can arrive between the lifecycle steps below.
 */
public class StatusFragment extends Fragment implements MediaPlayer.OnCompletionListener,
													StatusDialogView, QoSListener, StatusView,
													SignalStrengthChangeListener {

	private static final String TAG = StatusFragment.class.getSimpleName();
	/**
	 * Length passed to VibratorCompat.vibrate on each availability change.
	 */
	private static final long VIBRATE_DURATION = 80;
	private        Context                        context;
	private        Logger                         logger;
	/**
	 * Built with the fragment rather than the view, so it outlives view recreation; onViewAttached
	 * and onViewDetached bind and unbind this fragment as its view.
	 */
	private final  StatusPresenter                statusPresenter          = new StatusPresenter();
	private        Vibrator                       vibrator;
	/**
	 * Pending tasks on the background executor; onDestroyView cancels each that is still running
	 * so none fires against a destroyed view.
	 */
	private        ScheduledFuture<?>             waitSound, waitSoundCompletion, waitDialog;
	private        ScheduledExecutorService       scheduledBackgroundExecutor;
	/**
	 * Bound to the main looper so callbacks from executor threads or listeners can update views
	 * safely.
	 */
	private final  Handler                        uiHandler                = new Handler(Looper.getMainLooper());
	private        MediaPlayer                    mediaPlayer;
	private        SharedPreferences              preferences;
	/**
	 * True from when a sound is set to start until one second after it completes; while true,
	 * onChanged defers the next sound instead of replacing the player.
	 */
	private        boolean                        isMediaPlayerActive;
	private        Button                         statusChangeBtn;
	private        TextView                       statusTv, uidTv, batteryPercentageTv,
												  connectionTv, serverConnectionTv;
	private        View                           rootView;
	private        Intent                         batteryStatus;
	private        ConnectivityManager            connectivityManager;
	private        ImageView                      batteryIv;
	private        TelephonyManager               telephonyManager;
	/**
	 * Resolved once in onCreate and used as the tint in setConnectionState.
	 */
	private        int                            darkGreen, darkRed;
	private        SchedulerCompat                schedulerCompat;
	private        UidSettingsDialogFragment      uidDialog;
	private        StatusWrapper                  statusWrapper            = new StatusWrapper();
	private 	   PhoneSignalListener            phoneSignalListener      = new PhoneSignalListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActivity() != null)
			connectivityManager = (ConnectivityManager) getActivity().getSystemService(
					Context.CONNECTIVITY_SERVICE
			);
		preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// With no stored preference the value is false, so a fresh install starts as UNAVAILABLE.
		final boolean available = preferences.getBoolean(getString(R.string.pref_availability), false);
		isMediaPlayerActive = false;
		statusPresenter.setCurrentAvailability(available ? Availability.AVAILABLE : Availability.UNAVAILABLE);
		statusPresenter.setAppVersion(Misc.getAppVersionName(getActivity()));
		statusPresenter.setOSVersion(Build.VERSION.RELEASE);
		statusPresenter.setLogger(new Logger(getActivity().getApplicationContext()));
		darkGreen = ContextCompat.getColor(getActivity(), R.color.dark_green);
		darkRed = ContextCompat.getColor(getActivity(), R.color.dark_red);
		schedulerCompat = new SchedulerCompat(getActivity().getApplicationContext());
		logger = new Logger(getActivity().getApplicationContext());
		logger.logInfoAsync(TAG, "fragment created");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_status, container, false);
		serverConnectionTv = (TextView) rootView.findViewById(R.id.serverConnectionTv);
		connectionTv = (TextView) rootView.findViewById(R.id.connectionTv);
		uidTv = (TextView) rootView.findViewById(R.id.uidTv);
		statusTv = (TextView) rootView.findViewById(R.id.currentStatusTv);
		batteryPercentageTv = (TextView) rootView.findViewById(R.id.batteryChargePercentageTv);
		batteryIv = (ImageView) rootView.findViewById(R.id.batteryIv);
		statusChangeBtn = (Button) rootView.findViewById(R.id.statusChangeBtn);
		// The button only asks the presenter to toggle; the presenter decides whether to confirm,
		// activate or deactivate.
		statusChangeBtn.setOnClickListener(view -> statusPresenter.changeAvailability());

		statusWrapper.setContext(context);
		statusPresenter.setWrapper(statusWrapper);
		// The wrapper is set first so the presenter has it as soon as it is attached.
		statusPresenter.onViewAttached(this);
		logger.logInfoAsync(TAG, "fragment view created");

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		syncConnectionState();

		if (getActivity() != null) {
			vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
			telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
			// Registering a null receiver for this sticky broadcast returns the last battery
			// intent without keeping a registration.
			batteryStatus = getActivity().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}

		phoneSignalListener.setListener(this);
		telephonyManager.listen(phoneSignalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

		// These calls need batteryStatus from the step above; getPowerStatus reads it directly.
		statusPresenter.setBatteryLevel(Misc.getBatteryLevel(batteryStatus));
		statusPresenter.setPowerStatus(getPowerStatus());
		statusPresenter.activateIfAvailable();
		statusPresenter.displayCurrentStatus();
		statusPresenter.setUID();
		statusPresenter.setServerConnectionStatus();
		logger.logInfoAsync(TAG, "fragment started");
	}

	@Override
	public void onResume() {
		super.onResume();
		// The sound, completion and dialog tasks are scheduled on this executor, made at the first
		// resume and kept until onDestroy shuts it down. Their isShutdown checks stop new work then.
		if (scheduledBackgroundExecutor == null)
			scheduledBackgroundExecutor = Executors.newSingleThreadScheduledExecutor();
		// Needs the executor created just above, since uidDialogWait checks isShutdown on it.
		uidDialogWait();

		// Registration is allowed by default; when the preference is off the button is disabled
		// and availability cannot be changed from here.
		if (preferences.getBoolean(getString(R.string.pref_enable_register), true))
			statusChangeBtn.setEnabled(true);
		else
			statusChangeBtn.setEnabled(false);
		logger.logInfoAsync(TAG, "fragment resumed");
	}

	@Override
	public void onStop() {
		super.onStop();

		if (mediaPlayer != null)
			mediaPlayer.release();
		phoneSignalListener.release();
		telephonyManager.listen(phoneSignalListener, PhoneStateListener.LISTEN_NONE);
		logger.logInfoAsync(TAG, "fragment stopped");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		statusPresenter.onViewDetached();

		if (waitSoundCompletion != null && !waitSoundCompletion.isDone())
			waitSoundCompletion.cancel(true);

		if (waitSound != null && !waitSound.isDone())
			waitSound.cancel(true);

		if (waitDialog != null && !waitDialog.isDone())
			waitDialog.cancel(true);
		logger.logInfoAsync(TAG, "fragment view destroyed");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// After shutdownNow, the isShutdown checks in soundWait, uidDialogWait and onCompletion
		// skip scheduling new tasks.
		if (scheduledBackgroundExecutor != null)
			scheduledBackgroundExecutor.shutdownNow();
		logger.logInfoAsync(TAG, "fragment destroyed");
	}

	@Override
	public void onAttach(Context context) {
		// Saved before super so it is available when onCreateView passes it to the wrapper;
		// onDetach clears it.
		this.context = context;
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		context = null;
	}

	/**
	 * Takes no arguments, so it is not the framework view callback and runs only when called
	 * directly.
	 */
	public void onViewCreated() {
		//get dialog data eg UID
		statusPresenter.getDialogData();
	}

	public void setBaseUrl(final String url) {
		statusPresenter.setBaseUrl(url);
	}

	public void setPhoneNumber(final String phoneNumber) {
		// setUID afterwards refreshes the displayed UID from the new number.
		statusPresenter.setPhoneNumber(phoneNumber);
		statusPresenter.setUID();
	}

	@Override
	public void updateUid(final String uid) {
		//set the phone number as the registered uid is the phone number
		statusPresenter.setPhoneNumber(uid);
		// Stored under the own-phone preference so the number persists beyond this fragment.
		preferences.edit().putString(getString(R.string.pref_own_phone), uid).apply();
	}

	/**
	 * AVAILABLE goes through activateIfAvailable; UNAVAILABLE records the state first, then
	 * deactivates, signing out of groups only when asked.
	 */
	public void setAvailability(Availability availability, boolean signOutGroups) {
		switch (availability) {
			case AVAILABLE:
				statusPresenter.activateIfAvailable();
				break;
			case UNAVAILABLE:
				statusPresenter.setCurrentAvailability(Availability.UNAVAILABLE);
				if (signOutGroups)
					statusPresenter.deactivate(GroupSignOut.GROUP_SIGN_OUT);
				else
					statusPresenter.deactivate(GroupSignOut.GROUP_UNCHANGED);
				break;
		}
	}

	@Override
	public void displayUID(final String uid) {
		if (getActivity() == null)
			return;

		if (uid == null)
			uidTv.setText(getString(R.string.uid));
		 else
			uidTv.setText(getString(R.string.uid) + " " + uid);
	}

	@Override
	public void displayBatteryImage(final int batteryLevel) {
		if (getActivity() == null)
			return;

		if (batteryLevel > 80)
			batteryIv.setImageResource(R.drawable.ic_battery_full);
		else if (batteryLevel > 29)
			batteryIv.setImageResource(R.drawable.ic_battery_ok);
		else if (batteryLevel > 19)
			batteryIv.setImageResource(R.drawable.ic_battery_warning);
		else
			batteryIv.setImageResource(R.drawable.ic_battery_critical);
	}

	@Override
	public void displayBatteryPercentage(final int batteryLevel) {
		// The text is set before the activity check, but the colour only when attached: above 29
		// green, 20 to 29 orange, otherwise red.
		batteryPercentageTv.setText(String.format(getString(R.string.battery_percentage), batteryLevel));

		if (getActivity() == null)
			return;

		if (batteryLevel > 29)
			batteryPercentageTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_green));
		else if (batteryLevel > 19)
			batteryPercentageTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.light_orange));
		else
			batteryPercentageTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_red));
	}

	@Override
	public void displayAvailability(final Availability availability) {
		uiHandler.post(() -> {
			if (getActivity() == null)
				return;

			if (availability == Availability.AVAILABLE) {
				statusTv.setText(getString(R.string.available));
				if (getActivity() != null)
					statusTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_green));
			} else if (availability == Availability.UNAVAILABLE) {
				statusTv.setText(getString(R.string.unavailable));
				if (getActivity() != null)
					statusTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_red));
			} else if (availability == Availability.OFFLINE_AVAILABLE) {
				statusTv.setText(getString(R.string.available));
				if (getActivity() != null)
					statusTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_grey));
			} else if (availability == Availability.OFFLINE_UNAVAILABLE) {
				statusTv.setText(getString(R.string.unavailable));
				if (getActivity() != null)
					statusTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_grey));
			} else if (availability == Availability.OFFLINE_AVAILABLE_TO_UNAVAILABLE) {
				statusTv.setText(getString(R.string.set_unavailable));
				if (getActivity() != null)
					statusTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_grey));
			} else if (availability == Availability.OFFLINE_UNAVAILABLE_TO_AVAILABLE) {
				statusTv.setText(getString(R.string.set_available));
				if (getActivity() != null)
					statusTv.setTextColor(ContextCompat.getColor(getActivity(), R.color.dark_grey));
			}
		});
		// Logged on the calling thread, so this can appear before the posted update has run.
		logger.logInfoAsync(TAG, "displayAvailability set to: " + availability);
	}

	@Override
	public void displayConfirmationDialog() {
		uiHandler.post(() -> {
			if (getActivity() == null)
				return;

			// The sign-out choice is read when the dialog is built, not when Yes is pressed.
			final GroupSignOut signOut = preferences.getBoolean(getString(R.string.pref_auto_signout_groups), false) ? GroupSignOut.GROUP_SIGN_OUT : GroupSignOut.GROUP_UNCHANGED;
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.unavailable)
					.setMessage(R.string.unavailable_message)
					.setPositiveButton(android.R.string.yes, (dialog, which) -> statusPresenter.deactivate(signOut))
					.setNegativeButton(android.R.string.no, (dialog, which) -> {
						// Declining restores AVAILABLE, since the presenter is waiting on this
						// answer.
						statusPresenter.setCurrentAvailability(Availability.AVAILABLE);
						dialog.dismiss();
					}).show();
		});
	}

	@Override
	public void handleServerConnectionChange(final boolean connected) {
		if (getActivity() == null)
			return;

		if (connected)
			serverConnectionTv.setVisibility(View.INVISIBLE);
		else
			serverConnectionTv.setVisibility(View.VISIBLE);
	}

	@Override
	public void onChanged(final Availability availability) {
		try {
			final AssetFileDescriptor afd = getResources().openRawResourceFd(availability == Availability.AVAILABLE ? R.raw.connect : R.raw.disconnect);

			if (isMediaPlayerActive)
				soundWait(afd);
			else {
				prepareMediaPlayer(afd);
				playSound(true);
			}
		} catch (IOException e) {
			Log.e(TAG, "onChanged: ", e);
		} finally {
			// Runs in finally, so repeating updates are scheduled or cancelled even if the sound
			// fails; the interval 30 * 60 * 1000 works out to 1,800,000.
			if (availability == Availability.AVAILABLE) {
				schedulerCompat.scheduleRepeating(StatusReceiver.class, 30 * 60 * 1000);
				logger.logInfoAsync(TAG, "schedule repeating phone status updates");
			} else {
				schedulerCompat.cancel(StatusReceiver.class);
				logger.logInfoAsync(TAG, "cancel repeating phone status updates");
			}
		}
	}

	/**
	 * Vibration happens whenever asked, whatever the sound preference is.
	 */
	private void playSound(boolean vibrate) {
		if (vibrate)
			vibrate();

		// The player only starts once prepareAsync finishes. If the alarm sound preference is off,
		// no prepared listener is set, so the player prepares but stays silent while the vibration
		// still happens.
		// The active flag is set only for a sound that will play, since onCompletion clears it.
		if (preferences.getBoolean(getContext().getString(R.string.pref_alarm_sound), true)) {
			isMediaPlayerActive = true;
			mediaPlayer.setOnPreparedListener(mp -> mp.start());
		}
	}

	/**
	 * Replaces any earlier player with a new one on the alarm stream. prepareAsync returns at
	 * once, and playback begins in the prepared listener that playSound may set.
	 */
	private void prepareMediaPlayer(AssetFileDescriptor afd) throws IOException {
		releaseMediaPlayer(); //release the previous MediaPlayer before creating a new one
		mediaPlayer = new MediaPlayer();
		MediaCompat.setAudioStream(mediaPlayer, AudioManager.STREAM_ALARM);
		mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// The player keeps its own copy of the descriptor.
		afd.close();
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.prepareAsync();
	}

	private void releaseMediaPlayer() {
		if (mediaPlayer != null)
			mediaPlayer.release();
	}

	/**
	 * Cancels any earlier deferred sound so only the latest change plays, one second later. For
	 * example, two changes half a second apart while a sound is active play only the second one.
	 */
	private void soundWait(AssetFileDescriptor afd) {
		if (waitSound != null && !waitSound.isDone())
			waitSound.cancel(true);

		if (!scheduledBackgroundExecutor.isShutdown())
			waitSound = scheduledBackgroundExecutor.schedule(() -> {
				try {
					prepareMediaPlayer(afd);
					playSound(true);
				} catch (IOException e) {
					Log.e(TAG, "IOException: failed to play availability sound", e);
				}
			}, 1000, TimeUnit.MILLISECONDS);
	}

	/**
	 * Shows the UID dialog two seconds after resume, but only if the preference is on (off by
	 * default) and the presenter's UID is null or empty.
	 */
	private void uidDialogWait() {
		if (preferences.getBoolean(getContext().getString(R.string.pref_show_empty_uid_dialog), false))
			if (statusPresenter.getUID() == null || statusPresenter.getUID().equals("")) {
				if (waitDialog != null && !waitDialog.isDone())
					waitDialog.cancel(true);

				if (!scheduledBackgroundExecutor.isShutdown()) {
					// Skips scheduling if a dialog with this tag is already shown, so resuming
					// repeatedly does not stack dialogs.
					if (getChildFragmentManager().findFragmentByTag("fragment_uid") != null)
						return;

					waitDialog = scheduledBackgroundExecutor.schedule(() -> {
						uidDialog = new UidSettingsDialogFragment();
						final FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
						final Fragment fragment = getChildFragmentManager().findFragmentByTag("fragment_uid");
						if (fragment != null)
							fragmentTransaction.remove(fragment);
						// The dialog is shown through this transaction and put on the back stack.
						fragmentTransaction.addToBackStack(null);
						uidDialog.show(fragmentTransaction, "fragment_uid");
					}, 2000, TimeUnit.MILLISECONDS);
				}
			}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (waitSoundCompletion != null && !waitSoundCompletion.isDone())
			waitSoundCompletion.cancel(true);

		if (!scheduledBackgroundExecutor.isShutdown())
			waitSoundCompletion = scheduledBackgroundExecutor.schedule(() -> isMediaPlayerActive = false,
					1000, TimeUnit.MILLISECONDS);
	}

	@Override
	public void displayCannotChangeAvailabilityError() {
		if (rootView != null) {
			uiHandler.post(() -> Snackbar.make(rootView, R.string.availability_error, Snackbar.LENGTH_LONG).show());
		}
	}

	@Override
	public void displayNotRegisteredOnApiBridge() {
		if (rootView != null) {
			uiHandler.post(() -> Snackbar.make(rootView, R.string.not_registered_error,
					Snackbar.LENGTH_LONG).show());
		}
	}

	/**
	 * Display a network error to the user.
	 */
	@Override
	public void displayNetworkError() {
		if (rootView != null) {
			uiHandler.post(() -> Snackbar.make(rootView, R.string.network_error,
					Snackbar.LENGTH_LONG).show());
		}
	}

	@Override
	public void displayServerError() {
		// Uses the short duration, unlike the other error messages.
		if (rootView!= null) {
			uiHandler.post(() -> Snackbar.make(rootView, R.string.server_error,
					Snackbar.LENGTH_SHORT).show());
		}
	}

	/**
	 * EXTRA_PLUGGED defaults to -1 when absent, which gives false. Only USB and AC power count as
	 * charging.
	 */
	private boolean getPowerStatus() {
		final int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		final boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB; //true if the phone is charging through a USB connector
		final boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;  //true if the phone is charging through the AC connector
		return usbCharge || acCharge;
	}

	@Override
	public void onSignalChanged(int signalStrength) {
		statusPresenter.setSignalStrength(String.valueOf(signalStrength));
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(getString(R.string.pref_signal_strength), String.valueOf(signalStrength));
		editor.apply();
	}

	private void vibrate() {
		// Vibration is on by default unless the preference turns it off.
		if (preferences.getBoolean(getContext().getString(R.string.pref_vibrate), true))
			VibratorCompat.vibrate(vibrator, VIBRATE_DURATION);
	}

	@Override
	public void onQoSData(QoSData qosData) {
		statusPresenter.updateQosData(qosData);
		statusPresenter.setServerConnectionStatus();
		final boolean connected = qosData.getNetworkStatus();
		setConnectionState(connected);
		logger.logInfoAsync(TAG, "onQoSData API bridge connection status: " +
				"network(" + qosData.getNetworkStatus() + ") " +
				"keepalive(" + (qosData.getKeepAliveStatus() == QoSKeepAliveStatus.KEEP_ALIVE_RUNNING) + ")");
	}

	@Override
	public void setDialogData(UidDialogData uidDialogData) {
		// Ignored until uidDialogWait has created the dialog.
		if (uidDialog != null)
			uidDialog.setUid(uidDialogData.getUid());
	}

	private void setConnectionState(final boolean connected) {
		uiHandler.post(() -> {
			// Index 0 is the left compound drawable. mutate gives this view its own drawable
			// state, so the tint does not spread to other users of the same resource.
			final Drawable drawable = connectionTv.getCompoundDrawables()[0].mutate();
			drawable.setColorFilter(connected ? darkGreen :
					darkRed, PorterDuff.Mode.SRC_ATOP);
		});
	}

	/**
	 * Colours the icon from the active network; with no active network it shows disconnected.
	 */
	private void syncConnectionState() {
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			setConnectionState(networkInfo.isConnectedOrConnecting());
			logger.logInfoAsync(TAG, "syncConnectionState" +
					" network status = " + networkInfo.isConnectedOrConnecting());
		} else {
			setConnectionState(false);
			logger.logInfoAsync(TAG, "syncConnectionState" +
					" network status = false");
		}
	}
}
