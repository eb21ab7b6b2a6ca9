/*
 * Parses each incoming push message's key/value data into an Alarm and starts AlarmIntentService
 * with it; data that fails to parse is logged and dropped. A new token is only written to shared
 * preferences, from which the main activity, while it listens, passes it on to re-registration.
 */
package dk.dravavia.swanmobile.push;

import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.alarm.Alarm;
import dk.dravavia.swanmobile.alarm.AlarmIntentService;
import dk.dravavia.swanmobile.alarm.Type;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.network.model.Api;

import java.text.ParseException;
import java.util.Map;

/**
 * Receives the API bridge's push messages. The token is stored for registration; each message's
 * data is an alarm, handed to AlarmIntentService. A keep-alive is an alarm of type AUTO_ACK: it is
 * acknowledged without being shown (ACTION_ALARM_HIDDEN).
 */
public class PushMessagingService extends FirebaseMessagingService {

    private static final String TAG = PushMessagingService.class.getSimpleName();

    @Override
    public void onNewToken(@NonNull String token) {
        // Only the event is logged, not the token value.
        new Logger(getApplicationContext()).logInfoAsync(TAG, "new push token");
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(getString(R.string.pref_token_id), token)
                .apply();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        final Alarm alarm;
        // RuntimeException also covers a NumberFormatException from a non-numeric sound time;
        // either way nothing is started.
        try {
            Alarm.Builder builder = new Alarm.Builder().fromApi(data);
            // The sound time is optional; when absent, the builder keeps whatever it holds by
            // default.
            if (data.containsKey(Api.USER_ALARM_SOUND_TIME)) {
                builder.setUserAlarmSoundTime(Integer.parseInt(data.get(Api.USER_ALARM_SOUND_TIME)));
            }
            alarm = builder.build();
        } catch (ParseException | RuntimeException e) {
            new Logger(getApplicationContext()).logErrorAsync(TAG, "dropped unreadable push message " + data, e);
            return;
        }
        Intent intent = new Intent(this, AlarmIntentService.class);
        // AUTO_ACK goes to ACTION_ALARM_HIDDEN; every other type goes to ACTION_ALARM_NEW.
        intent.setAction(alarm.getType() == Type.AUTO_ACK
                ? AlarmIntentService.ACTION_ALARM_HIDDEN : AlarmIntentService.ACTION_ALARM_NEW);
        intent.putExtra("active_alarm", alarm);
        // From Android 8 on, a service started from a push handler is started as a foreground
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
}
