/*
 * Keeps an ongoing foreground notification showing whether the network, the keep-alive and the API
 * registration are all up. Each start command reads these three flags from the intent extras and
 * schedules a notification refresh 500 ms later on a single background thread. A start command
 * that arrives while a refresh is pending only sets a flag, and the refresh then schedules one
 * further pass. The connected notification appears only when all three flags are true; otherwise
 * the vibrating disconnected one is shown.
 */
package dk.dravavia.swanmobile.util.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.setting.Settings;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import static dk.dravavia.swanmobile.util.NotificationCompat.NOTIFICATION_CONNECTIVITY_ID;

public class NetworkNotificationService extends Service {

    private static final String TAG = NetworkNotificationService.class.getSimpleName();

    private Logger logger;

    private NotificationManager notificationManager;
    private Notification notification;

    /**
     * One worker thread means that scheduled refreshes run one at a time, in submission order.
     */
    private final ScheduledExecutorService scheduledBackgroundExecutor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> waitNotification;
    private boolean updateNetworkStatus;

    /**
     * These flags are static, so the last reported values outlive a service instance and serve as
     * defaults when a later intent lacks the extras.
     */
    public static boolean isConnected;
    public static boolean isKeepAliveOperational;
    /**
     * Starts from the stored preference in onCreate and is then overwritten by any intent carrying
     * the extra.
     */
    private boolean isApiRegistered;

    public NetworkNotificationService () {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        logger = new Logger(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        SharedPreferences defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        isApiRegistered = defaultPreferences.getBoolean(getString(R.string.pref_has_registered), false);
        // The notification is built here so that startForeground has one to show on the first
        // start command, before any refresh has run.
        notification = buildNotificationDisConnected(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The pending refresh is cancelled first, and then shutdownNow stops the worker and drops
        // any task still queued.
        if (waitNotification != null && !waitNotification.isDone()) {
            waitNotification.cancel(true);
        }

        scheduledBackgroundExecutor.shutdownNow();
        logger.logInfoAsync(TAG, "onDestroy");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Only starting is supported; a null binder refuses all binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startForeground(NOTIFICATION_CONNECTIVITY_ID, notification);

        //read extra
        if (intent != null) {
            // Missing extras keep the previous value. For example, an intent with only
            // is_network_available=false leaves the keep-alive and registration flags as they
            // were.
            isConnected = intent.getBooleanExtra("is_network_available", isConnected);
            isKeepAliveOperational = intent.getBooleanExtra("is_keepalive_running", isKeepAliveOperational);
            isApiRegistered = intent.getBooleanExtra("is_api_bridge_registered", isApiRegistered);

        } else {
            logger.logInfoAsync(TAG, "onStartCommand with Intent = NULL");
        }

        // When a refresh is still pending, the code records that another pass is needed instead of
        // rescheduling, so a burst of commands does not keep pushing the refresh back.
        if (waitNotification != null && !waitNotification.isDone()) {
            updateNetworkStatus = true;
        } else {
            // Using ScheduledExecutorService to delay multiple update Notifications
            if (waitNotification != null && !waitNotification.isDone()) {
                waitNotification.cancel(true);
            }

            this.waitNotification = scheduledBackgroundExecutor.schedule(() -> handleNotification(), 500, TimeUnit.MILLISECONDS);

        }
        // START_STICKY asks the system to recreate the service after it is killed, possibly
        // calling this method with a null intent, which the branch above only logs.
        return START_STICKY;
    }

    /**
     * Runs on the executor thread. It posts the notification under the same id as startForeground,
     * replacing the one shown there. If a start command set the update flag in the meantime, it
     * schedules another pass 500 ms later, and that pass clears the flag after it runs.
     */
    private void handleNotification() {

        if (notificationManager != null) {
            // All three flags must hold. For example, a connected and registered device with the
            // keep-alive down still shows the disconnected notification.
            if (isConnected && isKeepAliveOperational && isApiRegistered) {
                notification = buildNotificationConnected(this);
                notificationManager.notify(NOTIFICATION_CONNECTIVITY_ID, notification);
            } else {
                // disconnected notification
                notification = buildNotificationDisConnected(this);
                notificationManager.notify(NOTIFICATION_CONNECTIVITY_ID, notification);
            }
        }
        if (updateNetworkStatus) {
            if (waitNotification != null && !waitNotification.isDone()) {
                waitNotification.cancel(true);
            }

            this.waitNotification = scheduledBackgroundExecutor.schedule(() -> {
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
     * The notification is posted on the "connectivity" channel and marked ongoing, so the user
     * cannot swipe it away. This variant also vibrates with the app's pattern.
     */
    private Notification buildNotificationDisConnected(Context context) {
        return new NotificationCompat.Builder(context, "connectivity")
                .setSmallIcon(R.drawable.ic_signal_wifi_off)
                .setOngoing(true)
                .setContentTitle(context.getString(R.string.network_unavailalble))
                .setContentText(context.getString(R.string.network_unavailable_summary))
                .setVibrate(Settings.VIBRATE_PATTERN)
                .build();
    }

    /**
     * Uses the same channel and ongoing flag but sets no vibration, so only the disconnected state
     * vibrates.
     */
    private Notification buildNotificationConnected(Context context) {
        return new NotificationCompat.Builder(context, "connectivity")
                .setSmallIcon(R.drawable.ic_signal_wifi_on)
                .setOngoing(true)
                .setContentTitle(context.getString(R.string.network_avaialble))
                .setContentText(context.getString(R.string.network_available_summary))
                .build();
    }
}
