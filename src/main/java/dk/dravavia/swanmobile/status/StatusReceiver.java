package dk.dravavia.swanmobile.status;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.application.SwanMobilePresenter;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.network.model.PhoneStatus;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.setting.Settings;
import dk.dravavia.swanmobile.util.Misc;
import dk.dravavia.swanmobile.util.scheduler.SchedulerCompat;
import dk.dravavia.swanmobile.util.service.QoSRemoteCallStatus;
import dk.dravavia.swanmobile.util.service.QoSService;

import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Class for handling the periodic updates needed to be sent to the server.
 */
public class StatusReceiver extends BroadcastReceiver {
    private static final String TAG = StatusReceiver.class.getSimpleName();

    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private StatusService statusService = new StatusService();
    private SchedulerCompat schedulerCompat;

    @Override
    public void onReceive(final Context context, Intent intent) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running until the asynchronous request ends. Every
        // exit below must release it: the early return, onResponse and onFailure.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
        wakeLock.acquire();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        schedulerCompat = new SchedulerCompat(context);
        final Logger logger = new Logger(context);

        /* Schedule repeating status event */
        if (sharedPref.getBoolean(context.getString(R.string.pref_availability), false)) {
            // Rescheduled on every broadcast while availability is stored as on, so turning it off
            // takes effect at the next run. 30 * 60 * 1000 = 1,800,000 ms.
            schedulerCompat.scheduleRepeating(StatusReceiver.class, 30 * 60 * 1000); /* 30min */
            logger.logInfoAsync(TAG, "schedule repeating phone status updates");
        } else {
            schedulerCompat.cancel(StatusReceiver.class);
            logger.logInfoAsync(TAG, "cancel repeating phone status updates");
        }

        final String phoneNumber = sharedPref.
                getString(
                        context.getString(R.string.pref_own_phone),
                        ""
                );

        /* Send status */
        if (!SwanMobilePresenter.getHasApiBridgeRegistered()
                || TextUtils.isEmpty(phoneNumber)) {
            // With no registration or no stored number nothing is sent, but the wake lock taken
            // above is still released.
            wakeLock.release();
            return;
        }

        logger.logInfoAsync(TAG, String.format(
                Locale.ENGLISH,
                "sending phone status update: %1$s",
                phoneNumber
        ));

        statusService.setBaseUrl(Settings.getBaseUrl(context, sharedPref));
        statusService.setPhoneNumber(phoneNumber);
        statusService.setPhoneStatus(getPhoneStatus(context, sharedPref));

        statusService.sendStatus(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    // ACK is reported for any HTTP reply, 2xx or not. NACK is sent only when the
                    // request could not complete.
                    sendRemoteCallResult(context, true);
                    logger.logInfoAsync(TAG, "successfully sent phone status");
                } else {
                    sendRemoteCallResult(context, true);
                    logger.logInfoAsync(TAG, "unsuccessfully tried to send phone status");
                }
                wakeLock.release();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                sendRemoteCallResult(context, false);
                logger.logErrorAsync(TAG, "sending phone status failed", t);
                wakeLock.release();
            }
        });
    }

    private void sendRemoteCallResult(final Context context, final boolean result) {
        Intent qosServiceIntent = new Intent(context, QoSService.class);
        qosServiceIntent.putExtra(
                "qos_data",
                new QoSData.Builder()
                        .setRemoteCallStatus(result
                                ? QoSRemoteCallStatus.REMOTE_CALL_ACK
                                : QoSRemoteCallStatus.REMOTE_CALL_NACK)
                        .build()
        );

        // From API level O, background service starts are restricted, so the foreground variant is
        // used. QoSService must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(qosServiceIntent);
        } else {
            context.startService(qosServiceIntent);
        }
    }

    /**
     * Returns a build phone status object that is set up to be sent with the next call to
     * the server.
     * @param context Context the context of the app.
     * @param sharedPref SharedPreferences the preferences the stored signal strength is read from.
     * @return PhoneStatus the current phone status representation to be sent to the server.
     */
    private PhoneStatus getPhoneStatus(final Context context, final SharedPreferences sharedPref) {
        // Every field is read fresh from the system and the preferences. A missing signal strength
        // preference is sent as "0".
        return new PhoneStatus.Builder()
                .gsm("N/A")
                .signal(sharedPref
                        .getString(context.getString(R.string.pref_signal_strength), "0"))
                .power(getPowerStatus(context))
                .version(Misc.getAppVersionName(context))
                .battery(getBatteryPercentage(context))
                .osVersion(getOSVersion())
                .build();
    }

    /**
     * Returns the battery percentage of the battery contained by the current device.
     * @param context Context the context of the app.
     * @return Float the battery level represented as a percentage from 100-0 inclusively.
     */
    private float getBatteryPercentage(final Context context) {
        // A null receiver only returns the last sticky ACTION_BATTERY_CHANGED intent and registers
        // nothing. If none is available, 0 is sent.
        Intent batteryIntent = context.registerReceiver(
                null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        );

        if (batteryIntent == null) {
            return 0;
        }

        // Returns a percentage, scaled by 100 as StatusPresenter.setBatteryLevel does.
        return (Misc.getBatteryLevel(batteryIntent) * 100);
    }

    /**
     * Returns true if device is plugged in, false otherwise.
     * @param context Context the context of the app.
     * @return boolean 'true' if the device is plugged in, 'false' otherwise.
     */
    private boolean getPowerStatus(final Context context) {
        Intent batteryIntent = context.registerReceiver(
                null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        );

        if (batteryIntent == null) {
            return false;
        }

        // The value is -1 when the extra is missing. Only AC and USB count as plugged in; any
        // other value reports false.
        int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        return (plugged == BatteryManager.BATTERY_PLUGGED_AC
                || plugged == BatteryManager.BATTERY_PLUGGED_USB);
    }

    /**
     * Returns the user-visible android version string of the device.
     * @return String the android version string.
     */
    private String getOSVersion() {
        return Build.VERSION.RELEASE;
    }
}
