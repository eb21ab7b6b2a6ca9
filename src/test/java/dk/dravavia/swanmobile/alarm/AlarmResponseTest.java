/*
 * Drives the alarm screen's buttons and timers and checks three outcomes: the responses the server
 * records, the state archived in AlarmHistoryDatabase, and whether the screen finishes. setUp
 * turns notifications off and grants the overlay permission, so each received alarm leads straight
 * to an AlarmActivity start, which show() builds. Answers go out on background threads, so every
 * outcome is awaited rather than read right away. An alarm only appears in the history once it has
 * been answered or has expired, and historyState returns null until then.
 */
package dk.dravavia.swanmobile.alarm;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.application.SwanMobileActivity;
import dk.dravavia.swanmobile.database.history.AlarmHistoryDatabase;
import dk.dravavia.swanmobile.stub.ApiBridgeServer;
import dk.dravavia.swanmobile.util.activity.InfoActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;

import static dk.dravavia.swanmobile.TestSupport.OWN_PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alarm screen's accept, reject, expiry, mute, replacement and errors. */
@RunWith(RobolectricTestRunner.class)
public class AlarmResponseTest {

    /**
     * Cast so that shadowOf returns the application shadow that records started activities and
     * services.
     */
    private final Application app = (Application) TestSupport.context();
    private ApiBridgeServer server;

