/*
 * Contract that lets the QoS layer push fresh counters to the statistics screen.
 */
package dk.dravavia.swanmobile.util.ui;

import dk.dravavia.swanmobile.core.View;
import dk.dravavia.swanmobile.qos.QoSData;

public interface StatisticsQoSView extends View {
    void displayQoSData(QoSData data);
}
