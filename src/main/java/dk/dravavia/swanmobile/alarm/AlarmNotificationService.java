/*
 * Runs as a foreground service that turns an alarm arriving in a start intent into an ongoing
 * notification that is posted again and again. When there is no alarm, or the alarm does not
 * apply, it falls back to a small connectivity notification. onStartCommand reads the alarm,
 * forces the ringer to normal, and then does one of two things: it lets an alarm of at least equal
 * rank replace the current one, or, for an acknowledgement of the current alarm, it schedules
 * removal of the notification and a stop of the service. prepareNotification sets up two tasks on
 * one background thread: a repeat task that reposts currentNotification, and a timeout task that
 * ends the alarm, with an optional sound phase before a silent one. onDestroy restores the saved
 * ringer mode and cancels both tasks.
 */
package dk.dravavia.swanmobile.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.application.SwanMobileActivity;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.util.service.QoSService;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static dk.dravavia.swanmobile.util.NotificationCompat.NOTIFICATION_CONNECTIVITY_ID;
import static dk.dravavia.swanmobile.util.NotificationCompat.NOTIFICATION_ALARM_ID;

/**
 * Keeps at most one current alarm. All timed work runs on a single scheduler thread, so the repeat
 * task and the timeout task never run at the same moment.
 */
public class AlarmNotificationService extends Service {

    private static final String TAG = "AlarmNotificationService";
    /**
     * Fixed delay between reposts for the types isHighAlarm accepts: fire, assault and heart
     * attack.
     */
    private static final int REPEAT_HIGH_ALARM_MS = 1_000;
    /**
     * Fixed delay between reposts for every other alarm type.
     */
    private static final int REPEAT_ALARM_MS = 3_000;
    /**
     * Pause after an acknowledgement before the alarm notification is cancelled and the service is
     * stopped.
     */
    private static final int STOP_SERVICE_DELAY_MS = 500;
    private static final int INITIAL_ALARM_MS = 1;
    private static final int INITIAL_ALARM_NO_SOUND_MS = 1;

    /**
     * Holds either the end-of-alarm task or the end-of-sound task. Each scheduling method cancels
     * a pending one before storing its replacement.
     */
    private ScheduledFuture<?> scheduledTimeout;
    /**
     * Periodic task that posts currentNotification. It is replaced each time a reminder schedule
     * starts, including when the silent phase begins.
     */
    private ScheduledFuture<?> repeatNotificationTask;

    /**
     * The alarm whose notification is showing. Incoming alarms are ranked against it, and an
     * acknowledgement is matched to it by id.
     */
    private Alarm currentAlarm;
    /**
     * Alarm read from the latest start intent. It is null when the extra is absent.
     */
    private Alarm newAlarm;
    /**
     * The last notification built by the four-argument buildNotification. sendNotification posts
     * exactly this object, so rebuilding it changes what the repeat task shows.
     */
    private Notification currentNotification;
    private final ScheduledExecutorService scheduledBackgroundExecutor = Executors.newSingleThreadScheduledExecutor();

    private Intent notificationIntent;
    private AudioManager audioManager;
    /**
     * The user's ringer mode, captured at the first start and restored in onDestroy. It stays
     * normal until that first capture.
     */
    private int ringerMode;
    private boolean ringerModeSaved;
    private Sound sound;

    NotificationManager manager;
    private SharedPreferences preference;
    /**
     * Delay in milliseconds until the alarm ends. When there is a sound phase, the sound length is
     * already subtracted, so the silent phase still ends at the alarm's timeout.
     */
    private long timeoutAlarmRemainder;
    /**
     * Length of the sound phase, copied from the alarm.
     */
    private long timeoutSoundRemainder;
    private Logger logger;

