/*
 * Hosts four pages in one container; each is added once and then only shown or hidden, so a page
 * keeps its state while the user switches tabs. Start-up passes the logger, push token, server
 * address and phone number to the presenter before registering the device. After that, preference
 * changes push the new values out and trigger a re-registration. Connectivity broadcasts and QoS
 * broadcasts are forwarded to the pages and to QoSService. The static forceTrigger flag is shared
 * with other activities through forceTriggerAlarm and decides whether resuming asks
 * AlarmIntentService for the next alarm.
 */
package dk.dravavia.swanmobile.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.alarm.AlarmIntentService;
import dk.dravavia.swanmobile.alarm.history.HistoryAlarmsFragment;
import dk.dravavia.swanmobile.database.history.AlarmDbJobIntentService;
import dk.dravavia.swanmobile.group.GroupsFragment;
import dk.dravavia.swanmobile.info.InfoFragment;
import dk.dravavia.swanmobile.logging.LogIntentService;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.setting.Settings;
import dk.dravavia.swanmobile.status.Availability;
import dk.dravavia.swanmobile.status.StatusFragment;
import dk.dravavia.swanmobile.util.listener.NetworkStateListener;
import dk.dravavia.swanmobile.util.listener.QoSListener;
import dk.dravavia.swanmobile.util.receiver.QoSDataReceiver;
import dk.dravavia.swanmobile.util.service.QoSService;

/**
 * The launcher: hosts the Status, Groups, History and Info pages (kept alive, one shown at a time),
 * registers the device with the API bridge and passes QoS data and network changes on.
 */