    @Before
    public void setUp() throws Exception {
        TestSupport.device();
        server = TestSupport.server();
        TestSupport.clearAlarms();
        SwanMobileActivity.forceTriggerAlarm(true);
        // With notifications off and the overlay permission, alarms open the screen directly.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_enable_notifications), false).commit();
        // Robolectric's overlay permission is granted for the rest of the test.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Receives the alarm, runs AlarmIntentService, and builds the AlarmActivity start it recorded.
     * The helper fails if no such start was made.
     */
    private ActivityController<AlarmActivity> show(int number, Type type, int timeoutSec) {
        TestSupport.receive(TestSupport.alarmData(number, type.getValue(), timeoutSec));
        return TestSupport.showStartedAlarm();
    }

    /**
     * Scans the whole history and returns the state of the first entry with this number, or null
     * when the alarm has not been archived yet.
     */
    private State historyState(int number) {
        for (Alarm alarm : new AlarmHistoryDatabase(app).getAllAlarms()) {
            if (alarm.getAlarmId() == number) {
                return alarm.getState();
            }
        }
        return null;
    }

    /**
     * Null until the server has recorded a response from OWN_PHONE. Otherwise it is the latest
     * one, so each check sees the newest answer.
     */
    private JsonObject lastResponse() {
        List<JsonObject> responses = server.responses(OWN_PHONE);
        return responses.isEmpty() ? null : responses.get(responses.size() - 1);
    }

    @Test
    public void acceptSendsAcceptStoresAcceptedAndTheCallButtonDials() {
        ActivityController<AlarmActivity> controller = show(901, Type.PATIENT, 60);
        AlarmActivity activity = controller.get();
        // The first press accepts. The request goes out on a background thread, so the checks
        // below wait for the server and the history.
        activity.findViewById(R.id.acceptBtn).performClick();

        TestSupport.await(() -> lastResponse() != null);
        assertEquals(901, lastResponse().get("AlarmNumber").getAsInt());
        assertEquals("Accept", lastResponse().get("Response").getAsString());
        TestSupport.await(() -> historyState(901) == State.ACCEPTED);
        // Once the alarm is accepted, the accept button becomes a call button and the screen stays
        // open for the call.
        TestSupport.await(() -> app.getString(R.string.call).equals(
                ((Button) activity.findViewById(R.id.acceptBtn)).getText().toString()));
        assertFalse(activity.isFinishing());

        // Clears the activities started so far, so the next started activity is the one the call
        // button starts.
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.acceptBtn).performClick();
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number comes from the telephone field that alarmData built, "+4520" followed by 901.
        assertEquals("tel:+4520901", dial.getDataString());
        // The finish is posted, so it only shows after the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void rejectIsSentAndStoredOnlyAfterTheConfirmation() {
        ActivityController<AlarmActivity> controller = show(902, Type.PATIENT, 60);
        AlarmActivity activity = controller.get();
        ShadowActivity shadow = shadowOf(activity);

        // Reject first asks for confirmation in InfoActivity. Returning RESULT_CANCELED must leave
        // the alarm unanswered.
        activity.findViewById(R.id.rejectBtn).performClick();
        ShadowActivity.IntentForResult cancelled = shadow.getNextStartedActivityForResult();
        assertEquals(InfoActivity.class.getName(), cancelled.intent.getComponent().getClassName());
        shadow.receiveResult(cancelled.intent, Activity.RESULT_CANCELED, null);

        activity.findViewById(R.id.rejectBtn).performClick();
        ShadowActivity.IntentForResult confirm = shadow.getNextStartedActivityForResult();
        // Builds the confirmation screen from the recorded intent so that its message and its
        // confirm button are the real ones. Its result code is then passed back to the alarm
        // screen.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, confirm.intent).setup().get();
        assertEquals(app.getString(R.string.confirm_rejection),
                ((TextView) info.findViewById(R.id.infoMessageTv)).getText().toString());
        info.findViewById(R.id.infoConfirmBtn).performClick();
        shadow.receiveResult(confirm.intent, shadowOf(info).getResultCode(), null);

        TestSupport.await(() -> historyState(902) == State.REJECTED);
        // Exactly one response, the one after the confirmation, so the cancelled attempt sent
        // nothing.
        assertEquals(1, server.responses(OWN_PHONE).size());
        assertEquals("Reject", lastResponse().get("Response").getAsString());
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void anAlarmLeftAloneIsMutedAfterTheSoundTimeThenExpires() throws Exception {
        // Collects every MediaPlayer as it is created. The first player created after the alarm
        // arrives is taken to be its sound.
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Alarm 903 with a 12 s timeout and a 10 s sound time, so the sound should stop about 2 s
        // before the alarm expires.
        Map<String, String> data = TestSupport.alarmData(903, Type.PATIENT.getValue(), 12);
        data.put("userAlarmSoundTime", "1"); // 10 s, as Alarm.Builder reads it
        TestSupport.receive(data);
        ActivityController<AlarmActivity> controller = TestSupport.showStartedAlarm();
        MediaPlayer alarmSound = players.get(0);
        assertTrue(alarmSound.isPlaying());

        // The longer await first polls until now + 11500 − 10000, that is 1.5 s, and then hands
        // over to the plain 10 s await, for 11.5 s in all.
        TestSupport.await(() -> !alarmSound.isPlaying(), 11500);
        // Muted but not yet expired, so the alarm is not archived yet.
        assertEquals(null, historyState(903));
        TestSupport.await(() -> controller.get().isFinishing());
        TestSupport.await(() -> historyState(903) == State.EXPIRED);
        // An expired alarm also ends with a PROCESSED start, as an answered one does.
        Intent processed = TestSupport.nextService(AlarmIntentService.class);
        assertEquals(AlarmIntentService.ACTION_ALARM_PROCESSED, processed.getAction());
        controller.pause().stop().destroy();
    }

    @Test
    public void higherAlarmReplacesTheShownOneLowerOnlyShowsPendingAndTheNextFollowsEachOutcome() {
        // 904 is the only alarm, so the header for pending alarms stays hidden.
        ActivityController<AlarmActivity> assistance = show(904, Type.ASSISTANCE, 60);
        View pendingHeader = assistance.get().findViewById(R.id.pendingAlarmLl);
        assertEquals(View.GONE, pendingHeader.getVisibility());

        // A PATIENT alarm does not replace the assistance alarm shown. Its activity start only
        // reaches the screen through newIntent, which shows the pending header.
        TestSupport.receive(TestSupport.alarmData(905, Type.PATIENT.getValue(), 60));
        assistance.newIntent(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, pendingHeader.getVisibility());
        assertFalse(assistance.get().isFinishing());

        // Drops earlier starts, so the NEXT start found below is the one the FIRE alarm causes.
        shadowOf(app).clearStartedServices();
        // A FIRE alarm does replace it: the assistance screen finishes and asks for the next alarm
        // with ACTION_ALARM_NEXT.
        TestSupport.receive(TestSupport.alarmData(906, Type.FIRE.getValue(), 60));
        assistance.newIntent(shadowOf(app).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(assistance.get().isFinishing());
        Intent next = TestSupport.nextService(AlarmIntentService.class);
        assertEquals(AlarmIntentService.ACTION_ALARM_NEXT, next.getAction());
        assistance.pause().stop().destroy();

        TestSupport.runAlarmService(next);
        ActivityController<AlarmActivity> fire = TestSupport.showStartedAlarm();
        assertEquals(app.getString(R.string.fire),
                ((TextView) fire.get().findViewById(R.id.typeTv)).getText().toString());

        fire.get().findViewById(R.id.acceptBtn).performClick();
        // Waits on getAllStartedServices, which reads without using up records. nextService then
        // takes the PROCESSED start, skipping any other classes recorded before it.
        TestSupport.await(() -> shadowOf(app).getAllStartedServices().stream().anyMatch(
                intent -> AlarmIntentService.ACTION_ALARM_PROCESSED.equals(intent.getAction())));
        Intent processed = TestSupport.nextService(AlarmIntentService.class);
        assertEquals(AlarmIntentService.ACTION_ALARM_PROCESSED, processed.getAction());
        // Processing the fire alarm shows the next pending one. That is 904, the replaced
        // assistance alarm, and not patient 905.
        TestSupport.runAlarmService(processed);
        ActivityController<AlarmActivity> following = TestSupport.showStartedAlarm();
        assertEquals("Resident 904",
                ((TextView) following.get().findViewById(R.id.nameTv)).getText().toString());
        following.pause().stop().destroy();
        fire.pause().stop().destroy();
    }

    @Test
    public void serverAndNetworkErrorsShowTheirMessages() throws Exception {
        // Points the port setting at a server that answers 500 to everything. The accept press
        // should then show the server error.
        HttpServer failing = TestSupport.failingServer();
        ActivityController<AlarmActivity> controller = show(907, Type.PATIENT, 60);
        AlarmActivity activity = controller.get();
        activity.findViewById(R.id.acceptBtn).performClick();
        TestSupport.await(() -> TestSupport.shows(activity, R.string.server_error));

        // Stopping with no delay leaves nothing listening on that port, so the next accept fails
        // to connect and shows the network error instead.
        failing.stop(0);
        activity.findViewById(R.id.acceptBtn).performClick();
        TestSupport.await(() -> TestSupport.shows(activity, R.string.network_error));
        // After both failures the alarm is neither archived nor closed, so the user can try again.
        assertEquals(null, historyState(907));
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();
    }
}