    @Override
    public IBinder onBind(final Intent intent) {
        // The service is only started, never bound, so no binder is returned.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Reused as the content intent of alarm notifications. Its flags bring the existing
        // activity forward rather than stacking a new one.
        notificationIntent = new Intent(this, SwanMobileActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        currentAlarm = null;
        sound = new Sound(this);
        logger = new Logger(getApplicationContext());
        preference = PreferenceManager.getDefaultSharedPreferences(this);
        ringerMode = AudioManager.RINGER_MODE_NORMAL;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Changing the ringer mode can be refused, for example without Do Not Disturb access,
            // and that raises SecurityException. The error is logged and teardown continues.
            audioManager.setRingerMode(ringerMode);
        } catch (SecurityException e) {
            logger.logErrorAsync(TAG, "error setting ringer mode back to original:", e);
        }
        if (scheduledTimeout != null && ! scheduledTimeout.isDone()) {
            scheduledTimeout.cancel(true);
        }
        if (repeatNotificationTask != null && ! repeatNotificationTask.isDone()) {
            repeatNotificationTask.cancel(true);
        }
        if (scheduledBackgroundExecutor != null) {
            // shutdownNow drops queued tasks and interrupts a running one, so the scheduler thread
            // ends with the service.
            scheduledBackgroundExecutor.shutdownNow();
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            newAlarm = intent.getParcelableExtra("active_alarm");
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

            // The user's ringer mode is read at the first start, before it is forced to normal, so
            // onDestroy can restore it; later starts keep it, as they would read the forced mode.
            // Modes other than silent and vibrate are saved as normal.
            int ringMode = ringerModeSaved ? ringerMode
                    : ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
            switch (ringMode) {
                case AudioManager.RINGER_MODE_SILENT:
                    ringerMode = AudioManager.RINGER_MODE_SILENT;
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    ringerMode = AudioManager.RINGER_MODE_VIBRATE;
                    break;
                default:
                case AudioManager.RINGER_MODE_NORMAL:
                    ringerMode = AudioManager.RINGER_MODE_NORMAL;
                    break;
            }
            ringerModeSaved = true;

            try {
                // Forcing normal mode keeps silent or vibrate mode from muting the alarm channel's
                // sound.
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            } catch (SecurityException e) {
                logger.logErrorAsync(TAG, "error setting ringer mode to normal:", e);
            }

            if (newAlarm != null) {
                if (newAlarm.getType() == Type.ACKNOWLEDGEMENT) {
                    // Every path through onStartCommand calls startForeground, with either
                    // the quiet connectivity notification or the alarm notification.
                    startForeground(NOTIFICATION_CONNECTIVITY_ID, buildNotification(this));
                    logger.logInfoAsync(TAG, "onStartCommand (1)");

                    // Only an acknowledgement whose id matches the showing alarm clears it. An
                    // acknowledgement for any other alarm leaves the current alarm's tasks
                    // running.
                    if (currentAlarm != null && newAlarm.getAlarmId() == currentAlarm.getAlarmId()) {
                        logger.logInfoAsync(TAG, "onStartCommand (2)");
                        removeNotification();
                    }
                } else {
                    // Ties count as higher. A second alarm of the same type therefore replaces the
                    // current one and restarts its timers from its own timeout values.
                    if (isAlarmPriorityHigher(newAlarm, currentAlarm)) {
                        if (manager != null) {
                            // Cancelling first makes the new alarm post a fresh notification
                            // rather than updating the old one in place.
                            manager.cancel(NOTIFICATION_ALARM_ID);
                        }
                        // Building the notification here also stores it in currentNotification,
                        // which the repeat task scheduled next then posts.
                        startForeground(NOTIFICATION_ALARM_ID,
                                        buildNotification(this, notificationIntent, getNotificationChannel(newAlarm), newAlarm));
                        prepareNotification(newAlarm);
                        logger.logInfoAsync(TAG, "onStartCommand (3)");

                        currentAlarm = newAlarm;
                    } else {
                        // A lower-ranked alarm is dropped. currentAlarm and its tasks are left
                        // unchanged.
                        startForeground(NOTIFICATION_CONNECTIVITY_ID, buildNotification(this));
                        logger.logInfoAsync(TAG, "onStartCommand (4)");
                    }
                }
            } else {
                startForeground(NOTIFICATION_CONNECTIVITY_ID, buildNotification(this));
                logger.logInfoAsync(TAG, "onStartCommand (5)");
            }

        } else {
            startForeground(NOTIFICATION_CONNECTIVITY_ID, buildNotification(this));
            logger.logInfoAsync(TAG, "onStartCommand (6)");
        }

        // The system does not recreate the service after killing it, so an alarm only shows again
        // when a new start intent arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * Cancels the old tasks, then splits the time left before the alarm's timeout. Example: with
     * the timeout 60,000 ms away and a sound timeout of 20,000 ms, there is a 20,000 ms sound
     * phase followed by a 40,000 ms silent phase. With a sound timeout of 0, all 60,000 ms form a
     * single phase. A timeout already in the past gives a negative delay, which the scheduler runs
     * at once.
     */
    private void prepareNotification(final Alarm alarm) {
        stopScheduledTasks();

        if (alarm.getAlarmSoundTimeoutMillis() == 0) {
            timeoutAlarmRemainder = alarm.getTimeoutDateTimeMillis() - System.currentTimeMillis();
            scheduleRemoveNotification(alarm);
        } else {
            timeoutSoundRemainder = alarm.getAlarmSoundTimeoutMillis();
            timeoutAlarmRemainder = alarm.getTimeoutDateTimeMillis() - System.currentTimeMillis() - timeoutSoundRemainder;
            scheduleRemoveSoundNotification(alarm);
        }

        // The first repost comes 1 ms later on the scheduler thread, after onStartCommand has
        // already built currentNotification.
        scheduleNotificationReminder(alarm, INITIAL_ALARM_MS);
    }

    /**
     * scheduleWithFixedDelay counts the period from the end of each post. A slow notify therefore
     * stretches the interval instead of bunching the posts together.
     */
    private void scheduleNotificationReminder(final Alarm alarm, final int initialMsDelay) {
        if (isHighAlarm(alarm)) {
            repeatNotificationTask =
                    scheduledBackgroundExecutor.scheduleWithFixedDelay(this::sendNotification,
                                                                       initialMsDelay, REPEAT_HIGH_ALARM_MS, TimeUnit.MILLISECONDS);
        } else {
            repeatNotificationTask =
                    scheduledBackgroundExecutor.scheduleWithFixedDelay(this::sendNotification,
                                                                       initialMsDelay, REPEAT_ALARM_MS, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Cancels with interruption and keeps the field references. Later isDone checks see a
     * cancelled future as done, so it is not cancelled twice.
     */
    private void stopScheduledTasks() {
        if (scheduledTimeout != null && ! scheduledTimeout.isDone()) {
            scheduledTimeout.cancel(true);
        }
        if (repeatNotificationTask != null && ! repeatNotificationTask.isDone()) {
            repeatNotificationTask.cancel(true);
        }
    }

    /**
     * Both tasks are cancelled first, so no repost can bring the alarm back. After
     * STOP_SERVICE_DELAY_MS the notification is cancelled and stopService is called, which leads
     * to onDestroy.
     */
    private void removeNotification() {
        stopScheduledTasks();

        scheduledTimeout = scheduledBackgroundExecutor.schedule(() -> {
            manager.cancel(NOTIFICATION_ALARM_ID);
            stopService(new Intent(this, AlarmNotificationService.class));
        }, STOP_SERVICE_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * The delay is read from timeoutAlarmRemainder, not from the alarm, so prepareNotification
     * must set that field before this runs.
     */
    private void scheduleRemoveNotification(final Alarm alarm) {
        if (scheduledTimeout != null && ! scheduledTimeout.isDone()) {
            scheduledTimeout.cancel(true);
        }
        scheduledTimeout = scheduledBackgroundExecutor.schedule(() -> {
            manager.cancel(NOTIFICATION_ALARM_ID);
            stopService(new Intent(this, AlarmNotificationService.class));
        }, timeoutAlarmRemainder, TimeUnit.MILLISECONDS);
    }

    private void scheduleRemoveSoundNotification(final Alarm alarm) {
        if (scheduledTimeout != null && ! scheduledTimeout.isDone()) {
            scheduledTimeout.cancel(true);
        }

        // When the sound timeout elapses, continue reminding on the silent channel
        scheduledTimeout = scheduledBackgroundExecutor.schedule(() -> {
            if (repeatNotificationTask != null && ! repeatNotificationTask.isDone()) {
                repeatNotificationTask.cancel(true);
            }

            // Cancelling here lets the silent-channel notification be posted fresh under the same
            // id instead of updating the sounding one.
            manager.cancel(NOTIFICATION_ALARM_ID);

            // The returned value is not kept. What matters is that the call replaces
            // currentNotification with one on the silent channel, which the reminder scheduled
            // below then posts.
            buildNotification(this, notificationIntent, "alarm_no_sound_channel", alarm);
            // Uses timeoutAlarmRemainder, already shortened by the sound phase. Example: with
            // 20,000 ms of sound and 40,000 ms left over, the alarm ends 60,000 ms after it
            // started.
            scheduleRemoveNotification(alarm);
            scheduleNotificationReminder(alarm, INITIAL_ALARM_NO_SOUND_MS);
        }, timeoutSoundRemainder, TimeUnit.MILLISECONDS);
    }

    private void sendNotification() {
        // This guard returns when getSystemService gave no NotificationManager in onCreate.
        if (manager == null) return;

        final Intent launchIntent = new Intent(this, SwanMobileActivity.class);
        launchIntent.setAction(Intent.ACTION_MAIN);
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        // Each call posts the same object under the same id. Because only-alert-once is not set,
        // every post can alert again on its channel.
        manager.notify(NOTIFICATION_ALARM_ID, currentNotification);
    }

    /**
     * Builds the alarm notification on the given channel id and caches it in currentNotification
     * for the repeat task.
     */
    private Notification buildNotification(final Context context, final Intent notificationIntent,
                                           final String channelType, final Alarm alarm) {
        String lisa_comment;
        String location = "";

        // Missing info or address becomes an empty string, so the trim calls and later text
        // building never see null.
        if (alarm != null && alarm.getInfo() != null) {
            lisa_comment = alarm.getInfo().trim();
        } else {
            lisa_comment = "";
        }
        if (alarm != null && alarm.getAddress() != null) {
            location = alarm.getAddress().trim();
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // This preference chooses between the inbox layout with a large type icon and the plain
        // big-text layout.
        boolean pref_alt_style = sharedPref.getBoolean(getString(R.string.pref_alt_style_notifications), false);

        final PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, channelType)
                        .setSmallIcon(R.drawable.ic_alarm)
                        .setContentTitle(getString(R.string.notification_alarm_title))
                        .setOngoing(true)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setContentIntent(pendingIntent);

        // With no alarm, only the tap hint is shown under the default title.
        if (alarm == null) {
            String lisa_text = getString(R.string.notification_alarm_tap_text);
            builder.setContentText(lisa_text)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(lisa_text));
        } else {

            if (pref_alt_style) {
                boolean pref_show_as_emergency = sharedPref.getBoolean(getString(R.string.pref_show_as_emergency), false);
                String alarm_type_text = getString(Type.alarmTypeToStringId(alarm.getType(), pref_show_as_emergency));

                // An empty comment falls back to the generic alarm title, so the inbox layout
                // never gets a blank title.
                if (lisa_comment.isEmpty()) {
                    lisa_comment = getString(R.string.notification_alarm_title);
                }

                builder.setContentTitle(lisa_comment)
                        .setContentText(alarm.getName())
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), Type.alarmTypeToIconId(alarm.getType(), pref_show_as_emergency)))
                        .setStyle(new NotificationCompat.InboxStyle()
                                      .addLine(alarm.getName())
                                      .addLine(location)
                                      .addLine(alarm_type_text)
                                      .addLine(getString(R.string.notification_alarm_tap_text)));
            } else {
                // Example: the header text, then the alarm name, then a line break, then the tap
                // hint, all shown as one expandable text.
                final String lisa_text =
                        getString(R.string.notification_alarm_header_text) + alarm.getName() + "\r\n"
                                + getString(R.string.notification_alarm_tap_text);

                builder.setContentText(lisa_text)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(lisa_text));
            }
        }
        currentNotification = builder.build();
        return currentNotification;
    }

    /**
     * The icon shows whether QoSService.isConnected held when this was built. Nothing in this
     * class refreshes it later.
     */
    private Notification buildNotification(final Context context) {
        Notification notification;
        if (QoSService.isConnected()) {
            notification = new NotificationCompat.Builder(context, "connectivity")
                    .setSmallIcon(R.drawable.ic_signal_wifi_on)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(context, "connectivity")
                    .setSmallIcon(R.drawable.ic_signal_wifi_off)
                    .build();
        }
        return notification;
    }

    /**
     * A null new alarm never wins, and with no current alarm any new alarm wins. Otherwise the two
     * type values are compared, and an equal value goes to the new alarm.
     */
    private boolean isAlarmPriorityHigher(final Alarm newAlarm, final Alarm currentAlarm) {
        if (newAlarm == null) return false;

        if (newAlarm != null && currentAlarm == null) {
            return true;
        }
        return newAlarm.getType().getValue() >= currentAlarm.getType().getValue();
    }

    /**
     * Only fire, assault and heart attack get the faster one-second repost. Every other type,
     * including unknown ones, gets three seconds.
     */
    private boolean isHighAlarm(final Alarm alarm) {
        if (alarm == null) return false;

        switch (alarm.getType()) {
            case FIRE:
            case ASSAULT:
            case HEART_ATTACK:
                return true;
            case EMERGENCY:
            case ASSISTANCE:
            case ACKNOWLEDGEMENT:
            case DEMENTIA:
            case BATTERY:
            case INFO_TECHNICAL:
            case AUTO_ACK:
            default:
                return false;
        }
    }

    /**
     * Maps each type to a notification channel id, which decides how the alarm sounds. ASSISTANCE
     * follows the show-as-emergency preference, BATTERY shares the technical channel, and
     * unmatched types fall back to the plain alarm channel.
     */
    private String getNotificationChannel(final Alarm newAlarm) {
        if (newAlarm == null) return null;

        switch (newAlarm.getType()) {
            case FIRE:
            case ASSAULT:
                return "high_alarm_channel";
            case HEART_ATTACK:
                return "heart_attack_channel";
            case ASSISTANCE:
                boolean pref_show_as_emergency = preference.getBoolean(getString(R.string.pref_show_as_emergency), false);
                if (pref_show_as_emergency) return "emergency_channel";
                else return "alarm_channel";
            case DEMENTIA:
                return "dementia_channel";
            case INFO_TECHNICAL:
                return "technical_channel";
            case EMERGENCY:
                return "emergency_channel";
            case BATTERY:
                return "technical_channel";
            case ACKNOWLEDGEMENT:
            case AUTO_ACK:
                return "acknowledge_channel";
            default:
                return "alarm_channel";
        }
    }
}
