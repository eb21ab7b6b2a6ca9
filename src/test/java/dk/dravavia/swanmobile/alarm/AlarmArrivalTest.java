/*
 * Runs push messages through the app's alarm path under Robolectric and checks what comes out.
 * TestSupport.push hands the data to PushMessagingService, the AlarmIntentService start it records
 * is run by hand, and an AlarmActivity it asks for is built from the recorded intent. The checks
 * then read the server's recorded acks, the pending AlarmDatabase, the alarm screen's views and
 * the posted notification. Each test gets a fresh server on a free port, which the preferences
 * point at, and empty alarm stores, and the server is stopped afterwards.
 */
package dk.dravavia.swanmobile.alarm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.application.SwanMobileActivity;
import dk.dravavia.swanmobile.database.alarm.AlarmDatabase;
import dk.dravavia.swanmobile.stub.ApiBridgeServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static dk.dravavia.swanmobile.TestSupport.OWN_PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static dk.dravavia.swanmobile.util.NotificationCompat.NOTIFICATION_ALARM_ID;

/** An alarm arrives, and an acknowledgement clears it. */
@RunWith(RobolectricTestRunner.class)
public class AlarmArrivalTest {

    /**
     * Cast to Application so that shadowOf returns the shadow that records started services and
     * activities, which every check on service and activity starts reads.
     */
    private final Application app = (Application) TestSupport.context();
    /**
     * Set anew in setUp and stopped in tearDown, so each test talks to its own server on its own
     * port.
     */
    private ApiBridgeServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.device();
        // Starts on port 0 and writes localhost, the chosen port and OWN_PHONE into the default
        // preferences, where the app looks up the server it talks to.
        server = TestSupport.server();
        // The pending and history stores are static and outlive a test, so without this the
        // getNextPriorityAlarm call below could return an alarm that an earlier test left behind.
        TestSupport.clearAlarms();
        SwanMobileActivity.forceTriggerAlarm(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String text(AlarmActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void alarmIsAckedStoredAsPendingAndShownWithItsDetails() {
        // Asserted on the type line further down: with this on, an assistance alarm is labelled
        // and drawn as an emergency.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_show_as_emergency), true).commit();
        // Opening the main screen first puts the app in the foreground, where the push leads to
        // the alarm screen. The background test below gets a notification instead. Clearing the
        // started services drops whatever this setup started.
        ActivityController<SwanMobileActivity> main =
                Robolectric.buildActivity(SwanMobileActivity.class).setup();
        shadowOf(app).clearStartedServices();

        // Alarm 701 of type ASSISTANCE with a 60 s timeout. alarmData derives the text fields from
        // the number, so the screen should read "Resident 701", "Street 701" and "+4520701".
        Map<String, String> data = TestSupport.alarmData(701, Type.ASSISTANCE.getValue(), 60);
        TestSupport.push(data);
        // nextService returns null when the push started no AlarmIntentService, and the getAction
        // call below then throws.
        Intent intent = TestSupport.nextService(AlarmIntentService.class);
        assertEquals(AlarmIntentService.ACTION_ALARM_NEW, intent.getAction());
        // Runs handleIntent on this thread, so the activity start it asks for is recorded by the
        // time the next line reads it.
        TestSupport.runAlarmService(intent);
        ActivityController<AlarmActivity> controller = TestSupport.showStartedAlarm();

        // The ack goes out on a background thread, so this polls the server for up to 10 s and
        // idles the main looper between polls.
        TestSupport.await(() -> server.acks(OWN_PHONE).contains(701));
        // The store was emptied in setUp, so the next-priority alarm can only be 701. It stays
        // PENDING after the ack.
        Alarm stored = new AlarmDatabase(app).getNextPriorityAlarm();
        assertEquals(701, stored.getAlarmId());
        assertEquals(State.PENDING, stored.getState());

        AlarmActivity activity = controller.get();
        assertEquals("Resident 701", text(activity, R.id.nameTv));
        assertEquals("Street 701", text(activity, R.id.addressTv));
        assertEquals("+4520701", text(activity, R.id.phoneTv));
        // The date is compared as the exact string that alarmData formatted, "yyyy-MM-dd
        // HH:mm:ss".
        assertEquals(data.get("date"), text(activity, R.id.dateTv));
        assertEquals("Info 701", text(activity, R.id.informationTv));
        // An assistance call shown as an emergency, as the setting asks.
        assertEquals(app.getString(R.string.alarm_emergency), text(activity, R.id.typeTv));
        // Index 0 of getCompoundDrawables is the left drawable. The shadow reports the resource it
        // was loaded from.
        TextView typeTv = activity.findViewById(R.id.typeTv);
        assertEquals(R.drawable.ic_emergency,
                shadowOf(typeTv.getCompoundDrawables()[0]).getCreatedFromResId());

        // Runs the rest of each lifecycle so that neither activity is left started when the test
        // ends.
        controller.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    @Test
    public void inTheBackgroundANotificationIsPostedAndAnUnreadableMessageIsDropped() {
        // Calls onActivityStopped until the lifecycle tracking no longer reports the app in the
        // foreground, whatever earlier tests started.
        TestSupport.background();
        // A server address that makes no URL: no ack can go out, but the alarm is still shown.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_system_ip), "bad host").commit();
        TestSupport.receive(TestSupport.alarmData(702, Type.PATIENT.getValue(), 60));
        // In the background no alarm screen is started. The alarm goes to AlarmNotificationService
        // instead.
        assertNull(shadowOf(app).peekNextStartedActivity());
        Intent notificationIntent = TestSupport.nextService(AlarmNotificationService.class);
        assertNotNull(notificationIntent);

        // Starts the service with the recorded intent as start id 1, which posts the notification
        // under NOTIFICATION_ALARM_ID.
        ServiceController<AlarmNotificationService> service = Robolectric
                .buildService(AlarmNotificationService.class, notificationIntent).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(NOTIFICATION_ALARM_ID);
        assertNotNull(notification);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .contains("Resident 702"));
        service.destroy();

        // Drops the starts recorded for 702, so the null check below can only be about 703.
        shadowOf(app).clearStartedServices();
        Map<String, String> unreadable = TestSupport.alarmData(703, Type.PATIENT.getValue(), 60);
        // "yesterday" does not fit the date format, and the message then makes no
        // AlarmIntentService start at all.
        unreadable.put("date", "yesterday");
        TestSupport.push(unreadable);
        assertNull(TestSupport.nextService(AlarmIntentService.class));
    }

    @Test
    public void acknowledgementRemovesPendingEntriesAndDismissesTheShownAlarm() {
        ActivityController<SwanMobileActivity> main =
                Robolectric.buildActivity(SwanMobileActivity.class).setup();
        // Clears the starts made while the main screen was set up, so receive picks up the start
        // that the push for 801 makes.
        shadowOf(app).clearStartedServices();
        TestSupport.receive(TestSupport.alarmData(801, Type.PATIENT.getValue(), 60));
        ActivityController<AlarmActivity> controller = TestSupport.showStartedAlarm();
        // Clears the records again, so the PROCESSED start looked up later comes from the
        // acknowledgement and not from alarm 801.
        shadowOf(app).clearStartedServices();

        // An acknowledgement carrying the same number, 801. It removes the pending entry of the
        // patient alarm, and only the acknowledgement's own entry is left.
        TestSupport.receive(TestSupport.alarmData(801, Type.ACKNOWLEDGEMENT.getValue(), 60));
        // Only the acknowledgement itself is left pending.
        AlarmDatabase pending = new AlarmDatabase(app);
        assertEquals(1, pending.alarmCount());
        assertEquals(Type.ACKNOWLEDGEMENT, pending.getNextPriorityAlarm().getType());

        // The acknowledgement asks for an activity start with ACTION_ALARM_ACKED. newIntent hands
        // that intent to the AlarmActivity already shown.
        Intent acked = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmIntentService.ACTION_ALARM_ACKED, acked.getAction());
        controller.newIntent(acked);
        // Runs the work posted to the main looper, so the finish has happened before isFinishing
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        // On finishing, the screen starts AlarmIntentService with ACTION_ALARM_PROCESSED. The
        // alarm it carries is the shown patient alarm 801, not the acknowledgement.
        Intent processed = TestSupport.nextService(AlarmIntentService.class);
        assertEquals(AlarmIntentService.ACTION_ALARM_PROCESSED, processed.getAction());
        Alarm shown = processed.getParcelableExtra(AlarmActivity.ALARM_PROCESSED_PARCELABLE);
        assertEquals(801, shown.getAlarmId());
        assertEquals(Type.PATIENT, shown.getType());

        controller.pause().stop().destroy();
        main.pause().stop().destroy();
    }
}
