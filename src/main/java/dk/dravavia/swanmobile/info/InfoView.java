/*
 * Display callbacks the info presenter uses to fill the info screen, the log dialog and snackbar
 * messages.
 */
package dk.dravavia.swanmobile.info;

import dk.dravavia.swanmobile.core.View;
import dk.dravavia.swanmobile.logdialog.LogDialogData;
import dk.dravavia.swanmobile.qos.QoSData;

public interface InfoView extends View {
    void displayUID(String uid);

    void displayIP(String ip);

    void displayPort(String port);

    void displayDeviceName(String deviceName);

    void displayDeviceIP(String deviceIP);

    /**
     * onOff is whether the network is available; the fragment uses it to colour the status text.
     */
    void displayNetworkStatus(String status, boolean onOff);

    void displayNetworkName(String name);

    void displayQoSData(QoSData qosData);

    /**
     * Set UI values in fragment_logging dialog
     * -- Filename
     * -- Email
     * -- Enable Log button
     *
     * @param data LogDialogData
     */
    void setDialogData(LogDialogData data);

    /**
     * Takes a string resource id; the presenter passes both error and success messages here.
     */
    void postError(int resource);
}
