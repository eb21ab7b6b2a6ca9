/*
 * Tests how network state, keep-alive results and API bridge registration reach the Info page and
 * QoSService's connectivity notification. The first test starts the activity on the Info page
 * without a network, then simulates wifi and loss through CONNECTIVITY_ACTION broadcasts. It
 * checks the page text and colours, and the network status the app forwards to QoSService. The
 * second test feeds QoSService intents carrying QoSData directly. It shows that the notification
 * reads connected only while network, registration and the last keep-alive ack all hold. All
 * commands go to the one service controller in qos through send, and awaitNotification polls the
 * notification title.
 */
package dk.dravavia.swanmobile.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.util.service.QoSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static dk.dravavia.swanmobile.util.NotificationCompat.NOTIFICATION_CONNECTIVITY_ID;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {

    private final Context context = TestSupport.context();
    /**
     * Set only by the first test; text() depends on it.
     */
    private SwanMobileActivity activity;
    /**
     * Each test builds the service here before calling send, which redelivers intents to it.
     */
    private ServiceController<QoSService> qos;

    @Test
    public void networkChangesReachInfoPageAndQoSServiceWhoseNotificationFollows() {
        TestSupport.device();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_has_registered), true).commit();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        // The page starts without an active network before wifi is simulated.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(SwanMobileActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.mainTabLayout)).getTabAt(3).select();
        // Built from the intent the app itself started for QoSService, so the service starts with
        // the app's own extras.
        qos = Robolectric.buildService(QoSService.class, TestSupport.startedService(QoSService.class))
                .create().startCommand(0, 1);
        // An acked keep-alive makes the statistics status read normal.
        send(keepAlive(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.statistics_status_normal), text(R.id.stat_status));

        TestSupport.network(ConnectivityManager.TYPE_WIFI, true);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Runs the broadcast receivers on the main looper before the page is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.info_network_wifi), text(R.id.info_network_status_tv));
        assertEquals(ContextCompat.getColor(context, R.color.dark_green),
                ((TextView) activity.findViewById(R.id.info_network_status_tv)).getCurrentTextColor());
        // Consumes the network status the app forwarded and hands it to the service; for wifi it
        // must be true.
        assertTrue(networkStatusSent());
        awaitNotification(true);

        // Lost: the page shows no network and a keep-alive that cannot run; the service follows.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.info_network_unknown), text(R.id.info_network_status_tv));
        assertEquals(ContextCompat.getColor(context, R.color.dark_red),
                ((TextView) activity.findViewById(R.id.info_network_status_tv)).getCurrentTextColor());
        // "----" stands in for the network name when none is known.
        assertEquals("----", text(R.id.info_network_name_tv));
        assertEquals(context.getString(R.string.statistics_status_error), text(R.id.stat_status));
        // After the loss, the forwarded status must be false.
        assertFalse(networkStatusSent());
        awaitNotification(false);
        qos.destroy();
    }

    @Test
    public void notificationShowsConnectedOnlyWithNetworkKeepAliveAndRegistration() {
        qos = Robolectric.buildService(QoSService.class, new Intent(context, QoSService.class))
                .create().startCommand(0, 1);
        // Network and registration arrive together, then an ack completes the three conditions for
        // connected.
        send(new Intent(context, QoSService.class)
                .putExtra(QoSService.QOS_NETWORK_STATUS, new QoSData.Builder().setNetworkStatus(true).build())
                .putExtra(QoSService.QOS_API_STATUS, new QoSData.Builder().setApiBridgeRegisteredStatus(true).build()));
        send(keepAlive(true));
        awaitNotification(true);
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(NOTIFICATION_CONNECTIVITY_ID);
        assertEquals("connectivity", shown.getChannelId());
        assertTrue(QoSService.isConnected());

        // Each following pair turns one condition off and back on, and the notification title must
        // follow every change.
        send(new Intent(context, QoSService.class).putExtra(QoSService.QOS_API_STATUS,
                new QoSData.Builder().setApiBridgeRegisteredStatus(false).build()));
        awaitNotification(false);
        assertFalse(QoSService.isConnected());
        send(new Intent(context, QoSService.class).putExtra(QoSService.QOS_API_STATUS,
                new QoSData.Builder().setApiBridgeRegisteredStatus(true).build()));
        awaitNotification(true);

        send(keepAlive(false));
        awaitNotification(false);
        send(keepAlive(true));
        awaitNotification(true);

        send(new Intent(context, QoSService.class).putExtra(QoSService.QOS_NETWORK_STATUS,
                new QoSData.Builder().setNetworkStatus(false).build()));
        awaitNotification(false);
        qos.destroy();
    }

    /** A keep-alive answered by the server (ack) or refused (nack), as AlarmIntentService reports it. */
    private Intent keepAlive(boolean ack) {
        // Every keep-alive counts one received packet with a timeout of 60, plus either one ack or
        // one nack.
        QoSData.Builder data = new QoSData.Builder().incAliveReceivedPackets().setTimeout(60);
        return new Intent(context, QoSService.class).putExtra(QoSService.QOS_PARCELABLE,
                (ack ? data.incAliveAckPackets() : data.incAliveNackPackets()).build());
    }

    private void send(Intent intent) {
        // withIntent swaps in the new intent; later commands use start id 2, after the first
        // command's 1.
        qos.withIntent(intent).startCommand(0, 2);
    }

    /** Takes the network status the app sent to QoSService and hands it to the service. */
    private boolean networkStatusSent() {
        Intent intent;
        // Takes started QoSService intents in turn and skips those without a network status, such
        // as the API status ones.
        do {
            intent = TestSupport.startedService(QoSService.class);
        } while (!intent.hasExtra(QoSService.QOS_NETWORK_STATUS));
        send(intent);
        return ((QoSData) intent.getParcelableExtra(QoSService.QOS_NETWORK_STATUS)).getNetworkStatus();
    }

    private void awaitNotification(boolean connected) {
        // The resource names are used as they stand.
        String title = context.getString(connected ? R.string.network_avaialble : R.string.network_unavailalble);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        TestSupport.await(() -> {
            Notification shown = shadowOf(manager).getNotification(NOTIFICATION_CONNECTIVITY_ID);
            // The notification is null until the service has posted one.
            return shown != null && title.equals(shown.extras.getString(Notification.EXTRA_TITLE));
        });
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
