/*
 * Tests the keep-alive path: a pushed AUTO_ACK alarm goes through AlarmIntentService, whose
 * recorded QoSService starts are replayed into a QoSService built by hand. The service's counters
 * and keep-alive state are read from its last QOS_DATA_ACTION broadcast. Their effects are then
 * checked in the connectivity notification title, the activity's statistics views and the sounds
 * played. setUp installs a media provider that records every sound, starts a server and marks the
 * app registered in both the preferences and the presenter. tearDown stops that server.
 */
package dk.dravavia.swanmobile.util.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.alarm.AlarmIntentService;
import dk.dravavia.swanmobile.alarm.Type;
import dk.dravavia.swanmobile.application.SwanMobileActivity;
import dk.dravavia.swanmobile.application.SwanMobilePresenter;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.stub.ApiBridgeServer;
import dk.dravavia.swanmobile.util.receiver.QoSDataReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static dk.dravavia.swanmobile.TestSupport.OWN_PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static dk.dravavia.swanmobile.util.NotificationCompat.NOTIFICATION_CONNECTIVITY_ID;

/** Keep-alive acknowledgement, QoS counting and timeout, and what follows them. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    private final Application app = (Application) TestSupport.context();
    /**
     * Filled by the media info provider in setUp, one entry for each data source the app hands to
     * a player.
     */
    private final List<DataSource> played = new ArrayList<>();
    private ApiBridgeServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.device();
        // The provider runs for each data source played, and MediaInfo(1000, 0) gives each sound
        // 1000 ms of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        server = TestSupport.server();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_has_registered), true).commit();
        // Storing pref_has_registered does not set the presenter's static flag in this process, so
        // it is set directly.
        SwanMobilePresenter.setHasApiBridgeRegistered(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A keep-alive arrives; returns the QoSService starts its acknowledgement makes. */
    private List<Intent> keepAlive(int number, int qosStarts) {
        shadowOf(app).clearStartedServices();
        TestSupport.push(TestSupport.alarmData(number, Type.AUTO_ACK.getValue(), 1));
        Intent intent = TestSupport.nextService(AlarmIntentService.class);
        // A keep-alive must reach AlarmIntentService as ACTION_ALARM_HIDDEN. Any other action
        // fails the test here, before the service is run.
        assertEquals(AlarmIntentService.ACTION_ALARM_HIDDEN, intent.getAction());
        TestSupport.runAlarmService(intent);
        TestSupport.await(() -> qosStarts().size() == qosStarts);
        return qosStarts();
    }

    private List<Intent> qosStarts() {
        // Started services of every kind are recorded, so only those whose component is QoSService
        // are kept.
        return shadowOf(app).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent().getClassName().equals(QoSService.class.getName()))
                .collect(Collectors.toList());
    }

    private QoSData lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> QoSDataReceiver.QOS_DATA_ACTION.equals(intent.getAction()))
                .collect(Collectors.toList());
        // The latest broadcast holds the newest counters. With no such broadcast, sent.get(-1)
        // throws.
        return sent.get(sent.size() - 1).getParcelableExtra(QoSService.QOS_PARCELABLE);
    }

    private String connectivityTitle() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(NOTIFICATION_CONNECTIVITY_ID);
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String text(SwanMobileActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static DataSource sound(int raw) {
        // played.contains matches only if the app sets the sound with this same package-and-raw-id
        // URI.
        return DataSource.toDataSource("android.resource://dk.dravavia.swanmobile/" + raw);
    }

    @Test
    public void keepAliveIsAcknowledgedCountedShownAndGoesDownAfterThreeMissedIntervals() {
        // The activity is set up before any keep-alive, so its statistics views and connection
        // text are present when QoSService reports.
        ActivityController<SwanMobileActivity> main = Robolectric.buildActivity(SwanMobileActivity.class).setup();
        SwanMobileActivity activity = main.get();
        ServiceController<QoSService> qos = Robolectric.buildService(QoSService.class).create();

        // Each start is replayed into one service instance with start id 1, so its counters keep
        // growing across the starts.
        for (Intent intent : keepAlive(1101, 2)) {
            qos.get().onStartCommand(intent, 0, 1);
        }
        // The server records the acknowledged number 1101, the same number pushed into keepAlive.
        assertTrue(server.keepAliveAcks(OWN_PHONE).contains(1101));
        QoSData data = lastBroadcast();
        assertEquals(1, data.getAliveReceivedPackets());
        assertEquals(1, data.getAliveAckPackets());
        assertEquals(QoSKeepAliveStatus.KEEP_ALIVE_RUNNING, data.getKeepAliveStatus());
        assertTrue(data.getNetworkStatus());

        TestSupport.await(() -> app.getString(R.string.network_avaialble).equals(connectivityTitle()));
        assertEquals("1", text(activity, R.id.stat_recieved));
        assertEquals("1", text(activity, R.id.stat_ack));
        assertEquals(app.getString(R.string.statistics_status_normal), text(activity, R.id.stat_status));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.serverConnectionTv).getVisibility());
        assertTrue(played.contains(sound(R.raw.connect)));

        // No keep-alive for three intervals of 1 s.
        TestSupport.await(() -> lastBroadcast().getKeepAliveStatus() == QoSKeepAliveStatus.KEEP_ALIVE_DOWN);
        TestSupport.await(() -> app.getString(R.string.network_unavailalble).equals(connectivityTitle()));
        assertEquals(app.getString(R.string.statistics_status_error), text(activity, R.id.stat_status));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.serverConnectionTv).getVisibility());
        assertTrue(played.contains(sound(R.raw.disconnect)));

        // The service and the activity are taken through their ending lifecycle steps before the
        // test returns.
        qos.destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void unsuccessfulAndFailedAcknowledgementsAreCountedAsNackAndFailure() throws Exception {
        HttpServer failing = TestSupport.failingServer();
        ServiceController<QoSService> qos = Robolectric.buildService(QoSService.class).create();

        // With the failing server answering errors, the acknowledgement still gives 2 QoSService
        // starts. It is counted as a NACK, and the status goes to KEEP_ALIVE_DOWN.
        for (Intent intent : keepAlive(1102, 2)) {
            qos.get().onStartCommand(intent, 0, 1);
        }
        QoSData data = lastBroadcast();
        assertEquals(1, data.getAliveReceivedPackets());
        assertEquals(1, data.getAliveNackPackets());
        assertEquals(QoSKeepAliveStatus.KEEP_ALIVE_DOWN, data.getKeepAliveStatus());

        // With the failing server stopped, the acknowledgement cannot be sent at all, and only 1
        // QoSService start follows.
        failing.stop(0);
        for (Intent intent : keepAlive(1103, 1)) {
            // The same instance gets start id 2, so the counts below include the first keep-alive:
            // received 2, with the NACK of 1 left from the first.
            qos.get().onStartCommand(intent, 0, 2);
        }
        data = lastBroadcast();
        assertEquals(2, data.getAliveReceivedPackets());
        assertEquals(0, data.getAliveAckPackets());
        assertEquals(1, data.getAliveNackPackets());
        assertEquals(1, data.getAliveFailurePackets());
        qos.destroy();
    }
}
