package dk.dravavia.swanmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dk.dravavia.swanmobile.application.SwanMobilePresenter;
import dk.dravavia.swanmobile.status.StatusPresenter;
import dk.dravavia.swanmobile.stub.ApiBridgeServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a device always has (battery broadcast, playable sounds) and the API bridge stand-in, for
 * tests that run the app's own classes.
 */
public final class TestSupport {

    public static final String OWN_PHONE = "4512345678";

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Sends the sticky battery broadcast and lets every sound play for a second. */
    public static void device() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        battery.putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);
        context().sendStickyBroadcast(battery);
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** Starts the stand-in server on a free port and points the settings at it. */
    public static ApiBridgeServer server() throws IOException {
        ApiBridgeServer server = ApiBridgeServer.start(0);
        Context context = context();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_system_ip), "localhost")
                .putString(context.getString(R.string.pref_port), String.valueOf(server.getPort()))
                .putString(context.getString(R.string.pref_own_phone), OWN_PHONE)
                .commit();
        return server;
    }

    /** Waits (bounded) for a condition that a background thread makes true, idling the main looper. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** Forgets the registration and activation a previous test left in the static flags. */
    public static void resetStaticFlags() throws ReflectiveOperationException {
        SwanMobilePresenter.setHasApiBridgeRegistered(false);
        Field activated = StatusPresenter.class.getDeclaredField("hasActivated");
        activated.setAccessible(true);
        activated.setBoolean(null, false);
    }

    /** The latest started intent for the service class that carries the extra, or null. */
    public static Intent startedService(Class<?> service, String extra) {
        List<Intent> intents = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        for (int i = intents.size() - 1; i >= 0; i--) {
            Intent intent = intents.get(i);
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())
                    && intent.hasExtra(extra)) {
                return intent;
            }
        }
        return null;
    }

    /** Whether a shown view of the activity's window (a Snackbar too) has the string's text. */
    public static boolean shows(Activity activity, int stringId) {
        return shows(activity.getWindow().getDecorView(), activity.getString(stringId));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Like server(), with the own phone also a member of the group in stubs/groups.json. */
    public static ApiBridgeServer serverWithOwnPhoneIn(String groupId) throws IOException {
        JsonArray groups = new Gson().fromJson(new String(Files.readAllBytes(ApiBridgeServer.GROUPS_FILE),
                StandardCharsets.UTF_8), JsonArray.class);
        for (JsonElement group : groups) {
            if (groupId.equals(group.getAsJsonObject().get("groupId").getAsString())) {
                JsonObject member = new JsonObject();
                member.addProperty("memberNo", OWN_PHONE);
                group.getAsJsonObject().getAsJsonArray("members").add(member);
            }
        }
        Path file = Files.createTempFile("groups", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, groups.toString().getBytes(StandardCharsets.UTF_8));
        ApiBridgeServer server = new ApiBridgeServer(0, file);
        Context context = context();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_system_ip), "localhost")
                .putString(context.getString(R.string.pref_port), String.valueOf(server.getPort()))
                .putString(context.getString(R.string.pref_own_phone), OWN_PHONE)
                .commit();
        return server;
    }
}
