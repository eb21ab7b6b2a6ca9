/*
 * Checks what BootReceiver does on ACTION_BOOT_COMPLETED, using the ApiBridgeServer stub from
 * TestSupport. With auto start off, the receiver posts no notification. With auto start on, it
 * posts the start notification under NOTIFICATION_SWAN_ID, which opens SwanMobileActivity. The
 * user then becomes active on the stub server and availability is stored in preferences. The test
 * and the receiver share the default SharedPreferences, which the test writes before each boot.
 */
package dk.dravavia.swanmobile.application;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.stub.ApiBridgeServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static dk.dravavia.swanmobile.util.NotificationCompat.NOTIFICATION_SWAN_ID;

/** After boot the app posts its start notification and activates the user. */
@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Context context = TestSupport.context();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

    @Test
    public void bootPostsStartNotificationActivatesAndStoresAvailability() throws Exception {
        ApiBridgeServer server = TestSupport.server();
        // A push token and auto start off are written before the first boot.
        preferences.edit().putString(context.getString(R.string.pref_token_id), "push-token")
                .putBoolean(context.getString(R.string.pref_auto_start), false).commit();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Without auto start a boot does nothing.
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The disabled boot must leave the notification manager without any notification.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        preferences.edit().putBoolean(context.getString(R.string.pref_auto_start), true).commit();
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Looked up by the same id the app posts its start notification under.
        Notification notification = shadowOf(notifications).getNotification(NOTIFICATION_SWAN_ID);
        assertEquals(context.getString(R.string.notification_start_title),
                shadowOf(notification).getContentTitle().toString());
        // The notification's pending intent must target the main activity.
        assertEquals(SwanMobileActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
        // Activation reaches the server asynchronously, so both effects are polled rather than
        // asserted at once.
        TestSupport.await(() -> server.isActive(TestSupport.OWN_PHONE));
        TestSupport.await(() -> preferences.getBoolean(context.getString(R.string.pref_availability), false));
        server.stop();
    }
}
