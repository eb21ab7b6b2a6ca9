/*
 * Callbacks the presenter uses to hand lists of alarms to the screen: one for the first load and
 * one for each tab filter.
 */
package dk.dravavia.swanmobile.alarm.history;

import dk.dravavia.swanmobile.alarm.Alarm;
import dk.dravavia.swanmobile.core.View;

import java.util.List;

public interface AlarmsView extends View {
    void displayAlarms(List<Alarm> alarms);

    void displayAllAlarms(List<Alarm> alarms);

    void displayAcceptedAlarms(List<Alarm> alarms);

    void displayRejectedAlarms(List<Alarm> alarms);

    void displayExpiredAlarms(List<Alarm> alarms);
}
