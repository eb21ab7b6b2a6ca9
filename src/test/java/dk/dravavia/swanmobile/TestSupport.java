package dk.dravavia.swanmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import dk.dravavia.swanmobile.alarm.Alarm;
import dk.dravavia.swanmobile.alarm.AlarmActivity;
import dk.dravavia.swanmobile.alarm.AlarmIntentService;
import dk.dravavia.swanmobile.application.SwanMobileActivity;
import dk.dravavia.swanmobile.database.alarm.AlarmDatabase;
import dk.dravavia.swanmobile.database.history.AlarmHistoryDatabase;
import dk.dravavia.swanmobile.push.PushMessagingService;
import dk.dravavia.swanmobile.util.lifecycle.LifecycleCallback;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
        return pointAt(ApiBridgeServer.start(0));
    }

    private static ApiBridgeServer pointAt(ApiBridgeServer server) {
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

    /** Makes a network of this type (ConnectivityManager.TYPE_*) the active one, up or down. */
    public static void network(int type, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        ConnectivityManager manager = context().getSystemService(ConnectivityManager.class);
        shadowOf(manager).setNetworkInfo(type, info);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    /** The next start (or foreground start) of this service, skipping the others recorded before it. */
    public static Intent startedService(Class<?> service) {
        Intent intent = nextService(service);
        assertNotNull(service.getSimpleName() + " not started", intent);
        return intent;
    }

    /** The data of an alarm push message (the keys of network/model/Api), received now. */
    public static Map<String, String> alarmData(int number, int type, int timeoutSec) {
        Map<String, String> data = new HashMap<>();
        data.put("alarmNumber", String.valueOf(number));
        data.put("alarmType", String.valueOf(type));
        data.put("customerID", "c" + number);
        data.put("timeout", String.valueOf(timeoutSec));
        data.put("flags", "0");
        data.put("name", "Resident " + number);
        data.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
        data.put("uniqueID", "u" + number);
        data.put("address", "Street " + number);
        data.put("telephone", "+4520" + number);
        data.put("info", "Info " + number);
        return data;
    }

    /** Plays FCM's part: the push service receives a message with this data. */
    public static void push(Map<String, String> data) {
        Robolectric.buildService(PushMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("sender@test").setData(data).build());
    }

    /** The push message arrives and the system runs the AlarmIntentService start it makes. */
    public static void receive(Map<String, String> data) {
        push(data);
        Intent intent = nextService(AlarmIntentService.class);
        assertNotNull("no AlarmIntentService start", intent);
        runAlarmService(intent);
    }

    public static void runAlarmService(Intent intent) {
        Robolectric.buildIntentService(AlarmIntentService.class, intent).create().handleIntent();
    }

    /** The system starts the AlarmActivity that was asked for. */
    public static ActivityController<AlarmActivity> showStartedAlarm() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(AlarmActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AlarmActivity> controller =
                Robolectric.buildActivity(AlarmActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** A server answering every request with 500, which the settings then point at. */
    public static HttpServer failingServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString(context().getString(R.string.pref_port), String.valueOf(server.getAddress().getPort()))
                .commit();
        return server;
    }

    /** The next started service of this class, skipping others; null when none. */
    public static Intent nextService(Class<?> service) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    /** Empties the pending alarms and the alarm history, which live in static fields. */
    public static void clearAlarms() {
        AlarmDatabase pending = new AlarmDatabase(context());
        for (Alarm alarm; (alarm = pending.getNextPriorityAlarm()) != null; ) {
            pending.removeAlarm(alarm.getId());
        }
        new AlarmHistoryDatabase(context()).removeAlarms(-1, false);
    }

    /** Puts the app in the background, whatever started SwanMobileActivity other tests left. */
    public static void background() {
        SwanMobileActivity stopped = Robolectric.buildActivity(SwanMobileActivity.class).get();
        while (LifecycleCallback.isSwanMobileInForeground()) {
            new LifecycleCallback().onActivityStopped(stopped);
        }
    }

    /** await with a bound longer than 10 s, for timers of several seconds. */
    public static void await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis - 10000;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        await(condition);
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
        return pointAt(new ApiBridgeServer(0, file));
    }
}
