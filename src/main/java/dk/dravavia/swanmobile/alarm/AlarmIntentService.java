/*
 * Receives alarm intents from the SwanLink system, stores them, shows or notifies them, and
 * reports acknowledgements back to the server over HTTP. onCreate reads the server address, own
 * phone number and alarm volume from the default preferences, opens the alarm and history
 * databases, and builds a Retrofit client. Each intent is then handled on the IntentService worker
 * thread, one at a time. A new alarm is acknowledged to the server, saved as PENDING, and then
 * either displayed or, for an acknowledgement alarm, used to clear earlier alarms with the same
 * alarm id. Processed and expired alarms leave the active database through processNext, which
 * walks it in priority order. Acknowledgement results are forwarded as QoSData to QoSService.
 */
package dk.dravavia.swanmobile.alarm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.database.alarm.AlarmDatabase;
import dk.dravavia.swanmobile.database.history.AlarmHistoryDatabase;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.network.AlarmService;
import dk.dravavia.swanmobile.network.BasicAuthOkHttpClient;
import dk.dravavia.swanmobile.network.model.AlarmAck;
import dk.dravavia.swanmobile.network.model.KeepAliveAck;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.util.lifecycle.LifecycleCallback;
import dk.dravavia.swanmobile.util.service.QoSService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import static dk.dravavia.swanmobile.util.NotificationCompat.NOTIFICATION_CONNECTIVITY_ID;

/**
 * A service which handles alarms received from the SwanLink system
 */
public class AlarmIntentService extends IntentService {
    private static final String TAG = AlarmIntentService.class.getSimpleName();

    /**
     * Intent actions handled by onHandleIntent; ALARM_ACKED is only set on intents sent to
     * AlarmActivity. The string values are matched exactly, so senders must use these constants
     * rather than retyped literals.
     */
    public static final String ACTION_ALARM_NEW = "dk.dravavia.swanmobille.newalarm";
    public static final String ACTION_ALARM_PROCESSED = "dk.dravavia.swanmobille.processed_alarm";
    public static final String ACTION_ALARM_HIDDEN = "dk.dravavia.swanmobille.hidden";
    public static final String ACTION_ALARM_NEXT = "dk.dravavia.swanmobille.next_alarm";
    public static final String ACTION_ALARM_ACKED = "dk.dravavia.swanmobile.alarm_acked";

    private NotificationManager notificationManager;
    private AudioManager audioManager;

    private AlarmDatabase alarmDatabase;
    private AlarmHistoryDatabase alarmHistoryDatabase;

    /**
     * Stays null if the base URL did not parse in onCreate; both ack methods check for this and
     * skip sending.
     */
    private Retrofit retrofit;

    private String baseUrl;
    private String phoneNumber;

    /**
     * Shared across intents: the lock taken by wakeScreen for one alarm is released at the start
     * of the next handled intent.
     */
    private PowerManager.WakeLock wakeLock;

    private Logger logger;

    public AlarmIntentService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        // The order matters: logger and audioManager must exist before setupResources, which logs
        // and sets the volume, and baseUrl must be set before the Retrofit builder reads it.
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        logger = new Logger(getApplicationContext());
        setupResources();
        setupDatabases();
        try {
            // Retrofit rejects a base URL that does not parse or does not end in "/" with
            // IllegalArgumentException. The format in setupResources always adds the trailing
            // slash, so only a bad host or scheme reaches the catch.
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(BasicAuthOkHttpClient.create())
                    .callbackExecutor(Runnable::run)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }catch (IllegalArgumentException exception){
            Log.e (TAG, "baseUrl parse error: url = " +baseUrl, exception );
            logger.logErrorAsync(TAG, "baseUrl parse error: url = " +baseUrl +" - " + exception.getMessage());
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs before any checks, so even an intent with no action puts the service in the
        // foreground with the connectivity notification, as a service started with
        // startForegroundService must do.
        startForeground(NOTIFICATION_CONNECTIVITY_ID, buildNotification(getApplicationContext()));
        if (intent != null && intent.getAction() != null) {
            // Releases the screen lock left by the previous alarm before this intent is handled; a
            // RuntimeException here, for example from an already released lock, is logged and does
            // not stop processing.
            if(wakeLock != null){
                try {
                    wakeLock.release(32);
                }catch (RuntimeException e){
                    Log.e(TAG, "wakelock error: ", e);
                    logger.logErrorAsync(TAG, "wakelock error: " +e.getMessage());
                }
            }
            switch (intent.getAction()) {
                case ACTION_ALARM_NEW :
                    // NEW and HIDDEN both read the alarm from the "active_alarm" extra, while
                    // PROCESSED uses "alarm_processed"; a null NEW or HIDDEN alarm is ignored.
                    Alarm newAlarm = intent.getParcelableExtra("active_alarm");
                    if (newAlarm != null) {
                        process(newAlarm);
                    }
                    return;
                case ACTION_ALARM_NEXT :
                    processNext();
                    return;
                case ACTION_ALARM_PROCESSED :
                    Alarm processedAlarm = intent.getParcelableExtra("alarm_processed");
                    logger.logInfoAsync(TAG,"Alarm processed: " +processedAlarm.getId() );
                    // Removes by the database row id, not the SwanLink alarm id, and then shows
                    // the next waiting alarm, if any.
                    alarmDatabase.removeAlarm(processedAlarm.getId());
                    processNext();
                    break;
                case ACTION_ALARM_HIDDEN :
                    Alarm activeAlarm = intent.getParcelableExtra("active_alarm");
                    if (activeAlarm != null) {
                        autoAcknowledge(activeAlarm);
                    }
                    break;
            }
        }
    }

