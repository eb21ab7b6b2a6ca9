/*
 * Presents an incoming alarm over the lock screen, lets the user respond to it, and reports the
 * outcome to AlarmIntentService. onCreate reads preferences, wires AlarmPresenter to this view,
 * and builds the server URL and own phone number from preferences. It then plays the alarm from
 * the launch intent: it fills the views, chooses the sound and volume schedule by type, and starts
 * sound and vibration. The presenter calls back through the AlarmView methods, which post all view
 * work to the main thread. The accept, reject, expire and acknowledge paths each send a
 * processed-alarm intent to the service before the screen closes.
 */
package dk.dravavia.swanmobile.alarm;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.application.SwanMobileActivity;
import dk.dravavia.swanmobile.compat.MediaCompat;
import dk.dravavia.swanmobile.compat.VibratorCompat;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.setting.Settings;
import dk.dravavia.swanmobile.util.activity.InfoActivity;

import java.io.IOException;
import java.util.Locale;

/**
 * This activity will process alarms and inform the alarm to the user. Alarms will be auto processed
 * or processed according to their type. This activity will show the option to accept or dismiss an
 * alarm. If a alarm is accepted a phone call will be made.
 */
public class AlarmActivity extends AppCompatActivity implements AlarmView {
    /**
     * Extra key for the Alarm parcelable, read both from the launch intent and from intents
     * delivered to onNewIntent.
     */
    public static final String ALARM_PARCELABLE = "active_alarm";

    /**
     * Extra key under which a handled alarm is passed back to AlarmIntentService.
     */
    public static final String ALARM_PROCESSED_PARCELABLE = "alarm_processed";

    /**
     * Request code for the rejection confirmation screen, matched again in onActivityResult.
     */
    public static final int CONFIRMATION_CODE = 101;

    private static final String TAG = AlarmActivity.class.getSimpleName();

    /**
     * Step interval handed to the presenter's volume ramp for ordinary looping alarms.
     */
    private static final int STEP_SOUND_INTERVAL_ALARM_MS = 500;

    /**
     * Shorter step interval for assault, fire and heart attack alarms, so their ramp steps more
     * often than the 500 ms one.
     */
    private static final int STEP_SOUND_INTERVAL_HIGH_ALARM_MS = 150;

    /**
     * Presenter callbacks may come from any thread, so every view change is posted through this
     * main-looper handler.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    private final AlarmPresenter alarmPresenter = new AlarmPresenter();

    /**
     * Built with this activity at field initialisation; its preferences are only supplied later in
     * onCreate, before any sound data is requested.
     */
    private final Sound sound = new Sound(this);

    private MediaPlayer mediaPlayer;

    private ViewGroup rootViewGroup;

    private LinearLayout pendingAlarmLl;

    private TextView typeTv;

    private TextView nameTv;

    private TextView addressTv;

    private TextView phoneTv;

    private TextView dateTv;

    private TextView informationTv;

    /**
     * Mirrors the alarm sound preference; when false the player is still prepared but never
     * started.
     */
    private boolean shouldPlay;

    /**
     * When set, ASSISTANCE alarms are labelled and drawn as emergencies.
     */
    private boolean showAsEmergency;

    /**
     * Chosen per type in setupSound and read later by vibrate, so setupSound must run first.
     */
    private boolean vibrateLooping;