public class SwanMobileActivity extends AppCompatActivity implements SwanMobileView, QoSListener,
        SharedPreferences.OnSharedPreferenceChangeListener, TabLayout.OnTabSelectedListener {

    private static final String TAG = SwanMobileActivity.class.getSimpleName();
    /**
     * Index order matters: 0 Status, 1 Groups, 2 History, 3 Info. The tab order and the casts of
     * pages[i] elsewhere rely on it.
     */
    private static final String[] PAGE_TAGS = {"status", "groups", "history", "info"};
    /**
     * While true, coming to the front asks AlarmIntentService for the next pending alarm.
     * AlarmActivity clears it when it has asked for the next alarm itself.
     */
    private static volatile boolean forceTrigger = true;

    private final SwanMobilePresenter presenter = new SwanMobilePresenter();
    private final Fragment[] pages = new Fragment[PAGE_TAGS.length];
    /**
     * Registered in onCreate and unregistered in onDestroy, so QoS data arrives for the whole life
     * of this instance, not only while it is visible.
     */
    private final QoSDataReceiver qosDataReceiver = new QoSDataReceiver(this);
    /**
     * Reads the active network on every connectivity broadcast; no active network (null) counts as
     * disconnected. It uses connectivityManager, which onCreate sets before registering this
     * receiver.
     */
    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo network = connectivityManager.getActiveNetworkInfo();
            onConnectionChange(network != null && network.isConnected());
        }
    };
    private SharedPreferences preferences;
    private ConnectivityManager connectivityManager;
    private NetworkStateListener networkStateListener;

    /**
     * The flag is static, so the value set here applies to whichever instance resumes next.
     */
    public static void forceTriggerAlarm(boolean force) {
        forceTrigger = force;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swan_mobile);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // After recreation the FragmentManager has already restored the tagged pages, so they are
        // looked up first and only missing ones are added; adding them again would stack
        // duplicates in the container.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < PAGE_TAGS.length; i++) {
            pages[i] = getSupportFragmentManager().findFragmentByTag(PAGE_TAGS[i]);
            if (pages[i] == null) {
                // The index picks the page class; it must stay in step with PAGE_TAGS.
                pages[i] = i == 0 ? new StatusFragment() : i == 1 ? new GroupsFragment()
                        : i == 2 ? new HistoryAlarmsFragment() : new InfoFragment();
                transaction.add(R.id.fragmentContainer, pages[i], PAGE_TAGS[i]);
            }
            // Every page but Status is hidden, including restored ones, which matches the first
            // tab being selected after the tabs are rebuilt below.
            if (i > 0) transaction.hide(pages[i]);
        }
        // Commits synchronously, so the pages are attached before the casts and setter calls that
        // follow.
        transaction.commitNow();
        // Connectivity changes go only to the Info page; the cast relies on index 3.
        networkStateListener = (InfoFragment) pages[3];

        TabLayout tabLayout = findViewById(R.id.mainTabLayout);
        int[] titles = {R.string.tab_status, R.string.tab_groups, R.string.tab_history, R.string.tab_info};
        for (int title : titles) {
            // Tabs are added in PAGE_TAGS order, so a tab's position equals its page index. The
            // listener is attached only afterwards, so building the tabs switches no page.
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        tabLayout.addOnTabSelectedListener(this);

        // The order is needed because registerDevice, last, uses the token, client service and
        // phone number set before it. The client service is built in applyBaseUrl.
        presenter.setLogger(new Logger(getApplicationContext()));
        presenter.onViewAttached(this);
        // An empty string stands for a token that has not been stored yet.
        presenter.setTokenId(preferences.getString(getString(R.string.pref_token_id), ""));
        applyBaseUrl();
        applyPhoneNumber();
        preferences.registerOnSharedPreferenceChangeListener(this);
        presenter.registerDevice();

        registerReceiver(qosDataReceiver, new IntentFilter(QoSDataReceiver.QOS_DATA_ACTION));
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        startQoSService(new Intent(this, QoSService.class));
        // Enqueued with an empty Intent: no action or extras are passed.
        AlarmDbJobIntentService.enqueueWork(this, new Intent());
        startService(new Intent(this, LogIntentService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set by default and again in onStop, so coming to the front asks for the next pending
        // alarm with ACTION_ALARM_NEXT.
        if (forceTrigger) {
            Intent intent = new Intent(this, AlarmIntentService.class);
            intent.setAction(AlarmIntentService.ACTION_ALARM_NEXT);
            startService(intent);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Back from the background, a pending alarm (e.g. one shown as a notification) is shown.
        forceTrigger = true;
    }

    @Override
    protected void onDestroy() {
        // The preference listener is dropped before the presenter is detached, so a late
        // preference change cannot reach it afterwards.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        unregisterReceiver(qosDataReceiver);
        unregisterReceiver(connectivityReceiver);
        presenter.onViewDetached();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_action_settings) {
            startActivity(new Intent(this, Settings.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Shows only the page at the tab's position and hides the other three; commit runs the
        // change asynchronously.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (int i = 0; i < pages.length; i++) {
            if (i == tab.getPosition()) transaction.show(pages[i]);
            else transaction.hide(pages[i]);
        }
        transaction.commit();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key, reported when preferences are cleared, is ignored.
        if (key == null) return;
        // The address depends on three settings, so any one of them rebuilds it.
        if (key.equals(getString(R.string.pref_system_ip)) || key.equals(getString(R.string.pref_port))
                || key.equals(getString(R.string.pref_ssl_communication))) {
            applyBaseUrl();
        } else if (key.equals(getString(R.string.pref_own_phone))) {
            applyPhoneNumber();
        } else if (key.equals(getString(R.string.pref_token_id))) {
            presenter.setTokenId(preferences.getString(key, ""));
        } else {
            // Any other key changes nothing here and causes no re-registration.
            return;
        }
        // A new server, number or push token must reach the API bridge even when registered.
        presenter.reRegisterDevice();
    }

    private void applyBaseUrl() {
        String baseUrl = Settings.getBaseUrl(this, preferences);
        presenter.buildClientService(baseUrl);
        ((StatusFragment) pages[0]).setBaseUrl(baseUrl);
        ((GroupsFragment) pages[1]).setBaseUrl(baseUrl);
    }

    /**
     * An unset number is passed on as "". It goes to the presenter and three pages, but not to
     * History.
     */
    private void applyPhoneNumber() {
        String phoneNumber = preferences.getString(getString(R.string.pref_own_phone), "");
        presenter.setPhoneNumber(phoneNumber);
        ((StatusFragment) pages[0]).setPhoneNumber(phoneNumber);
        ((GroupsFragment) pages[1]).setPhoneNumber(phoneNumber);
        ((InfoFragment) pages[3]).setPhoneNumber(phoneNumber);
    }

    /**
     * QoSService receives a QoSData with only the network status set, under the QOS_NETWORK_STATUS
     * extra.
     */
    private void onConnectionChange(boolean connected) {
        networkStateListener.onConnectionChange(connected);
        Intent intent = new Intent(this, QoSService.class);
        intent.putExtra(QoSService.QOS_NETWORK_STATUS, new QoSData.Builder().setNetworkStatus(connected).build());
        startQoSService(intent);
    }

    /**
     * From Android 8 on, a background start must use startForegroundService, and the started
     * service must then call startForeground.
     */
    private void startQoSService(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    /*
     * QoS Listener
     */

    @Override
    public void onQoSData(QoSData qosData) {
        // The presenter is updated first, then the Status and Info pages. A receiver registered
        // without a handler runs on the main thread, so the pages are called directly.
        updateQosData(qosData);
        ((StatusFragment) pages[0]).onQoSData(qosData);
        ((InfoFragment) pages[3]).onQoSData(qosData);
    }

    public void updateQosData(QoSData qosData) {
        presenter.updateQosData(qosData);
    }

    /*
     * SwanMobile View
     */

    @Override
    public void reRegister() {
        // The presenter asked for this; it goes back through reRegisterDevice.
        presenter.reRegisterDevice();
    }

    /**
     * After a registration, a user who was available is activated again.
     */
    @Override
    public void shallActivate() {
        // The page is changed on the UI thread, since its views may only be touched there; false
        // means groups are not signed out.
        runOnUiThread(() -> ((StatusFragment) pages[0]).setAvailability(Availability.AVAILABLE, false));
    }

    /**
     * Deactivates through the Status page; returns whether the user's groups are signed out too.
     */
    @Override
    public boolean shallDeActivate() {
        // Read once, so the value returned matches the one passed to the page; it defaults to
        // false.
        boolean signOut = preferences.getBoolean(getString(R.string.pref_auto_signout_groups), false);
        runOnUiThread(() -> ((StatusFragment) pages[0]).setAvailability(Availability.UNAVAILABLE, signOut));
        return signOut;
    }

    @Override
    public void setApiBridgeRegisteredPref(boolean apiBridgeRegisteredPref) {
        // Stores the flag and reports it to QoSService under QOS_API_STATUS.
        preferences.edit().putBoolean(getString(R.string.pref_has_registered), apiBridgeRegisteredPref).apply();
        Intent intent = new Intent(this, QoSService.class);
        intent.putExtra(QoSService.QOS_API_STATUS,
                new QoSData.Builder().setApiBridgeRegisteredStatus(apiBridgeRegisteredPref).build());
        startQoSService(intent);
    }

    @Override
    public void displayRegisterApiSuccess() {
        displayMessage(R.string.registration_success);
    }

    @Override
    public void handleSoundOnConnectionChange(boolean networkStatus) {
        // MediaPlayer.create returns null when it cannot prepare the sound, so that case plays
        // nothing. Each player releases itself when playback completes.
        MediaPlayer player = MediaPlayer.create(this, networkStatus ? R.raw.connect : R.raw.disconnect);
        if (player != null) {
            player.setOnCompletionListener(MediaPlayer::release);
            player.start();
        }
    }

    @Override
    public void displayMessage(int resourceId) {
        // Posted to the UI thread, so presenter callbacks from any thread can show a message.
        runOnUiThread(() -> Snackbar.make(findViewById(android.R.id.content), resourceId,
                Snackbar.LENGTH_LONG).show());
    }

    @Override
    public void displayServerError() {
        displayMessage(R.string.server_error);
    }

    @Override
    public void displayNetworkError() {
        displayMessage(R.string.network_error);
    }
}