    /**
     * Processes incoming alarms from the SwanLink system
     * @param receivedAlarm The alarm which has been received
     */
    private void process(Alarm receivedAlarm) {
        // Every received alarm is acknowledged to the server first, including acknowledgement
        // alarms. The HTTP call is queued and returns at once.
        sendAlarmAck(receivedAlarm.getAlarmId());
        Alarm processedAlarm = new Alarm.Builder()
                .from(receivedAlarm)
                .setState(State.PENDING)
                .build();
        // An acknowledgement alarm first deletes every stored alarm carrying the same SwanLink
        // alarm id, then is itself saved as PENDING and passed to dismissIfShown so any open alarm
        // screen can react.
        if ( processedAlarm.getType() == Type.ACKNOWLEDGEMENT) {
            logger.logInfoAsync(TAG,"New alarm ack received" );
            alarmDatabase.removeAlarms(receivedAlarm.getAlarmId());
            persist(processedAlarm);
            dismissIfShown(processedAlarm);
        } else {
            logger.logInfoAsync(TAG,"New alarm received: " +receivedAlarm.getAlarmId() );
            persist(processedAlarm);
            display(processedAlarm);
        }
    }

    /**
     * Display an alarm.
     * If device is running Android Q or greater and swan mobile is running in the background then
     * display a notification that an alarm has arrived, otherwise display the new alarm.
     * @param alarm The alarm to display
     */
    private void display(Alarm alarm) {
        // Notifications default to enabled when the preference was never set.
        boolean notificationsEnabled = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getBoolean(getString(R.string.pref_enable_notifications), true);
        // The cases work out as follows. On Android Q or later with the app in the background, the
        // alarm goes to the notification service if notifications are enabled. If they are
        // disabled, it goes to the notification service when the app may not draw overlays, and
        // otherwise opens the alarm screen. On earlier versions, or with the app in the
        // foreground, the alarm screen always opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ) {

            if (!LifecycleCallback.isSwanMobileInForeground()) {
                if (!notificationsEnabled) {
                    if(!Settings.canDrawOverlays(this)){
                        handleNotification(alarm);
                    }else {
                        displayNewAlarm(alarm);
                    }
                } else {
                    handleNotification(alarm);
                }
            } else {
                displayNewAlarm(alarm);
            }

        } else {
            displayNewAlarm(alarm);
        }
    }

    /**
     * Wake the screen and start the alarm activity using an intent
     * @param alarm The new alarm which has been received from the SwanLink system
     */
    private void displayNewAlarm(Alarm alarm) {
        //Wake screen
        if(alarm != null) {
            // The wake lock lasts until the alarm's timeout: an alarm timing out 60 seconds from
            // now keeps the screen on for 60000 ms.
            wakeScreen(alarm.getTimeoutDateTimeMillis() - System.currentTimeMillis());
        }
        logger.logInfoAsync(TAG,"Displaying new alarm" );
        Intent alarmIntent = new Intent(this, AlarmActivity.class);
        alarmIntent.putExtra("active_alarm", alarm);
        alarmIntent.setAction(ACTION_ALARM_NEW);
        // NEW_TASK is needed to start an activity from a service context; SINGLE_TOP lets an
        // AlarmActivity already on top receive the intent instead of being stacked again.
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(alarmIntent);
    }

    /**
     * Dismiss alarm if it is shown on the screen
     * @param alarm The alarm to dismiss
     */
    private void dismissIfShown(Alarm alarm) {
        boolean notificationsEnabled = PreferenceManager
        .getDefaultSharedPreferences(getApplicationContext())
        .getBoolean(getString(R.string.pref_enable_notifications), true);
        // Uses the same decision table as display, but opens the screen with ACTION_ALARM_ACKED so
        // AlarmActivity can tell an acknowledgement apart from a new alarm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!LifecycleCallback.isSwanMobileInForeground()) {
                if (!notificationsEnabled) {
                    if(!Settings.canDrawOverlays(this)){
                        handleNotification(alarm);
                    }else {
                        displayAlarmAcked(alarm);
                    }
                } else {
                    handleNotification(alarm);
                }
            } else {
                displayAlarmAcked(alarm);
            }
        } else {
            displayAlarmAcked(alarm);
        }
    }

    private void displayAlarmAcked(Alarm alarm){
        if(alarm != null) {
            wakeScreen(alarm.getTimeoutDateTimeMillis() - System.currentTimeMillis());
        }
        logger.logInfoAsync(TAG,"Displaying alarm ack" );
        Intent alarmIntent = new Intent(this, AlarmActivity.class);
        alarmIntent.putExtra("active_alarm", alarm);
        alarmIntent.setAction(ACTION_ALARM_ACKED);
        alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(alarmIntent);
    }

    /**
     * Fetch next active alarm. If expired, remove it from the active alarm database and find a new active alarm.
     * If null, do nothing
     */
    private void processNext() {
        // Recurses once per expired alarm. Each one is archived as EXPIRED and deleted before the
        // next lookup, so the walk ends at the first unexpired alarm or an empty database. Three
        // expired alarms ahead of a live one make four lookups and one display.
        Alarm alarm = alarmDatabase.getNextPriorityAlarm();
        if (alarm == null) {
            return;
        }
        if (alarm.hasExpired()) {
            logger.logInfoAsync(TAG, "ProcessNext: alarm expired: "+alarm.getAlarmId() );
            archiveExpired(alarm);
            alarmDatabase.removeAlarm(alarm.getId());
            processNext();
        } else {
            logger.logInfoAsync(TAG,"ProcessNext: new alarm: " +alarm.getAlarmId());
            display(alarm);
        }
    }

    /**
     * Persist alarm into alarm database
     * @param alarm the received alarm
     */
    private void persist(Alarm alarm) {
        logger.logInfoAsync(TAG,"Persisting pending alarm: " +alarm.getAlarmId() );
        // Writes synchronously on the worker thread, so the alarm is stored before display or
        // dismissIfShown runs.
        alarmDatabase.save(alarm);
    }

    /**
     * Archive expired alarm from alarm to alarm history database
     * @param expiredAlarm the received alarm
     */
    private void archiveExpired(Alarm expiredAlarm) {
        logger.logInfoAsync(TAG,"Archiving expired alarm: " +expiredAlarm.getAlarmId() );
        Alarm archivedAlarm = new Alarm.Builder()
                .from(expiredAlarm)
                .setState(State.EXPIRED)
                .build();
        // The history write is asynchronous on the executor created in setupDatabases, while the
        // active-table delete in processNext is immediate.
        alarmHistoryDatabase.saveAsync(archivedAlarm);
    }


    /**
     * Send alarm acknowledge to SwanLink system
     * @param alarmId Unique alarm identifier to identify the alarm being sent to.
     */
    private void sendAlarmAck(int alarmId) {
        // With no own phone number configured (default ""), or no client because the base URL
        // did not parse, no ack is sent and no QoS data is reported.
        if (TextUtils.isEmpty(phoneNumber) || retrofit == null) {
            return;
        }
        logger.logInfoAsync(TAG,"Sending alarm ack: " +alarmId );
        // The AlarmService proxy is created anew for each ack. The phone number goes with the
        // AlarmAck body to identify this device.
        AlarmService alarmService = retrofit.create(AlarmService.class);
        AlarmAck alarmAck = new AlarmAck(alarmId);
        Call<ResponseBody> ackCall = alarmService.ack(phoneNumber, alarmAck);
        final Intent qosServiceIntent = new Intent(this, QoSService.class);
        // Callbacks run on OkHttp's background thread, not the main thread, and keep no thread of
        // this service's. They may arrive after onHandleIntent has returned.
        ackCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a successful response sends QoS data, with alarmAck set. Any HTTP response,
                // successful or not, marks the network status as up, but a transport failure in
                // onFailure reports nothing to QoSService.
                if (response.isSuccessful()) {
                    QoSData qosData = new QoSData.Builder()
                            .setAlarmAck(true)
                            .build();
                    qosServiceIntent.putExtra("qos_data",qosData);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(qosServiceIntent);
                    }else{
                        startService(qosServiceIntent);
                    }
                    updateNetworkStatus();
                    logger.logInfoAsync(TAG, "alarm ack successfull");
                }else{
                    updateNetworkStatus();
                    logger.logInfoAsync(TAG, "alarm ack unsuccessfull");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                Log.e(TAG, "onFailure: failed to send alarm ack", error);
                logger.logErrorAsync(TAG, "alarm " +error.getMessage());
            }
        });
    }

    /**
     * Send an keep alive acknowledgement to the SwanLink server.
     * @param alarm the new keep alive alarm which has been received by the SwanLink system.
     */
    private void autoAcknowledge(Alarm alarm) {
        // Same rule as sendAlarmAck: no phone number or client means no keep-alive ack and no QoS
        // update.
        if (TextUtils.isEmpty(phoneNumber) || retrofit == null) {
            return;
        }
        // Builds a timestamp string that nothing later in the method reads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStamp = sdf.format(new Date());
        // Uses Locale.ENGLISH so %d renders ASCII digits whatever the device locale.
        logger.logInfoAsync(TAG,String.format(Locale.ENGLISH, "auto acknowledge keepalive alarm: %1$d for number: %2$s with timeout = %3$d",
             alarm.getAlarmId(), phoneNumber, alarm.getTimeoutInSec()));
        AlarmService alarmService = retrofit.create(AlarmService.class);
        KeepAliveAck keepAliveAck = new KeepAliveAck(alarm.getAlarmId());
        Call<ResponseBody> keepAliveAckCall = alarmService.keepaliveack(phoneNumber, keepAliveAck);
        final Intent qosServiceIntent = new Intent(this, QoSService.class);
        // Each of the three outcomes sends one QoSData counting one received keep-alive packet. It
        // adds one ack, one nack or one failure for a success, a non-2xx response or a transport
        // error, and always carries the alarm's timeout in seconds.
        keepAliveAckCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    logger.logInfoAsync(TAG, "successful keep alive acknowledge");
                    QoSData qosData = new QoSData.Builder()
                            .incAliveReceivedPackets()
                            .incAliveAckPackets()
                            .setTimeout(alarm.getTimeoutInSec())
                            .build();
                    qosServiceIntent.putExtra("qos_data", qosData);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(qosServiceIntent);
                    } else {
                        startService(qosServiceIntent);
                    }
                    updateNetworkStatus();
                }else{
                    logger.logInfoAsync(TAG,"unsuccessful keep alive acknowledge");
                    QoSData qosData = new QoSData.Builder()
                            .incAliveReceivedPackets()
                            .incAliveNackPackets()
                            .setTimeout(alarm.getTimeoutInSec())
                            .build();
                    qosServiceIntent.putExtra("qos_data",qosData);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(qosServiceIntent);
                    } else {
                        startService(qosServiceIntent);
                    }
                    updateNetworkStatus();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable error) {
                // Unlike the two response branches, a failure does not call updateNetworkStatus.
                logger.logErrorAsync(TAG, "keep alive acknowledge error: " +error.getMessage());
                QoSData qosData = new QoSData.Builder()
                        .incAliveReceivedPackets()
                        .incAliveFailurePackets()
                        .setTimeout(alarm.getTimeoutInSec())
                        .build();
                qosServiceIntent.putExtra("qos_data",qosData);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(qosServiceIntent);
                } else {
                    startService(qosServiceIntent);
                }
            }
        });
    }

    /**
     * Handle notification for alarms
     * @param alarm The alarm which has been received.
     */
    private void handleNotification(Alarm alarm) {
        // Wakes the screen like the display path, then hands the alarm to AlarmNotificationService
        // instead of opening an activity. A null alarm does nothing.
        if(alarm != null) {
            wakeScreen(alarm.getTimeoutDateTimeMillis() - System.currentTimeMillis());
            Intent intent = new Intent(this, AlarmNotificationService.class);
            intent.putExtra("active_alarm", alarm);
            logger.logInfoAsync(TAG, "New alarm in background on Android Q or above received: " + alarm.getAlarmId());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    /**
     * Update connectivity status
     */
    private void updateNetworkStatus(){
        // Uses the "qos_network_status" extra rather than "qos_data", so QoSService receives the
        // connectivity update separately from ack counters.
        Intent intent = new Intent(this, QoSService.class);
        QoSData qosData = new QoSData.Builder()
                .setNetworkStatus(true)
                .build();
        intent.putExtra("qos_network_status",qosData);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        }else{
            startService(intent);
        }
    }

    /**
     * Wake screen from power level saving mode
     */
    private void wakeScreen(long timeoutMillis) {
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        // Only takes a lock when the screen is off; with the screen already on, the field keeps
        // whatever lock it held before. ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and
        // the timeout makes the system release it by itself.
        if (!pm.isInteractive()) {
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG + "_notificationLock");
            wakeLock.acquire(timeoutMillis);
        }
    }

    /**
     * Setup Resources
     * Setup URL with the device prefences for each setting
     * this base URL is used for the generation of the retrofit client
     * Also setup custom or standard Volume directly here  using the set device preferences
     */
    private void setupResources() {
        SharedPreferences sharedPreferences =  PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String ip = sharedPreferences.getString(getString(R.string.pref_system_ip), "127.0.0.1");
        // The port is stored as a string preference and must parse as an integer, or
        // Integer.parseInt throws from onCreate.
        int port = Integer.parseInt(sharedPreferences.getString(getString(R.string.pref_port), String.valueOf(5000)));
        boolean useSSL = sharedPreferences.getBoolean(getString(R.string.pref_ssl_communication), false);
        baseUrl = String.format(Locale.ENGLISH, "%1$s://%2$s:%3$d/%4$s/",useSSL ? "https": "http" , ip, port, "api/v1");
        // An empty phone number, the default, disables both the alarm ack and the keep-alive ack.
        phoneNumber = sharedPreferences.getString(getString(R.string.pref_own_phone), "");
        setupVolume(sharedPreferences);
        logger.logInfoAsync(TAG, String.format("phoneNumber: %1$s baseUrl: %2$s", phoneNumber, baseUrl));
    }

    private void setupVolume(SharedPreferences sharedPreferences) {
        if (audioManager == null) {
            return;
        }
        int maxAlarmVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        int activeAlarmVolume = sharedPreferences.getInt(getString(R.string.pref_volume), 100);
        // The preference is a percentage of the stream's maximum, rounded up. With a maximum of 7
        // and a preference of 50, ceil(3.5) gives 4; a preference of 100 gives 7, and any non-zero
        // percentage gives at least 1.
        int normalizedAlarmVolume = (int) Math.ceil((float) maxAlarmVolume * activeAlarmVolume / 100f);

        // The volume is written only when it differs from the current one and Do Not Disturb
        // policy access allows it. Otherwise the current alarm volume stays unchanged, with no
        // error.
        if (normalizedAlarmVolume != audioManager.getStreamVolume(AudioManager.STREAM_ALARM)) {
            if (isDoNotDisturbAccessAllowed()) {
                    audioManager.setStreamVolume(AudioManager.STREAM_ALARM, normalizedAlarmVolume, 0);
            }
        }
    }

    private void setupDatabases() {
        alarmDatabase = new AlarmDatabase(getApplicationContext());
        alarmHistoryDatabase = new AlarmHistoryDatabase(getApplicationContext());
        // Prepares the executor that archiveExpired's saveAsync runs on, before any intent is
        // handled.
        alarmHistoryDatabase.createDefaultExecutor();
    }

    private boolean isDoNotDisturbAccessAllowed() {
        // Below Android N there is no notification policy access to grant, so volume changes are
        // always allowed there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || notificationManager.isNotificationPolicyAccessGranted();
    }

    private Notification buildNotification(Context context) {
        NotificationCompat.Builder builder;
        // Posts on the "connectivity" channel, with the Wi-Fi on or off icon chosen from
        // QoSService's connection state at the moment this intent starts.
        if (QoSService.isConnected()) {
            builder = new NotificationCompat.Builder(context,"connectivity")
            .setSmallIcon(R.drawable.ic_signal_wifi_on);

        } else {
            builder = new NotificationCompat.Builder(context,"connectivity")
                    .setSmallIcon(R.drawable.ic_signal_wifi_off);
        }
        return builder.build();
    }

}