    private Vibrator vibrator;

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm);
        // Lets the alarm wake the screen and appear above the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        mediaPlayer = new MediaPlayer();
        rootViewGroup = findViewById(R.id.rootView);
        pendingAlarmLl = findViewById(R.id.pendingAlarmLl);
        typeTv = findViewById(R.id.typeTv);
        nameTv = findViewById(R.id.nameTv);
        addressTv = findViewById(R.id.addressTv);
        phoneTv = findViewById(R.id.phoneTv);
        dateTv = findViewById(R.id.dateTv);
        informationTv = findViewById(R.id.informationTv);
        // Preferences must be loaded before the sound, the flags below and setupResources use
        // them.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        sound.setPreference(preferences);
        shouldPlay = preferences.getBoolean(getString(R.string.pref_alarm_sound), true);
        showAsEmergency = preferences.getBoolean(getString(R.string.pref_show_as_emergency), false);
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // The presenter needs its view attached before setupResources builds the service and
        // processAlarm asks it to display the alarm.
        alarmPresenter.onViewAttached(this);
        alarmPresenter.setupAlarmDatabase();
        alarmPresenter.setLogger(new Logger(getApplicationContext()));
        setupResources();
        processAlarm();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to the screen schedules the presenter's timeout
        // again.
        alarmPresenter.scheduleTimeout();
    }

    @Override
    protected void onDestroy() {
        // The player is released and nulled so no later callback works with a released instance.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        if (vibrator != null) {
            vibrator.cancel();
        }
        // The presenter's resources are released before the view is detached.
        alarmPresenter.release();
        alarmPresenter.onViewDetached();
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents without an action, without an Alarm extra, or with any other action are ignored.
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        Alarm alarm = intent.getParcelableExtra(ALARM_PARCELABLE);
        switch (action) {
            case "dk.dravavia.swanmobille.newalarm":
                if (alarm != null) {
                    alarmPresenter.onNew(alarm);
                }
                break;
            case "dk.dravavia.swanmobile.alarm_acked":
                if (alarm != null) {
                    alarmPresenter.processAck(alarm);
                }
                break;
        }
    }

    @Override
    public void displayHeader(final State state) {
        uiHandler.post(() -> {
            // Only PENDING shows the pending banner; other states leave its visibility unchanged.
            if (state == State.PENDING) {
                pendingAlarmLl.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void displayType(final Type type) {
        uiHandler.post(() -> {
            switch (type) {
                case AUTO_ACK:
                    typeTv.setText(R.string.alarm_auto_ack);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_auto_ack, 0, 0, 0);
                    break;
                case ACKNOWLEDGEMENT:
                    typeTv.setText(R.string.alarm_acknowledged);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_acknowledge, 0, 0, 0);
                    break;
                case INFO_TECHNICAL:
                    typeTv.setText(R.string.info);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_technical, 0, 0, 0);
                    break;
                case BATTERY:
                    typeTv.setText(R.string.alarm_battery);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_battery, 0, 0, 0);
                    break;
                case ASSAULT:
                    typeTv.setText(R.string.assault);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_assault, 0, 0, 0);
                    break;
                case FIRE:
                    typeTv.setText(R.string.fire);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire, 0, 0, 0);
                    break;
                case HEART_ATTACK:
                    typeTv.setText(R.string.alarm_heart_attack);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_heart_attack, 0, 0,
                            0);
                    break;
                case PRESENCE:
                    typeTv.setText(R.string.presence);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_presence, 0, 0, 0);
                    break;
                case DEMENTIA:
                    typeTv.setText(R.string.alarm_dementia);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_dementia, 0, 0, 0);
                    break;
                // ASSISTANCE alarms follow the show-as-emergency preference and otherwise get the
                // assistance label.
                case ASSISTANCE:
                    if (showAsEmergency) {
                        typeTv.setText(R.string.alarm_emergency);
                        typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_emergency, 0, 0,
                                0);
                    } else {
                        typeTv.setText(R.string.assistance_call);
                        typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_assistance, 0,
                                0, 0);
                    }
                    break;
                case EMERGENCY:
                    typeTv.setText(R.string.alarm_emergency);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_emergency, 0, 0,
                            0);
                    break;
                // Any type not listed falls back to the plain call label and icon.
                default:
                    typeTv.setText(R.string.call);
                    typeTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_patient_call, 0, 0,
                            0);
                    break;
            }
        });
    }

    /**
     * Does nothing when the launch intent carries no Alarm, so the screen stays empty.
     */
    private void processAlarm() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        Alarm alarm = getIntent().getParcelableExtra(ALARM_PARCELABLE);
        if (alarm == null) {
            return;
        }
        alarmPresenter.display(alarm);
        prepareAlarmMediaPlayer(alarm.getType());
        boolean callActive;
        // The call state is read from TelephonyManager only with READ_PHONE_STATE granted and at
        // most Android 12 (S); otherwise an in-call audio mode counts as an active call.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S) {
            callActive = telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        } else {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            callActive = audioManager.getMode() == AudioManager.MODE_IN_CALL;
        }
        // Because && binds tighter than ||, sound plays when no call is active, or during a call
        // for assault, fire and heart attack alarms. Vibration is started in every case.
        if (!callActive || (alarm.getType() == Type.ASSAULT
                || alarm.getType() == Type.FIRE || alarm.getType() == Type.HEART_ATTACK)
                && alarm.getType() != Type.AUTO_ACK) {
            playSound();
        }
        vibrate();
    }

    @Override
    public void displayName(final String name) {
        uiHandler.post(() -> nameTv.setText(name));
    }

    @Override
    public void displayAddress(final String address) {
        uiHandler.post(() -> addressTv.setText(address));
    }

    @Override
    public void displayPhone(final String phone) {
        uiHandler.post(() -> phoneTv.setText(phone));
    }

    @Override
    public void displayServerError() {
        uiHandler.post(() -> Snackbar
                .make(rootViewGroup, R.string.server_error, Snackbar.LENGTH_SHORT)
                .show());
    }

    @Override
    public void displayDate(final String date) {
        uiHandler.post(() -> dateTv.setText(date));
    }

    @Override
    public void displayInformation(final String information) {
        uiHandler.post(() -> informationTv.setText(information));
    }

    @Override
    public void displayNetworkError() {
        uiHandler.post(() -> Snackbar
                .make(rootViewGroup, R.string.network_error, Snackbar.LENGTH_SHORT)
                .show());
    }

    /**
     * Queues the accept sound and asks the presenter to start the call; if preparing the sound
     * throws, the call start is skipped, but the alarm is still reported as processed.
     */
    @Override
    public void accepted(Alarm alarm) {
        try {
            prepareMediaPlayer(R.raw.accept);
            playSound();
            alarmPresenter.startCall();
        } catch (IOException ex) {
            Log.e(TAG, "accepted: ", ex);
        } finally {
            sendProcessedAction(alarm);
            // The screen stays open unless the alarm is an acknowledgement or has no valid
            // telephone number.
            if (alarm.getType() == Type.ACKNOWLEDGEMENT || !alarm.isTelephoneValid()) {
                uiHandler.post(this::finish);
            }
        }
    }

    /**
     * Plays the reject sound, then always reports the alarm and closes, even when the sound fails
     * to prepare.
     */
    @Override
    public void rejected(Alarm alarm) {
        try {
            prepareMediaPlayer(R.raw.reject);
            playSound();
        } catch (IOException ex) {
            Log.e(TAG, "accepted: ", ex);
        } finally {
            sendProcessedAction(alarm);
            uiHandler.post(this::finish);
        }
    }

    @Override
    public void expired(Alarm alarm) {
        sendProcessedAction(alarm);
        uiHandler.post(this::finish);
    }

    /**
     * Reporting and finishing both run on the main thread, in that order.
     */
    @Override
    public void acknowledged(Alarm alarm) {
        uiHandler.post(() -> {
            sendProcessedAction(alarm);
            finish();
        });
    }

    /**
     * Asks the service for the next alarm and clears the forced trigger flag without reporting
     * this alarm as processed.
     */
    @Override
    public void dismiss() {
        Intent intent = new Intent(this, AlarmIntentService.class);
        intent.setAction("dk.dravavia.swanmobille.next_alarm");
        startService(intent);
        SwanMobileActivity.forceTriggerAlarm(false);
        uiHandler.post(this::finish);
    }

    @Override
    public void setMultiResponseView(boolean multiResponse) {
        uiHandler.post(() -> {
            // The chosen layout is added to responseFl, not swapped in, and the buttons are looked
            // up only after it has been inflated.
            FrameLayout frameLayout = findViewById(R.id.responseFl);
            int layout = multiResponse ? R.layout.multi_response_view : R.layout.single_response_view;
            frameLayout.addView(getLayoutInflater().inflate(layout, frameLayout, false));
            Button acceptBtn = findViewById(R.id.acceptBtn);
            // Accepting stops the sound and vibration before the presenter acts.
            acceptBtn.setOnClickListener(view -> {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                vibrator.cancel();
                alarmPresenter.accept();
            });
            if (multiResponse) {
                Button rejectBtn = findViewById(R.id.rejectBtn);
                // Rejecting does not reject at once: it opens the confirmation screen, and the
                // presenter's reject runs only when that screen returns RESULT_OK.
                rejectBtn.setOnClickListener(view -> {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    vibrator.cancel();
                    displayConfirmation();
                });
            }
        });
    }

    private void sendProcessedAction(Alarm alarm) {
        Intent intent = new Intent(this, AlarmIntentService.class);
        intent.putExtra(ALARM_PROCESSED_PARCELABLE, alarm);
        intent.setAction("dk.dravavia.swanmobille.processed_alarm");
        startService(intent);
        // The forced trigger flag is cleared each time an alarm is reported.
        SwanMobileActivity.forceTriggerAlarm(false);
    }

    @Override
    public void displayConfirmation() {
        Intent intent = new Intent(this, InfoActivity.class);
        intent.putExtra("info_message", getString(R.string.confirm_rejection));
        startActivityForResult(intent, AlarmActivity.CONFIRMATION_CODE);
    }

    /**
     * A volume of 1.0 or more ends the presenter's volume task, and the same value is still
     * applied to both channels.
     */
    @Override
    public void increaseVolume(float volume) {
        if (volume >= 1.0f) {
            alarmPresenter.dismissVolumeTask();
        }
        mediaPlayer.setVolume(volume, volume);
    }

    @Override
    public void enableCall(final String phoneNumber) {
        // Replaces any existing response view with the two-button layout and relabels the buttons
        // as call and close.
        uiHandler.post(() -> {
            FrameLayout frameLayout = findViewById(R.id.responseFl);
            View view = getLayoutInflater()
                    .inflate(R.layout.multi_response_view, frameLayout, false);
            frameLayout.removeAllViews();
            frameLayout.addView(view);
            Button acceptBtn = findViewById(R.id.acceptBtn);
            acceptBtn.setText(R.string.call);
            acceptBtn.setOnClickListener(v -> {
                // ACTION_DIAL opens the dialer with the number filled in; it does not place the
                // call itself.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(String.format("tel:%s", phoneNumber)));
                startActivity(intent);
                // The trigger flag is set to true before this screen finishes and hands over to
                // the dialer.
                SwanMobileActivity.forceTriggerAlarm(true);
                uiHandler.post(AlarmActivity.this::finish);
            });
            Button rejectBtn = findViewById(R.id.rejectBtn);
            rejectBtn.setText(R.string.close);
            rejectBtn.setOnClickListener(v -> dismiss());
        });
    }

    @Override
    public void mute() {
        // Stops only an active player, so muting before playback starts changes nothing.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AlarmActivity.CONFIRMATION_CODE && resultCode == RESULT_OK) {
            alarmPresenter.reject();
        }
    }

    /**
     * Playback is deferred: the player starts itself once the pending asynchronous prepare
     * completes.
     */
    private void playSound() {
        if (shouldPlay) {
            mediaPlayer.setOnPreparedListener(MediaPlayer::start);
        }
    }

    private void setBaseUrl(String ip) {
        ip = preferences.getString(ip, "127.0.0.1");
        String protocol;
        if (preferences.getBoolean(getString(R.string.pref_ssl_communication), false)) {
            protocol = "https";
        } else {
            protocol = "http";
        }
        String strPort = String.valueOf(5000);
        strPort = preferences.getString(getString(R.string.pref_port), strPort);
        int port = Integer.parseInt(strPort);
        // Locale.ENGLISH keeps the port digits in ASCII whatever the device locale.
        String baseUrl = String.format(Locale.ENGLISH, "%1$s://%2$s:%3$d/%4$s/", protocol, ip, port,
                "api/v1");
        alarmPresenter.buildAlarmService(baseUrl);
    }

    /**
     * The argument is a preference key; when nothing is stored, the presenter receives an empty
     * number.
     */
    private void setPhoneNumber(String phoneNumber) {
        phoneNumber = preferences.getString(phoneNumber, "");
        alarmPresenter.setPhoneNumber(phoneNumber);
    }

    private void prepareAlarmMediaPlayer(Type type) {
        // The flag is true for types whose value is at least ASSAULT's value.
        MediaCompat.setAudioStream(mediaPlayer, AudioManager.STREAM_ALARM,
                type.getValue() >= Type.ASSAULT.getValue());
        try {
            setupSound(type);
        } catch (IOException ex) {
            Log.e(TAG, "prepareAlarmMediaPlayer: ", ex);
        }
    }

    private void setupResources() {
        setBaseUrl(getString(R.string.pref_system_ip));
        setPhoneNumber(getString(R.string.pref_own_phone));
    }

    private void vibrate() {
        // The vibrate preference defaults to on. Repeat index 0 loops the pattern from its start,
        // while -1 plays it once.
        if (preferences.getBoolean(getString(R.string.pref_vibrate), true)) {
            if (vibrateLooping) {
                VibratorCompat.vibrate(vibrator, Settings.VIBRATE_PATTERN, 0);
            } else {
                VibratorCompat.vibrate(vibrator, Settings.VIBRATE_PATTERN, -1);
            }
        }
    }

    /**
     * Resetting first returns the player to its idle state, since it may already hold the alarm
     * sound and setDataSource is only valid when idle.
     */
    private void prepareMediaPlayer(final int file) throws IOException {
        mediaPlayer.reset();
        MediaCompat.setAudioStream(mediaPlayer, AudioManager.STREAM_ALARM);
        AssetFileDescriptor assetFileDescriptor = getResources().openRawResourceFd(file);
        mediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
        // The player keeps its own copy of the descriptor.
        assetFileDescriptor.close();
        mediaPlayer.prepareAsync();
    }

    private void setupSound(Type type) throws IOException {
        switch (type) {
            // AUTO_ACK sets up no volume schedule and leaves the player's looping setting as it
            // is.
            case AUTO_ACK:
                vibrateLooping = false;
                break;
            case ACKNOWLEDGEMENT:
            case INFO_TECHNICAL:
            case BATTERY:
                // Informational types play once at the fixed user volume and vibrate once.
                alarmPresenter.setupVolume(maxUserVolume());
                mediaPlayer.setLooping(false);
                vibrateLooping = false;
                break;
            case ASSAULT:
            case FIRE:
            case HEART_ATTACK:
                alarmPresenter.setupVolumeIncrease(maxUserVolume(), AlarmActivity.STEP_SOUND_INTERVAL_HIGH_ALARM_MS);
                mediaPlayer.setLooping(true);
                vibrateLooping = true;
                break;
            default:
                alarmPresenter.setupVolumeIncrease(maxUserVolume(), AlarmActivity.STEP_SOUND_INTERVAL_ALARM_MS);
                mediaPlayer.setLooping(true);
                vibrateLooping = true;
                break;
        }
        SoundData soundData = sound.getSoundData(type);
        // Without a sound descriptor the player is never prepared, so its prepared listener never
        // fires and the alarm stays silent.
        if (soundData.getSoundDescriptor() != null) {
            mediaPlayer.setDataSource(soundData.getSoundDescriptor().getFileDescriptor(),
                    soundData.getSoundDescriptor().getStartOffset(),
                    soundData.getSoundDescriptor().getLength());
            mediaPlayer.prepareAsync();
        }
    }

    /**
     * Reads the volume preference, defaulting to 100, and widens the int to a float.
     */
    private float maxUserVolume() {
        return preferences.getInt(getString(R.string.pref_volume), 100);
    }
}
