/*
 * Robolectric tests press the Status page's button in SwanMobileActivity against local HTTP
 * servers and check what the app sends, shows and stores. Each test first resets TestSupport's
 * static flags and device state, then starts a server, then writes settings, and only then builds
 * the activity. The cleanups list collects a stop action for each server a test starts, and
 * stopServers runs them after the test. Results are read from two places: the server's recorded
 * calls (isActive, lastStatus, members, token), and the pref_availability flag the app writes.
 */
package dk.dravavia.swanmobile.status;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.application.SwanMobileActivity;
import dk.dravavia.swanmobile.application.SwanMobilePresenter;
import dk.dravavia.swanmobile.stub.ApiBridgeServer;
import dk.dravavia.swanmobile.util.Misc;
import dk.dravavia.swanmobile.util.service.QoSService;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SignalStrengthBuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Status page activates and deactivates the user on the API bridge. */
@RunWith(RobolectricTestRunner.class)
public class AvailabilityTest {

    /**
     * The tests write their settings here before building the activity, and later read
     * pref_availability back from the same store.
     */
    private final Context context = TestSupport.context();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * JUnit builds a new test instance for each test method, so this list only ever holds the stop
     * actions of the current test.
     */
    private final List<Runnable> cleanups = new ArrayList<>();

    @After
    public void stopServers() {
        // Runs after every test, including failed ones, so a server's port is released before the
        // next test starts its own.
        cleanups.forEach(Runnable::run);
    }

    @Test
    public void buttonActivatesWithPhoneStatusAndConfirmedSecondPressSignsOutOfGroupsAndDeactivates()
            throws Exception {
        // Reset comes first, so a registered flag or an availability flag left by an earlier test
        // cannot change which path the button takes.
        TestSupport.resetStaticFlags();
        TestSupport.device();
        // The group name here must match the one checked by members("Day shift") at the end, where
        // the sign-out is verified.
        ApiBridgeServer server = TestSupport.serverWithOwnPhoneIn("Day shift");
        cleanups.add(server::stop);
        // With pref_auto_signout_groups true, the confirmed deactivation also signs the phone out
        // of its groups, which the members check at the end relies on.
        preferences.edit()
                .putString(context.getString(R.string.pref_token_id), "push-token")
                .putBoolean(context.getString(R.string.pref_auto_signout_groups), true)
                .commit();
        // setup() takes the activity through create, start and resume, so the Status page and its
        // button exist before the first click.
        SwanMobileActivity activity = Robolectric.buildActivity(SwanMobileActivity.class).setup().get();
        // Pressing before registration completes would take the not-registered path, which shows
        // R.string.not_registered_error as in the third test.
        TestSupport.await(SwanMobilePresenter::getHasApiBridgeRegistered);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A SignalStrength from the builder's defaults is what makes the status report "0" in the
        // SignalStrength check below.
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().build());

        activity.findViewById(R.id.statusChangeBtn).performClick();

