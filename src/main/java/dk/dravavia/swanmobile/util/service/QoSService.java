/*
 * A foreground service that tracks keep-alive health, network availability and API registration.
 * It shows them in one persistent notification and in broadcasts sent only within the app. Each
 * start intent may carry keep-alive packet counts, a remote-call result, a network status or a
 * registration status. onStartCommand folds these into shared flags, arms or cancels a timer that
 * marks keep-alive down, and broadcasts a snapshot. Timer and notification tasks run on one
 * background scheduler thread, while onStartCommand runs on the main thread.
 */
package dk.dravavia.swanmobile.util.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.setting.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static dk.dravavia.swanmobile.util.NotificationCompat.NOTIFICATION_CONNECTIVITY_ID;

/**
 * Quality of Service(QoS) Service class for keep alive monitoring
 */
public class QoSService extends Service {

    public static final String NETWORK_AVAILABLE = "is_network_available";
    public static final String QOS_PARCELABLE = "qos_data";
    public static final String QOS_NETWORK_STATUS = "qos_network_status";
    public static final String QOS_API_STATUS = "qos_api_status";
    public static final String API_BRIDGE_REGISTERED = "is_api_bridge_registered";
    public static final String KEEPALIVE_RUNNING = "is_keepalive_running";
    /**
     * Number of keep-alive intervals that may pass without an ack before the timer fires.
     */
    private static final int KEEPALIVE_PACKETS_COUNT = 3;
    /**
     * Zero means no interval is known yet, and scheduleTimeout does not arm a timer for zero.
     */
    private static final int KEEPALIVE_TIMEOUT_DEFAULT = 0;
    /**
     * The static flags outlive a single service instance and back the static isConnected(). The
     * packet counters below are per instance and start at zero each time the service is created.
     */
    private static boolean isApiRegistered;
    private static boolean isNetworkAvailable;
    private static boolean connectStatus;
    private static final String TAG = "QoSService";
    private NotificationManager notificationManager;
    private Notification notification;
    /**
     * Starts true, so before any report arrives keep-alive counts as running.
     */
    private static boolean isKeepAliveOperational = true;
    /**
     * Set once a report with received packets arrives. Until then, remote ack and nack results
     * only broadcast and leave keep-alive state unchanged.
     */
    private static boolean hasKeepAliveBeenReceived;
    /**
     * Running totals across all reports this instance has seen, broadcast as cumulative values.
     */
    private int aliveReceivedPackets = 0;
    private int aliveAckPackets = 0;
    private int aliveNackPackets = 0;
    private int aliveFailurePackets = 0;
    private final ScheduledExecutorService scheduledBackgroundExecutor = Executors.newSingleThreadScheduledExecutor();
    private boolean isAckReceived = false;
    private boolean isNackReceived = false;
    private ScheduledFuture<?> scheduledTimeout;
    /**
     * Last non-zero interval, in seconds, from a keep-alive ack. It is reused when an alarm ack or
     * remote ACK restarts the timer.
     */
    private int timeout = KEEPALIVE_TIMEOUT_DEFAULT;
    private Logger logger;
    private ScheduledFuture<?> waitNotification;
    /**
     * Set when a start intent arrives while a notification update is still pending, so that update
     * schedules another pass.
     */
    private boolean updateNetworkStatus;

