/*
 * Checks the alarm notification posted while the app is in the background. setUp backgrounds the
 * app and empties the stores, so each pushed alarm ends in an AlarmNotificationService start,
 * which notify runs by hand. Checks read the notification kept under NOTIFICATION_ALARM_ID: its
 * channel, title and text, how often it is reposted, and when it is removed. Repeats and timeouts
 * run on real time inside the service. The tests therefore measure with System.currentTimeMillis,
 * while await idles the main looper, and the longer checks take several real seconds.
 */
package dk.dravavia.swanmobile.alarm;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.application.SwanMobileActivity;
import dk.dravavia.swanmobile.database.history.AlarmHistoryDatabase;
import dk.dravavia.swanmobile.stub.ApiBridgeServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static dk.dravavia.swanmobile.util.NotificationCompat.NOTIFICATION_ALARM_ID;

/** The alarm notification shown while the app is in the background (Android 10+). */
@RunWith(RobolectricTestRunner.class)
public class AlarmNotificationTest {

    private final Application app = (Application) TestSupport.context();
    /**
     * The shadow of this manager keeps posted notifications, which posted() reads, and cancel
     * removes them from it.
     */
    private final NotificationManager manager =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Latches once a service stop has been seen. getNextStoppedService uses up each record, so a
     * stop seen on one poll, while the notification is still up, must be remembered for later
     * polls. The array lets this final field change.
     */
    private final boolean[] stopped = new boolean[1];
    private ApiBridgeServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.device();
        server = TestSupport.server();
        TestSupport.clearAlarms();
        TestSupport.background();
        SwanMobileActivity.forceTriggerAlarm(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Delivers the push, runs AlarmIntentService, then starts AlarmNotificationService with the
     * intent it recorded as start id 1. The returned controller lets a test send later starts to
     * the same service.
     */
    private ServiceController<AlarmNotificationService> notify(Map<String, String> data) {
        TestSupport.receive(data);
        Intent intent = TestSupport.nextService(AlarmNotificationService.class);
        assertNotNull(intent);
        return Robolectric.buildService(AlarmNotificationService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Null when nothing is posted, or after the notification was cancelled or removed.
     */
    private Notification posted() {
        return shadowOf(manager).getNotification(NOTIFICATION_ALARM_ID);
    }

    /** Removed from the shade, and the service asked itself to stop. */
    private boolean removed() {
        // The OR keeps the flag true after the first stop has been seen.
        stopped[0] |= shadowOf(app).getNextStoppedService() != null;
        return posted() == null && stopped[0];
    }

    /** Clears the notification just after the first reminder; returns the time until the next. */
    private long repeatInterval() throws InterruptedException {
        // Cancels the first post 200 ms after it was made and times the wait for the next post.
        // With a 3000 ms repeat this measures about 2800 ms, which lies inside the 2000–4000 ms
        // window asserted below.
        Thread.sleep(200);
        manager.cancel(NOTIFICATION_ALARM_ID);
        long start = System.currentTimeMillis();
        // The wait is bounded at 10 s, so a repeat longer than that fails here and never returns a
        // time.
        TestSupport.await(() -> posted() != null);
        return System.currentTimeMillis() - start;
    }

    @Test
    public void repeatsEveryThreeSecondsTurnsSilentAfterTheSoundTimeAndIsRemovedAtTimeout() throws Exception {
        // Alarm 1001 with a 15 s timeout and a 10 s sound time. Around 10 s the reposts should
        // switch to the silent channel, and around 15 s the notification should go.
        Map<String, String> data = TestSupport.alarmData(1001, Type.PATIENT.getValue(), 15);
        data.put("userAlarmSoundTime", "1"); // 10 s
        ServiceController<AlarmNotificationService> service = notify(data);
        assertEquals("alarm_channel", posted().getChannelId());
        assertEquals(app.getString(R.string.notification_alarm_title),
                posted().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("Resident 1001"));

        // Measures one repeat and expects about three seconds.
        long interval = repeatInterval();
        assertTrue("repeated after " + interval, interval > 2000 && interval < 4000);

        // Each await is bounded at 10 s from its own start. The silent channel is expected about
        // 10 s after the first post.
        TestSupport.await(() -> posted() != null
                && "alarm_no_sound_channel".equals(posted().getChannelId()));
        // The timeout falls at 15 s, so this wait covers the time left after the channel switch.
        TestSupport.await(this::removed);
        service.destroy();
    }

    @Test
    public void highAlarmUsesItsChannelRepeatsEverySecondInTheAlternativeStyleAndGoesOnAcknowledgement()
            throws Exception {
        // In the alternative style the info line becomes the title and the name becomes the text,
        // as the asserts below show.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_alt_style_notifications), true).commit();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The ringer mode is set before the alarm arrives. The service switches it to normal while
        // it sounds, and the test checks that the user's mode returns at the end.
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        ServiceController<AlarmNotificationService> service =
                notify(TestSupport.alarmData(1002, Type.FIRE.getValue(), 60));
        Notification notification = posted();
        assertEquals("high_alarm_channel", notification.getChannelId());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // Technical alarms post on a channel that sounds.
        assertTrue(manager.getNotificationChannel("technical_channel").getImportance()
                >= NotificationManager.IMPORTANCE_DEFAULT);
        // The title is "Info 1002" and the text is "Resident 1002", both taken from the fields
        // alarmData filled in.
        assertEquals("Info 1002", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Resident 1002", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(notification.getLargeIcon());

        long interval = repeatInterval();
        // The FIRE alarm should repeat about once a second, so the measured wait must stay under
        // 1500 ms.
        assertTrue("repeated after " + interval, interval < 1500);

        // An acknowledgement for 1002 makes a new AlarmNotificationService start. It goes to the
        // running service as start id 2, and the service should then remove the notification and
        // stop itself.
        TestSupport.receive(TestSupport.alarmData(1002, Type.ACKNOWLEDGEMENT.getValue(), 60));
        service.withIntent(TestSupport.nextService(AlarmNotificationService.class)).startCommand(0, 2);
        TestSupport.await(this::removed);
        service.destroy();
        // The user's own ringer mode comes back, though a second start found it forced to normal.
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void tappingOpensTheAppWhichArchivesAnExpiredPendingAlarmAndShowsTheNext() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_show_as_emergency), true).commit();
        // A 1 s timeout on an alarm dated 5 s ago, so it has expired by the time the app looks at
        // it.
        Map<String, String> expired = TestSupport.alarmData(1004, Type.FIRE.getValue(), 1);
        expired.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
                .format(new Date(System.currentTimeMillis() - 5000)));
        // 1004 is stored as pending. Clearing the starts makes notify find the start for 1003 and
        // not the one for 1004.
        TestSupport.receive(expired);
        shadowOf(app).clearStartedServices();
        ServiceController<AlarmNotificationService> service =
                notify(TestSupport.alarmData(1003, Type.ASSISTANCE.getValue(), 60));
        // The channel is the emergency one because 1003 is an assistance alarm and the
        // show-as-emergency setting is on.
        assertEquals("emergency_channel", posted().getChannelId());

        // The saved intent of the notification's content PendingIntent is what a tap would launch.
        Intent tap = shadowOf(posted().contentIntent).getSavedIntent();
        assertEquals(SwanMobileActivity.class.getName(), tap.getComponent().getClassName());
        // Opening the main screen through the tap makes an AlarmIntentService start with
        // ACTION_ALARM_NEXT, which is run by hand on the next lines.
        ActivityController<SwanMobileActivity> main = Robolectric.buildActivity(SwanMobileActivity.class, tap).setup();
        Intent next = TestSupport.nextService(AlarmIntentService.class);
        assertEquals(AlarmIntentService.ACTION_ALARM_NEXT, next.getAction());
        TestSupport.runAlarmService(next);
        ActivityController<AlarmActivity> alarm = TestSupport.showStartedAlarm();
        // The screen shows 1003 and not 1004. The expired alarm goes to the history instead, which
        // the wait below checks for.
        assertEquals("Resident 1003", ((TextView) alarm.get().findViewById(R.id.nameTv)).getText().toString());
        TestSupport.await(() -> new AlarmHistoryDatabase(app).getAllAlarms().stream().anyMatch(
                archived -> archived.getAlarmId() == 1004 && archived.getState() == State.EXPIRED));

        alarm.pause().stop().destroy();
        main.pause().stop().destroy();
        service.destroy();
    }
}