        TestSupport.await(() -> server.isActive(TestSupport.OWN_PHONE));
        JsonObject status = server.lastStatus(TestSupport.OWN_PHONE);
        // Battery level 80 is compared with a tolerance of 0.01. StatusReceiverTest expects the
        // same 80 after the same TestSupport.device() call.
        assertEquals(80.0, status.get("BatteryLevel").getAsDouble(), 0.01);
        assertTrue(status.get("PowerStatus").getAsBoolean());
        assertEquals("0", status.get("SignalStrength").getAsString());
        assertEquals(Misc.getAppVersionName(context), status.get("SoftwareVersion").getAsString());
        assertEquals(Build.VERSION.RELEASE, status.get("OSVersion").getAsString());
        // The page shows the new state when QoSService passes the acknowledged call on.
        TestSupport.await(() -> TestSupport.startedService(QoSService.class, QoSService.QOS_PARCELABLE) != null);
        Intent ack = TestSupport.startedService(QoSService.class, QoSService.QOS_PARCELABLE);
        // Robolectric records started services but does not run them, so the recorded intent is
        // replayed into a QoSService built here, with flags 0 and start id 1.
        Robolectric.buildService(QoSService.class, ack).create().startCommand(0, 1);
        // Runs the main-thread work posted by the service before the TextView and the preference
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.available),
                ((TextView) activity.findViewById(R.id.currentStatusTv)).getText().toString());
        assertTrue(preferences.getBoolean(context.getString(R.string.pref_availability), false));

        // The second press on an active user asks for confirmation; idling the looper lets the
        // dialog appear so getLatestDialog finds it.
        activity.findViewById(R.id.statusChangeBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Clearing the recorded starts means the await below can only be satisfied by the
        // deactivation's own QoSService start, not by the one left from the activation.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A successful deactivation ends by telling QoSService.
        TestSupport.await(() -> TestSupport.startedService(QoSService.class, QoSService.QOS_PARCELABLE) != null);
        // The three checks cover the server's active flag, the group membership and the stored
        // flag, so a deactivation that skipped any of them fails here.
        assertFalse(server.isActive(TestSupport.OWN_PHONE));
        assertFalse(server.members("Day shift").contains(TestSupport.OWN_PHONE));
        assertFalse(preferences.getBoolean(context.getString(R.string.pref_availability), true));
    }

    @Test
    public void serverErrorAndNetworkFailureShowTheirMessagesAndFailedActivationIsRetried() throws Exception {
        TestSupport.resetStaticFlags();
        TestSupport.device();
        // A server that fails every call.
        HttpServer failing = TestSupport.failingServer();
        // The port is kept so that a working ApiBridgeServer can later be started on the same port
        // and reached by the app's retry.
        int port = failing.getAddress().getPort();
        registeredEarlier();
        SwanMobileActivity activity = Robolectric.buildActivity(SwanMobileActivity.class).setup().get();

        // The failing server answers, but with an error, so the page shows R.string.server_error.
        activity.findViewById(R.id.statusChangeBtn).performClick();
        TestSupport.await(() -> TestSupport.shows(activity, R.string.server_error));

        // stop(0) closes at once, so the next press cannot connect and the page shows
        // R.string.availability_error instead of the server error.
        failing.stop(0);
        activity.findViewById(R.id.statusChangeBtn).performClick();
        TestSupport.await(() -> TestSupport.shows(activity, R.string.availability_error));

        // The activation is tried again 10 s later, and reaches the server that now answers.
        ApiBridgeServer server = ApiBridgeServer.start(port);
        // Only the second server is added to cleanups, because the failing one has already been
        // stopped above.
        cleanups.add(server::stop);
        // Waits for the user to feel the change too, the last step of a successful activation.
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // The 20000 ms deadline covers the 10 s retry with room to spare. At 100 ms per sleep, the
        // loop checks about 200 times before it gives up.
        long end = System.currentTimeMillis() + 20000;
        // The shadow reports 0 ms until the app vibrates. The loop ends either way, and the
        // assertions below then decide the result.
        while (shadowOf(vibrator).getMilliseconds() == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertTrue(server.isActive(TestSupport.OWN_PHONE));
        assertTrue(preferences.getBoolean(context.getString(R.string.pref_availability), false));
    }

    @Test
    public void withoutRegistrationButtonSaysSoAndEmptyUidDialogSavesOwnPhone() throws Exception {
        TestSupport.resetStaticFlags();
        TestSupport.device();
        ApiBridgeServer server = TestSupport.server();
        cleanups.add(server::stop);
        // An empty own phone together with pref_show_empty_uid_dialog set to true is what brings
        // up the number dialog. The stored token is what the server should later hold for the
        // number.
        preferences.edit()
                .putString(context.getString(R.string.pref_own_phone), "")
                .putString(context.getString(R.string.pref_token_id), "push-token")
                .putBoolean(context.getString(R.string.pref_show_empty_uid_dialog), true)
                .commit();
        SwanMobileActivity activity = Robolectric.buildActivity(SwanMobileActivity.class).setup().get();

        // registeredEarlier is not called in this test, so the press finds the app unregistered.
        activity.findViewById(R.id.statusChangeBtn).performClick();
        TestSupport.await(() -> TestSupport.shows(activity, R.string.not_registered_error));

        // The dialog asking for the number opens 2 s after the page resumes.
        StatusFragment status = (StatusFragment) activity.getSupportFragmentManager().findFragmentByTag("status");
        TestSupport.await(() -> status.getChildFragmentManager().findFragmentByTag("fragment_uid") != null);
        DialogFragment dialog = (DialogFragment) status.getChildFragmentManager().findFragmentByTag("fragment_uid");
        ((TextView) dialog.getView().findViewById(R.id.tvUid)).setText(TestSupport.OWN_PHONE);
        dialog.getView().findViewById(R.id.btnUidOk).performClick();

        assertEquals(TestSupport.OWN_PHONE,
                preferences.getString(context.getString(R.string.pref_own_phone), ""));
        // The saved number is what the device registers under.
        TestSupport.await(() -> "push-token".equals(server.token(TestSupport.OWN_PHONE)));
    }

    @Test
    public void refusedGroupSignOutStillDeactivates() throws Exception {
        TestSupport.resetStaticFlags();
        TestSupport.device();
        // Answers every call, but refuses signing out of the groups.
        boolean[] refused = new boolean[1];
        // Port 0 lets the system choose a free port, and a backlog of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only paths ending in /groups get a body: one group with isMember true, so the app
            // has something to sign out of. Every other path gets an empty body.
            byte[] body = path.endsWith("/groups") ? "[{\"groupId\":\"Day shift\",\"isMember\":true}]"
                    .getBytes(StandardCharsets.UTF_8) : new byte[0];
            boolean unsubscribe = path.endsWith("/unsubscribe");
            // The flag uses |=, so once an unsubscribe call arrives it stays true, whatever
            // requests follow.
            refused[0] |= unsubscribe;
            // A length of -1 tells HttpExchange that no body follows. Unsubscribe gets 500 and
            // every other path gets 200.
            exchange.sendResponseHeaders(unsubscribe ? 500 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        cleanups.add(() -> server.stop(0));
        preferences.edit()
                .putString(context.getString(R.string.pref_port), String.valueOf(server.getAddress().getPort()))
                .putBoolean(context.getString(R.string.pref_auto_signout_groups), true)
                .commit();
        registeredEarlier();
        SwanMobileActivity activity = Robolectric.buildActivity(SwanMobileActivity.class).setup().get();

        activity.findViewById(R.id.statusChangeBtn).performClick();
        // The test waits for activation to be stored, because the second press only asks for
        // confirmation when the user is already active.
        TestSupport.await(() -> preferences.getBoolean(context.getString(R.string.pref_availability), false));
        activity.findViewById(R.id.statusChangeBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The refused sign-out still ends in the deactivation.
        TestSupport.await(() -> !preferences.getBoolean(context.getString(R.string.pref_availability), true));
        // The refused call must actually have been made, so the deactivation above is shown to
        // follow a failed sign-out.
        assertTrue(refused[0]);
    }

    /** The own phone registered earlier with a server on this machine, at the port already set. */
    private void registeredEarlier() {
        // commit() writes synchronously, so the values are in place before the activity is built.
        preferences.edit()
                .putString(context.getString(R.string.pref_system_ip), "localhost")
                .putString(context.getString(R.string.pref_own_phone), TestSupport.OWN_PHONE)
                .putBoolean(context.getString(R.string.pref_has_registered), true)
                .commit();
        // App hands the stored flag to the presenter at process start.
        SwanMobilePresenter.setHasApiBridgeRegistered(true);
    }
}
