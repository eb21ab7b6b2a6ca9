/*
 * Formats the values shown on the info screen, logs them through the Logger, and handles the log
 * settings dialog's reads and writes through an InfoWrapper. Display calls are skipped while no
 * view is attached, but several setters still log, so setLogger must be called before them. The
 * latest QoS data is cached so a network change can redisplay it with a keep-alive status matching
 * the connection. The dialog's enable-log choice is held in enableLog and written back together
 * with the filename in onSaveSettings.
 */
package dk.dravavia.swanmobile.info;

import android.content.ActivityNotFoundException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.core.Presenter;
import dk.dravavia.swanmobile.logdialog.LogDialogData;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.util.Misc;
import dk.dravavia.swanmobile.util.service.QoSKeepAliveStatus;

import java.io.File;

public class InfoPresenter implements Presenter<InfoView> {
    private static final String TAG = "InfoPresenter";
    private InfoView view;
    /**
     * Display strings for Wi-Fi, mobile, and other or missing networks, supplied by
     * setNetworkTextMessages before network status is shown.
     */
    private String network_WiFi;
    private String network_Mobile;
    private String network_unavailable;
    private Logger logger;
    /**
     * Enable-log flag as last chosen in the dialog. It is seeded from the wrapper in setWrapper
     * and persisted only by onSaveSettings.
     */
    private boolean enableLog;
    private QoSData qosData;
    private InfoWrapper infoWrapper;

    @Override
    public void onViewAttached(InfoView view) {
        this.view = view;
    }

    @Override
    public void onViewDetached() {
        view = null;
    }

    public void setWrapper(InfoWrapper wrapper) {
        if (wrapper != null) {
            infoWrapper = wrapper;

            // A null wrapper is ignored, leaving any earlier wrapper and flag in place.
            enableLog = infoWrapper.getEnableLog();
        }
    }

    public void setQosData(QoSData qosData) {
        if (view != null) {
            view.displayQoSData(qosData);
        }
        // Cached even when no view is attached, so setNetworkStatus can rebuild from it later.
        this.qosData = qosData;
    }

    public void setUID(String uid) {
        if (view != null) {
            // A null or empty UID shows "----" instead.
            if (uid != null && !uid.equals("")) {
                view.displayUID(uid);
            } else {
                view.displayUID("----");
            }
        }
        // Logged whether or not a view is attached.
        logger.logInfoAsync(TAG, "Device UID: " + uid);
    }

    public void setServerIP(String IP) {
        if (view != null) {
            if (IP != null && !IP.equals("127.0.0.1")) {
                view.displayIP(IP);
            } else {
                view.displayIP("----");
            }
        }
        logger.logInfoAsync(TAG, "Server IP address: " + IP);
    }

    public void setServerPort(int port) {
        if (view != null) {
            view.displayPort(Integer.toString(port));
        }
        logger.logInfoAsync(TAG, "Server port: " + port);
    }

    public void setDeviceName() {
        if (view != null) {
            view.displayDeviceName(Misc.getDeviceName());
        }
    }

    public void setDeviceIp() {
        if (view != null) {
            view.displayDeviceIP(Misc.getIPAddress());
        }
        logger.logInfoAsync(TAG, "Device IP address: " + Misc.getIPAddress());
    }

    public void setNetworkTextMessages(String networkWiFi, String networkMobile, String networkUnavailable) {
        this.network_WiFi = networkWiFi;
        this.network_Mobile = networkMobile;
        this.network_unavailable = networkUnavailable;
    }

    public void setNetworkStatus(NetworkInfo activeNetwork, boolean isConnected) {
        if (view != null) {
            if (activeNetwork != null) {
                // Other connection types share the unavailable text but keep the caller's
                // isConnected flag.
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    view.displayNetworkStatus(network_WiFi, isConnected);
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    view.displayNetworkStatus(network_Mobile, isConnected);
                } else {
                    view.displayNetworkStatus(network_unavailable, isConnected);
                }
            } else {
                view.displayNetworkStatus(network_unavailable, false);
                // With no active network the flag is forced false, so both the keep-alive rebuild
                // and the log below report it as disconnected.
                isConnected = false;
            }

            // Update service keep alive status even when network state changes
            if (qosData != null) {
                // Only the displayed copy changes; the cached qosData keeps its own status.
                // Counters and timeout are copied, and the status stays running only if connected
                // and it was running. For example, a cached running status with isConnected false
                // shows as down.
                QoSData newQosData = new QoSData.Builder()
                        .setAliveReceivedPackets(qosData.getAliveReceivedPackets())
                        .setAliveAckPackets(qosData.getAliveAckPackets())
                        .setAliveNackPackets(qosData.getAliveNackPackets())
                        .setAliveFailurePackets(qosData.getAliveFailurePackets())
                        .setTimeout(qosData.getTimeOut())
                        .setKeepAliveStatus((isConnected && qosData.getKeepAliveStatus() == QoSKeepAliveStatus.KEEP_ALIVE_RUNNING) ? QoSKeepAliveStatus.KEEP_ALIVE_RUNNING : QoSKeepAliveStatus.KEEP_ALIVE_DOWN).build();
                view.displayQoSData(newQosData);
            }
        }

        logger.logInfoAsync(TAG, "Network available: " + isConnected);
    }

    public void setNetworkName(NetworkInfo activeNetwork, boolean isConnected) {
        String ssidName;

        if (view != null) {
            // Disconnected or missing networks, and types other than Wi-Fi or mobile, all show
            // "----".
            if (isConnected && activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    ssidName = infoWrapper.getSSIDName();
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    ssidName = infoWrapper.getMobileOperatorName();
                } else {
                    ssidName = "----";
                }
            } else {
                ssidName = "----";
            }
            logger.logInfoAsync(TAG, "Network name: " + ssidName);
            view.displayNetworkName(ssidName);
        }
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void getDialogData() {
        if (view != null) {
            String ownPhone = infoWrapper.getOwnPhone();
            String sysIp = infoWrapper.getSystemIp();
            String filename = infoWrapper.getFilenameLog();

            if (!ownPhone.equals("") && !sysIp.equals("") && filename.equals("")) {
                filename = sysIp + "_" + ownPhone + ".txt";
            }
            LogDialogData data = new LogDialogData.Builder()
                    .setFilename(filename)
                    .setEmail(infoWrapper.getEmailLog())
                    .setLogEnable(infoWrapper.getEnableLog())
                    .build();
            view.setDialogData(data);
        }
    }

    /**
     * Saves the filename, points the logger at it and persists the current enableLog flag, so an
     * enable-log toggle is only stored here.
     */
    public void onSaveSettings(String filename) {
        saveFilename(filename);
        logger.setFilename(filename);
        infoWrapper.saveSettings(enableLog);
    }

    public void onEnableLog(Boolean logEnable) {
        enableLog = logEnable;
        // Turning logging off clears the current logfile at once, before any save.
        if (!logEnable) {
            logger.clearLogfile();
        }
    }

    public void onSetEmail(String email) {
        infoWrapper.saveEmail(email);
    }

    public void onSendEmail() {
        File logFile;

        logFile =  logger.getLogfile();
        // A missing or empty logfile posts the email error instead of opening a mail app.
        if (logFile== null || !logFile.exists() || logFile.length() == 0) {
            view.postError(R.string.email_error);
        } else {
            try {
                infoWrapper.sendEmail(logFile);
                // postError also carries this success message.
                view.postError(R.string.email_send);
            } catch (ActivityNotFoundException e) {
                // No email client available; ignored.
            }
        }
    }

    private void saveFilename(String filename) {
        infoWrapper.saveFilename(filename);
    }
}
