/*
 * Forwards keep-alive results to QoSService as ACK or NACK, saves the availability flag and reads
 * the stored own phone number. setContext must run first, because every other method uses the
 * context and preferences it sets.
 */
package dk.dravavia.swanmobile.status;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.util.service.QoSRemoteCallStatus;
import dk.dravavia.swanmobile.util.service.QoSService;

public class StatusWrapper {

    private Context context;
    private SharedPreferences preferences;

    public void setContext(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * QoSData must stay Parcelable or Serializable, or putExtra will not take it.
     */
    public void updateKeepAliveStatus(boolean success) {
        Intent intent = new Intent(context, QoSService.class);
        intent.putExtra("qos_data", new QoSData.Builder()
            .setRemoteCallStatus(success ? QoSRemoteCallStatus.REMOTE_CALL_ACK : QoSRemoteCallStatus.REMOTE_CALL_NACK)
            .build()
        );
        // From API 26, startForegroundService is needed to start a service from the background.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        }
        else {
            context.startService(intent);
        }
    }

    public void persistAvailability(boolean availability) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(context.getString(R.string.pref_availability), availability);
        // apply saves asynchronously and reports no failure.
        editor.apply();
    }

    public String getOwnPhone() {
        // Returns an empty string when no number has been stored.
        return preferences.getString(context.getResources().getString(R.string.pref_own_phone), "");
    }
}