    @Override
    public void onCreate() {
        super.onCreate();
        logger = new Logger(getApplicationContext());
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registration comes from saved preferences, so it is known before any status intent
        // arrives.
        isApiRegistered = preferences.getBoolean(getString(R.string.pref_has_registered),false);
        connectStatus = false;
        // The service always starts as disconnected until handleNotification finds all three
        // conditions true.
        notification = buildNotificationDisConnected(this);
        // The same id is used by notify(), so later updates replace this foreground
        // notification.
        startForeground(NOTIFICATION_CONNECTIVITY_ID, notification);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(scheduledTimeout != null){
            scheduledTimeout.cancel(true);
        }
        if(scheduledTimeout != null && !scheduledTimeout.isDone()){
            scheduledTimeout.cancel(true);
        }
        if(waitNotification != null && !waitNotification.isDone()){
            waitNotification.cancel(true);
        }
        // Drops queued tasks and interrupts a running one. A new service instance builds its own
        // executor.
        scheduledBackgroundExecutor.shutdownNow();
        logger.logInfoAsync(TAG,"onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Re-posted on every start with the latest notification, so the foreground state matches
        // the current connection state.
        startForeground(NOTIFICATION_CONNECTIVITY_ID, notification);
        QoSData qosData;
        QoSData qosNetworkData;
        QoSData qosApiRegistrationData;

        // reported on keepalive, network status, API bridge status changed and/or over restful
        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null) {
                // One intent may carry any mix of the three parcelables, and each one present is
                // handled in turn.
                qosData = bundle.getParcelable(QOS_PARCELABLE);
                qosNetworkData = bundle.getParcelable(QOS_NETWORK_STATUS);
                qosApiRegistrationData = bundle.getParcelable(QOS_API_STATUS);
                if (qosData != null) {
                    if(qosData.getAlarmAck() ||
                            qosData.getRemoteCallStatus() == QoSRemoteCallStatus.REMOTE_CALL_ACK) {
                        // if a non keep alive alarm or rest request was received restart keep alive and set
                        // it as operational
                        if(hasKeepAliveBeenReceived) {
                            isKeepAliveOperational = true;
                            scheduleTimeout(timeout);
                        }else{
                            broadcastQoSData();
                        }
                    }else if (qosData.getRemoteCallStatus() == QoSRemoteCallStatus.REMOTE_CALL_NACK) {
                        // keep alive is not functional
                        if (hasKeepAliveBeenReceived) {
                            isKeepAliveOperational = false;
                            if (scheduledTimeout != null && !scheduledTimeout.isDone()) {
                                scheduledTimeout.cancel(true);
                            }
                        }
                        broadcastQoSData();
                    }else {
                        // A plain keep-alive report. Its counts are added to the running totals.
                        if(qosData.getAliveReceivedPackets() > 0){
                            hasKeepAliveBeenReceived = true;
                        }

                        aliveReceivedPackets += qosData.getAliveReceivedPackets();
                        aliveAckPackets += qosData.getAliveAckPackets();
                        aliveNackPackets += qosData.getAliveNackPackets();
                        aliveFailurePackets += qosData.getAliveFailurePackets();

                        // Ack wins over nack within one report. For example, a report with 1 ack
                        // and 2 nacks marks keep-alive running and rearms the timer with the
                        // report's interval.
                        isAckReceived = qosData.getAliveAckPackets() > 0;
                        isNackReceived = qosData.getAliveNackPackets() > 0;
                        if (isAckReceived) {
                            isKeepAliveOperational = true;
                            // With a report timeout of 0, scheduleTimeout only broadcasts, and any
                            // earlier timer keeps running.
                            scheduleTimeout(qosData.getTimeOut());
                        } else if (isNackReceived) {
                            // keep alive is not functional
                            isKeepAliveOperational = false;
                            if (scheduledTimeout != null && !scheduledTimeout.isDone()) {
                                scheduledTimeout.cancel(true);
                            }
                            broadcastQoSData();
                        } else {
                            // The report has neither ack nor nack, so only the new totals are
                            // broadcast.
                            broadcastQoSData();
                        }
                    }
                }
                if(qosNetworkData != null) {
                    // network status has been updated
                    isNetworkAvailable = qosNetworkData.getNetworkStatus();
                    broadcastQoSData();
                }
                if(qosApiRegistrationData != null) {
                    // API registration status changed
                    isApiRegistered = qosApiRegistrationData.getApiBridgeRegisteredStatus();
                    broadcastQoSData();
                }
            }else {
                broadcastQoSData();
            }
            // If a notification update is still waiting, it is flagged to run again instead of
            // queuing another task. Otherwise a notification update is scheduled in 500 ms.
            if(waitNotification != null && !waitNotification.isDone()){
                updateNetworkStatus = true;
            }else {

                if (waitNotification != null && !waitNotification.isDone()) {
                    waitNotification.cancel(true);
                }
                waitNotification = scheduledBackgroundExecutor.schedule(this::handleNotification, 500, TimeUnit.MILLISECONDS);
            }
        }
        // A sticky restart delivers a null intent, which only re-posts the foreground
        // notification.
        return START_STICKY;
    }

    public QoSKeepAliveStatus getKeepAliveStatus(){
        return isKeepAliveOperational ? QoSKeepAliveStatus.KEEP_ALIVE_RUNNING : QoSKeepAliveStatus.KEEP_ALIVE_DOWN;
    }

    /**
     * Broadcasts the current state first. For a non-zero interval it replaces any running timer
     * with one that fires after interval × 3 seconds, so 10 gives 30 s. Each new ack cancels and
     * rearms the timer, so it fires only after three intervals with no ack. When it fires, it
     * marks keep-alive down, broadcasts, and updates the notification.
     */
    private void scheduleTimeout(int timeOut) {
        broadcastQoSData();
        if(timeOut == 0) {
            return;
        }

        // Stored so a later alarm ack or remote ACK can restart the timer with the same interval.
        timeout = timeOut;
        if(scheduledTimeout != null && !scheduledTimeout.isDone()){
            scheduledTimeout.cancel(true);
        }

        scheduledTimeout = scheduledBackgroundExecutor.schedule(() -> {
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            logger.logInfoAsync(TAG, String.format(Locale.ENGLISH,"keepalive timeout received at %1$s",timestamp));
            isKeepAliveOperational = false;
            broadcastQoSData();
            // Called directly on the executor thread, without the 500 ms wait.
            handleNotification();
        }, timeOut * KEEPALIVE_PACKETS_COUNT, TimeUnit.SECONDS);
    }

    /**
     * Sends totals, keep-alive state and network state. Registration status is not part of the
     * snapshot.
     */
    private void broadcastQoSData(){
        Intent intent = new Intent("dk.dravavia.swanmobile.util.receiver.QOS_DATA_ACTION");
        intent.putExtra(QOS_PARCELABLE, new QoSData.Builder()
                .setAliveReceivedPackets(aliveReceivedPackets)
                        .setAliveAckPackets(aliveAckPackets)
                        .setAliveNackPackets(aliveNackPackets)
                        .setAliveFailurePackets(aliveFailurePackets)
                        .setKeepAliveStatus(isKeepAliveOperational ? QoSKeepAliveStatus.KEEP_ALIVE_RUNNING : QoSKeepAliveStatus.KEEP_ALIVE_DOWN)
                        .setNetworkStatus(isNetworkAvailable)
                        .build());

        // Setting the package delivers the broadcast only to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Shows the connected notification only when network, keep-alive and registration are all
     * true, and the disconnected one otherwise. It uses the foreground id, so the new notification
     * replaces the shown one. If updateNetworkStatus is set, another pass is scheduled in 500 ms
     * and the flag is cleared after that pass. Otherwise any still-pending update is cancelled.
     */
    private void handleNotification(){
        if (notificationManager != null) {
            if(isNetworkAvailable && isKeepAliveOperational && isApiRegistered){
                connectStatus = true;
                notification =  buildNotificationConnected(this);
                notificationManager.notify(NOTIFICATION_CONNECTIVITY_ID, notification);
            }else{
                connectStatus = false;
                notification =  buildNotificationDisConnected(this);
                notificationManager.notify(NOTIFICATION_CONNECTIVITY_ID, notification);
            }
        }

        if (updateNetworkStatus) {
            if(waitNotification != null && !waitNotification.isDone()){
                waitNotification.cancel(true);
            }
            waitNotification = scheduledBackgroundExecutor.schedule(() -> {
                handleNotification();
                updateNetworkStatus = false;
            }, 500, TimeUnit.MILLISECONDS);
        } else {
            if (waitNotification != null && !waitNotification.isDone()) {
                waitNotification.cancel(true);
            }
        }
    }

    /**
     * Static, so callers can check it without an instance. It reflects the last notification pass,
     * which can trail a state change by the 500 ms wait.
     */
    public static boolean isConnected(){
        return connectStatus;
    }

    /**
     * Only the disconnected notification sets the vibrate pattern. Both builders post to channel
     * id "connectivity".
     */
    private Notification buildNotificationDisConnected(Context context) {
        return  new NotificationCompat.Builder(context, "connectivity")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_signal_wifi_off)
                .setOngoing(true)
                .setContentTitle(context.getString(R.string.network_unavailalble))
                .setContentText(context.getString(R.string.network_unavailable_summary))
                .setVibrate(Settings.VIBRATE_PATTERN)
                .build();
    }

    private Notification buildNotificationConnected(Context context) {
        return  new NotificationCompat.Builder(context, "connectivity")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSmallIcon(R.drawable.ic_signal_wifi_on)
                .setOngoing(true)
                .setContentTitle(context.getString(R.string.network_avaialble))
                .setContentText(context.getString(R.string.network_available_summary))
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Gives an in-process caller direct access to this service instance.
     */
    public class QoSBinder extends Binder{
        public QoSService getService() {
            return QoSService.this;
        }
    }
}
