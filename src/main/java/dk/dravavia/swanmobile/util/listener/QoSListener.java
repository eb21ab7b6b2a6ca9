package dk.dravavia.swanmobile.util.listener;

import dk.dravavia.swanmobile.qos.QoSData;

/**
 * Receives the keep-alive statistics QoSService broadcasts.
 */
public interface QoSListener {
    void onQoSData(QoSData qosData);
}
