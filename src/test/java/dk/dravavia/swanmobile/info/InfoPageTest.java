/*
 * A single Robolectric test fills the server, port and own-phone preferences and fakes a connected
 * Wi-Fi network, then opens the Info tab of the main activity. It checks the menu items, the
 * server, device and network fields, and the keep-alive statistics fed in through QoSService. It
 * also checks the privacy-link intent and that the fields follow later preference edits while the
 * page stays open. The activity field is shared with the two helpers, which read its views and its
 * action bar menu.
 */
package dk.dravavia.swanmobile.info;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.application.SwanMobileActivity;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.util.Misc;
import dk.dravavia.swanmobile.util.service.QoSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoPageTest {

    private final Context context = TestSupport.context();
    private SwanMobileActivity activity;

    @Test
    public void showsServerDeviceNetworkAndKeepAliveFollowsSettingsAndOpensPrivacyLink() {
        TestSupport.device();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Written before the activity is built, so the Info page reads these values when it first
        // shows.
        preferences.edit()
                .putString(context.getString(R.string.pref_system_ip), "localhost")
                .putString(context.getString(R.string.pref_port), "6123")
                .putString(context.getString(R.string.pref_own_phone), TestSupport.OWN_PHONE)
                .commit();
        // A connected Wi-Fi network with the SSID set through shadows supplies the network type
        // and name that the page shows.
        TestSupport.network(ConnectivityManager.TYPE_WIFI, true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Ward 3");
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(wifi);

        activity = Robolectric.buildActivity(SwanMobileActivity.class).setup().get();
        // The logging item stays hidden until tab 3, the Info page, is selected. Sync is visible
        // there too.
        assertFalse(menuItemVisible(R.id.menu_action_logging));
        ((TabLayout) activity.findViewById(R.id.mainTabLayout)).getTabAt(3).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menuItemVisible(R.id.menu_action_logging));
        assertTrue(menuItemVisible(R.id.menu_action_sync));

        assertEquals("localhost", text(R.id.info_ip_address));
        assertEquals("6123", text(R.id.info_ip_port));
        assertEquals(TestSupport.OWN_PHONE, text(R.id.info_uid));
        assertEquals(Misc.getDeviceName(), text(R.id.info_device_name));
        assertEquals(Misc.getIPAddress(), text(R.id.info_device_ip));
        assertEquals(context.getString(R.string.info_network_wifi), text(R.id.info_network_status_tv));
        assertEquals(ContextCompat.getColor(context, R.color.dark_green),
                ((TextView) activity.findViewById(R.id.info_network_status_tv)).getCurrentTextColor());
        assertEquals("Ward 3", text(R.id.info_network_name_tv));

        // The service the app started counts a keep-alive and broadcasts it to the page.
        ServiceController<QoSService> qos = Robolectric.buildService(QoSService.class,
                TestSupport.startedService(QoSService.class)).create().startCommand(0, 1);
        // The first start command uses the intent the app itself started. The second carries a
        // QoSData with one received and one acknowledged keep-alive and a timeout of 60. The
        // service broadcasts this to the page, which then shows 1, 1, 0, 0 and the normal status.
        qos.withIntent(new Intent(context, QoSService.class).putExtra(QoSService.QOS_PARCELABLE,
                new QoSData.Builder().incAliveReceivedPackets().incAliveAckPackets().setTimeout(60).build()))
                .startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", text(R.id.stat_recieved));
        assertEquals("1", text(R.id.stat_ack));
        assertEquals("0", text(R.id.stat_nack));
        assertEquals("0", text(R.id.stat_failure));
        assertEquals(context.getString(R.string.statistics_status_normal), text(R.id.stat_status));
        // Destroys the service so it does not stay running for the rest of the test.
        qos.destroy();

        activity.findViewById(R.id.privacy_policy).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The privacy link opens as an ACTION_VIEW intent with an https URI.
        assertEquals("https", link.getData().getScheme());

        // Unset (or the loopback default) shows "----"; the port falls back to the default.
        preferences.edit().putString(context.getString(R.string.pref_system_ip), "bridge.example")
                .putString(context.getString(R.string.pref_port), "7000")
                .putString(context.getString(R.string.pref_own_phone), "4511111111").commit();
        // There is no rebuild between the commit and these asserts, so the page must refresh
        // itself on preference changes.
        assertEquals("bridge.example", text(R.id.info_ip_address));
        assertEquals("7000", text(R.id.info_ip_port));
        assertEquals("4511111111", text(R.id.info_uid));
        preferences.edit().putString(context.getString(R.string.pref_system_ip), "127.0.0.1")
                .remove(context.getString(R.string.pref_port))
                .remove(context.getString(R.string.pref_own_phone)).commit();
        assertEquals("----", text(R.id.info_ip_address));
        assertEquals("5000", text(R.id.info_ip_port));
        assertEquals("----", text(R.id.info_uid));
    }

    /** The options menu as the action bar holds it. */
    private boolean menuItemVisible(int id) {
        // Idles first so that an invalidated options menu is rebuilt before its items are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The action bar is the appcompat Toolbar, looked up by its appcompat id in the window's
        // decor view.
        Toolbar bar = activity.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id).isVisible();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
