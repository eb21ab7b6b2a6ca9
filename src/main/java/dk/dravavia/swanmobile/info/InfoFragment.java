/*
 * Shows connection details: server address and port, own number used as UID, device name and IP,
 * network type and name, and keep-alive statistics. It also hosts the log settings dialog. An
 * InfoPresenter does the formatting and logging and calls back through InfoView, while
 * InfoDialogView calls from the dialog are forwarded to it unchanged. Setup is split across the
 * lifecycle: onAttach stores the context, onCreate gives the presenter a Logger, onCreateView
 * wires the wrapper, view fields and preference listener, and onStart pushes current values.
 * Preference changes, network-state events and QoS data later refresh single fields.
 */
package dk.dravavia.swanmobile.info;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.application.SwanMobileActivity;
import dk.dravavia.swanmobile.logdialog.LogDialogData;
import dk.dravavia.swanmobile.logdialog.LogSettingsDialogFragment;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.util.listener.NetworkStateListener;
import dk.dravavia.swanmobile.util.listener.QoSListener;
import dk.dravavia.swanmobile.util.ui.StatisticsQoS;

public class InfoFragment extends Fragment implements InfoView, InfoDialogView, QoSListener,
        SharedPreferences.OnSharedPreferenceChangeListener, NetworkStateListener {
    /**
     * Main-looper handler used to show snackbars from postError whatever thread the presenter
     * calls from.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final InfoPresenter infoPresenter = new InfoPresenter();
    private final InfoWrapper infoWrapper = new InfoWrapper();
    /**
     * Set in onAttach and cleared in onDetach. Callbacks that need it check for null, so they
     * become no-ops once the fragment is detached.
     */
    private Context context;
    private View rootView;
    private TextView ipTv;
    private TextView portTv;
    private TextView uidTv;
    private TextView networkTv;
    private TextView networkNameTv;
    private TextView deviceNameTv;
    private TextView deviceIpTv;
    private int darkGreen;
    private int darkRed;
    private String phoneNumber;
    private SharedPreferences preferences;
    private ConnectivityManager connManager;
    /**
     * Last network info read. onConnectionChange keeps the previous value when no
     * ConnectivityManager is available.
     */
    private NetworkInfo activeNetwork;
    private StatisticsQoS statisticsQoS;
    /**
     * Created by the logging menu item; setDialogData does nothing until it exists.
     */
    private LogSettingsDialogFragment logDialog;

    public InfoFragment() {
        // Needed so the host's options menu calls onCreateOptionsMenu and onOptionsItemSelected
        // here.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() != null) {
            // Uses the application context, which outlives the hosting activity.
            infoPresenter.setLogger(new Logger(getActivity().getApplicationContext()));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The statistics panel is a child fragment and may not be found; displayQoSData checks for
        // null.
        statisticsQoS = (StatisticsQoS) getChildFragmentManager().findFragmentById(R.id.info_statistics);
        infoPresenter.setServerIP(preferences.getString(getString(R.string.pref_system_ip), "127.0.0.1"));
        // The port is stored as a string; a non-numeric stored value makes parseInt throw
        // NumberFormatException.
        infoPresenter.setServerPort(Integer.parseInt(preferences.getString(getString(R.string.pref_port), String.valueOf(5000))));
        infoPresenter.setUID(preferences.getString(getString(R.string.pref_own_phone), ""));
        infoPresenter.setNetworkTextMessages(getString(R.string.info_network_wifi), getString(R.string.info_network_mobile), getString(R.string.info_network_unknown));
        infoPresenter.setDeviceName();
        infoPresenter.setDeviceIp();
        // Replaces the UID shown from preferences just above with the value given through
        // setPhoneNumber. A null or empty value shows the placeholder.
        infoPresenter.setUID(phoneNumber);
        // Colours are resolved before updateNetworkStatus because displayNetworkStatus paints the
        // status text with them.
        darkGreen = ContextCompat.getColor(getActivity(), R.color.dark_green);
        darkRed = ContextCompat.getColor(getActivity(), R.color.dark_red);
        updateNetworkStatus();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_info, container, false);
        // The context comes from onAttach, which runs before onCreateView.
        infoWrapper.setContext(context);
        // setWrapper also reads the saved enable-log flag into the presenter.
        infoPresenter.setWrapper(infoWrapper);
        infoPresenter.onViewAttached(this);
        ipTv = rootView.findViewById(R.id.info_ip_address);
        portTv = rootView.findViewById(R.id.info_ip_port);
        uidTv = rootView.findViewById(R.id.info_uid);
        networkTv = rootView.findViewById(R.id.info_network_status_tv);
        networkNameTv = rootView.findViewById(R.id.info_network_name_tv);
        deviceNameTv = rootView.findViewById(R.id.info_device_name);
        deviceIpTv = rootView.findViewById(R.id.info_device_ip);
        // Preferences and the ConnectivityManager are set here because onStart, which runs after
        // onCreateView, reads both.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Paired with the unregister in onDestroyView so preference changes stop reaching a
        // destroyed view.
        preferences.registerOnSharedPreferenceChangeListener(this);
        connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        View privacyLink = rootView.findViewById(R.id.privacy_policy);
        // Opens the privacy policy page in whichever app handles a view intent for it.
        privacyLink.setOnClickListener(view -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://company.example/privacy-policy/"));
            startActivity(browserIntent);
        });
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates nothing; it only makes the logging and sync items visible in the menu it is
        // given.
        menu.findItem(R.id.menu_action_logging).setVisible(true);
        menu.findItem(R.id.menu_action_sync).setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDestroyView() {
        // Undoes the listener registration and view attachment made in onCreateView.
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        infoPresenter.onViewDetached();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_action_logging:
                logDialog = new LogSettingsDialogFragment();
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                // Any earlier dialog with the same tag is removed in the same transaction, so only
                // one logging dialog is shown. Adding to the back stack lets back dismiss it.
                Fragment prevLog = getChildFragmentManager().findFragmentByTag("fragment_logging");
                if (prevLog != null) {
                    ft.remove(prevLog);
                }
                ft.addToBackStack(null);
                logDialog.show(ft, "fragment_logging");
                return true;
            case R.id.menu_action_sync:
                // Assumes the host activity is a SwanMobileActivity. reRegister is skipped once
                // the fragment is detached.
                if (context != null) {
                    ((SwanMobileActivity)context).reRegister();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        context = null;
    }

    /**
     * Asks the presenter to build the dialog values, which come back through setDialogData.
     */
    public void onViewCreated() {
        infoPresenter.getDialogData();
    }

    @Override
    public void displayUID(String UID) {
        uidTv.setText(UID);
    }

    @Override
    public void displayIP(String IP) {
        ipTv.setText(IP);
    }

    @Override
    public void displayPort(String port) {
        portTv.setText(port);
    }

    @Override
    public void displayDeviceName(String deviceName) {
        deviceNameTv.setText(deviceName);
    }

    @Override
    public void displayDeviceIP(String deviceIP) {
        deviceIpTv.setText(deviceIP);
    }

    @Override
    public void displayNetworkStatus(String networkStatus, boolean networkAvailable) {
        networkTv.setText(networkStatus);
        if (networkAvailable) {
            networkTv.setTextColor(darkGreen);
        } else {
            networkTv.setTextColor(darkRed);
        }
    }

    @Override
    public void displayNetworkName(String networkName) {
        networkNameTv.setText(networkName);
    }

    @Override
    public void displayQoSData(QoSData qosData) {
        if (statisticsQoS != null) {
            statisticsQoS.displayQoSData(qosData);
        }
    }

    @Override
    public void onQoSData(QoSData data) {
        // The presenter forwards the data to displayQoSData and keeps it, so it can rebuild the
        // keep-alive status on network changes.
        infoPresenter.setQosData(data);
    }

    /**
     * Value used for the UID in onStart, so it must be set before the fragment starts to take
     * effect.
     */
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the server IP, port and own-number keys are handled; other keys are ignored. Each
        // value is re-read from the same default preferences with the same defaults as onStart.
        if (key.equals(getString(R.string.pref_system_ip))) {
            infoPresenter.setServerIP(preferences.getString(getString(R.string.pref_system_ip), "127.0.0.1"));
        } else if (key.equals(getString(R.string.pref_port))) {
            infoPresenter.setServerPort(Integer.parseInt(preferences.getString(getString(R.string.pref_port), String.valueOf(5000))));
        } else if (key.equals(getString(R.string.pref_own_phone))) {
            infoPresenter.setUID(preferences.getString(getString(R.string.pref_own_phone), ""));
        }
    }

    @Override
    public void onConnectionChange(boolean isConnected) {
        if (context != null) {
            if (connManager != null) {
                // isConnected comes from the listener, not from the freshly read network info.
                activeNetwork = connManager.getActiveNetworkInfo();
            }
            infoPresenter.setNetworkStatus(activeNetwork, isConnected);
            infoPresenter.setNetworkName(activeNetwork, isConnected);
            // The device IP is refreshed with each connection change.
            infoPresenter.setDeviceIp();
        }
    }

    @Override
    public void updateFilename(String filename) {
        infoPresenter.onSaveSettings(filename);
    }

    @Override
    public void updateEmail(String email) {
        infoPresenter.onSetEmail(email);
    }

    @Override
    public void updateLogEnable(Boolean logEnable) {
        infoPresenter.onEnableLog(logEnable);
    }

    @Override
    public void sendEmail() {
        infoPresenter.onSendEmail();
    }

    @Override
    public void setDialogData(LogDialogData data) {
        if (logDialog != null) {
            logDialog.setFilename(data.getFilename());
            logDialog.setEmail(data.getEmail());
            logDialog.setLogEnable(data.getLogEnable());
        }
    }

    private void updateNetworkStatus() {
        activeNetwork = connManager.getActiveNetworkInfo();
        // No active network counts as disconnected, so a null NetworkInfo gives false.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();

        infoPresenter.setNetworkStatus(activeNetwork, isConnected);
        infoPresenter.setNetworkName(activeNetwork, isConnected);
    }

    @Override
    public void postError(int resource) {
        // Posted to the main looper so the snackbar is built on the UI thread; resource is a
        // string id.
        uiHandler.post(() -> Snackbar.make(rootView, resource, Snackbar.LENGTH_SHORT).show());
    }
}
