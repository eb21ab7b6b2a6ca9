/*
 * Tests StatusReceiver by calling onReceive directly, twice, on a fresh receiver, with the
 * availability flag set differently each time. The first time, while available and with the server
 * up, the status is sent, the QoS outcome is an ACK and exactly one alarm is set to call the
 * receiver again. The second time, after the flag is cleared and the server is stopped, the alarm
 * list is empty and the outcome is a NACK. The QoS outcome is read from the QoSData in the
 * QoSService start intent that TestSupport finds.
 */
package dk.dravavia.swanmobile.status;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.application.SwanMobilePresenter;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.stub.ApiBridgeServer;
import dk.dravavia.swanmobile.util.Misc;
import dk.dravavia.swanmobile.util.service.QoSRemoteCallStatus;
import dk.dravavia.swanmobile.util.service.QoSService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The periodic phone status update that AlarmManager delivers to StatusReceiver. */
@RunWith(RobolectricTestRunner.class)
public class StatusReceiverTest {

    private final Context context = TestSupport.context();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void sendsStatusAcksAndReschedulesWhileAvailableNacksAndCancelsOtherwise() throws Exception {
        TestSupport.device();
        ApiBridgeServer server = TestSupport.server();
        // The stored signal strength "3" is what the SignalStrength field is expected to echo
        // below.
        preferences.edit()
                .putBoolean(context.getString(R.string.pref_availability), true)
                .putString(context.getString(R.string.pref_signal_strength), "3")
                .commit();
        // Registered earlier: App hands the stored flag to the presenter at process start.
        SwanMobilePresenter.setHasApiBridgeRegistered(true);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The time is taken before onReceive, so before plus 30 minutes is a lower bound that the
        // new alarm's trigger time must reach.
        long before = System.currentTimeMillis();

        // Called directly rather than broadcast, so no alarm or receiver registration is needed to
        // start the update.
        new StatusReceiver().onReceive(context, new Intent(context, StatusReceiver.class));

        TestSupport.await(() -> server.lastStatus(TestSupport.OWN_PHONE) != null);
        JsonObject status = server.lastStatus(TestSupport.OWN_PHONE);
        assertEquals(80.0, status.get("BatteryLevel").getAsDouble(), 0.01);
        assertTrue(status.get("PowerStatus").getAsBoolean());
        assertEquals("3", status.get("SignalStrength").getAsString());
        assertEquals(Misc.getAppVersionName(context), status.get("SoftwareVersion").getAsString());
        assertEquals(Build.VERSION.RELEASE, status.get("OSVersion").getAsString());
        TestSupport.await(() -> remoteCallStatus() == QoSRemoteCallStatus.REMOTE_CALL_ACK);
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
        // Exactly one alarm means the reschedule replaced any earlier one rather than adding a
        // second.
        assertEquals(1, scheduled.size());
        // The alarm's PendingIntent must target StatusReceiver, so the next update comes back to
        // the same receiver.
        assertEquals(StatusReceiver.class.getName(), shadowOf(scheduled.get(0).operation)
                .getSavedIntent().getComponent().getClassName());
        // 30 * 60 * 1000 is 1,800,000 ms, a trigger at least thirty minutes after the call.
        assertTrue(scheduled.get(0).getTriggerAtMs() >= before + 30 * 60 * 1000);

        // No longer available, and the server cannot be reached.
        server.stop();
        preferences.edit().putBoolean(context.getString(R.string.pref_availability), false).commit();
        new StatusReceiver().onReceive(context, new Intent(context, StatusReceiver.class));

        // Checked right after onReceive without waiting, so the alarm is cancelled before the call
        // returns, whatever the unreachable server does.
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        TestSupport.await(() -> remoteCallStatus() == QoSRemoteCallStatus.REMOTE_CALL_NACK);
    }

    /**
     * Gives null while no QoSService start carrying QoSData has been recorded yet, so the awaits
     * above keep waiting instead of failing.
     */
    private QoSRemoteCallStatus remoteCallStatus() {
        Intent intent = TestSupport.startedService(QoSService.class, QoSService.QOS_PARCELABLE);
        return intent == null ? null
                : ((QoSData) intent.getParcelableExtra(QoSService.QOS_PARCELABLE)).getRemoteCallStatus();
    }
}
