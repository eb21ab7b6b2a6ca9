package dk.dravavia.swanmobile.application;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;

import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.push.PushMessagingService;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.stub.ApiBridgeServer;
import dk.dravavia.swanmobile.util.service.QoSService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push token is registered with the API bridge, and the sync menu registers again. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final Context context = TestSupport.context();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Assigned near the start of each test so the After method has a server to stop.
     */
    private ApiBridgeServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void pushTokenIsRegisteredAndSyncMenuRegistersAgain() throws Exception {
        TestSupport.resetStaticFlags();
        TestSupport.device();
        server = TestSupport.server();
        SwanMobileActivity activity = Robolectric.buildActivity(SwanMobileActivity.class).setup().get();

        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("push-token-1");

        TestSupport.await(() -> "push-token-1".equals(server.token(TestSupport.OWN_PHONE)));
        // Device type 0 is stored for the own phone.
        assertEquals(Integer.valueOf(0), server.deviceType(TestSupport.OWN_PHONE));
        TestSupport.await(() -> TestSupport.shows(activity, R.string.registration_success));
        assertTrue(preferences.getBoolean(context.getString(R.string.pref_has_registered), false));
        assertTrue(apiStatusToldToQoSService());

        // The sync entry is shown on the Info page, and it clears the registration and registers again.
        ((TabLayout) activity.findViewById(R.id.mainTabLayout)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        // A RoboMenu passed through onCreatePanelMenu gets the options the activity would inflate
        // for the system.
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        assertTrue(menu.findItem(R.id.menu_action_sync).isVisible());
        // Clears the record of started services, so the checks below see only intents from the new
        // registration.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_action_sync));
        // Right after the selection there is no registered status yet; it arrives asynchronously.
        assertFalse(apiStatusToldToQoSService());
        TestSupport.await(this::apiStatusToldToQoSService);
        assertTrue(preferences.getBoolean(context.getString(R.string.pref_has_registered), false));
    }

    @Test
    public void nothingIsSentWithoutTokenOwnPhoneOrRealServerAddress() throws Exception {
        TestSupport.resetStaticFlags();
        TestSupport.device();
        server = TestSupport.server();
        SwanMobileActivity activity = Robolectric.buildActivity(SwanMobileActivity.class).setup().get();
        String ip = context.getString(R.string.pref_system_ip);
        String phone = context.getString(R.string.pref_own_phone);

        // The start has no token; each change below registers again and lacks one of the three.
        // 127.0.0.1 is the unset address, yet a call to it would reach this server.
        preferences.edit().putString(ip, "127.0.0.1").commit();
        Robolectric.buildService(PushMessagingService.class).create().get().onNewToken("push-token-2");
        preferences.edit().putString(phone, "").commit();
        preferences.edit().putString(ip, "localhost").commit();
        // Sent without a number, the call would come back at once as a server error (no such path).
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(TestSupport.shows(activity, R.string.server_error));
        // With all three, the registration goes out under the new number.
        preferences.edit().putString(phone, "4587654321").commit();

        TestSupport.await(() -> "push-token-2".equals(server.token("4587654321")));
        TestSupport.await(() -> TestSupport.shows(activity, R.string.registration_success));
        // Nothing is registered under the old own phone, so none of the earlier steps sent
        // anything.
        assertNull(server.deviceType(TestSupport.OWN_PHONE));
    }

    private boolean apiStatusToldToQoSService() {
        // A null intent means no QoSService start carried an API status.
        Intent intent = TestSupport.startedService(QoSService.class, QoSService.QOS_API_STATUS);
        return intent != null
                && ((QoSData) intent.getParcelableExtra(QoSService.QOS_API_STATUS)).getApiBridgeRegisteredStatus();
    }
}
