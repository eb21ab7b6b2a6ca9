package dk.dravavia.swanmobile.alarm.history;

import dk.dravavia.swanmobile.alarm.Alarm;
import dk.dravavia.swanmobile.core.View;

import java.util.List;

/**
 * Updates the view with alarms retrieved archived database.
 */
public interface HistoryAlarmsView extends View {

    /**
     * Displays all alarms retrieved from the database.
     *
     * @param alarms The list of alarms which should be extracted from the database.
     */
    void displayAlarms(List<Alarm> alarms);

    /**
     * Displays all alarm calls received.
     *
     * @param alarms All alarms will be displayed to the view.
     */
    void displayAllAlarms(List<Alarm> alarms);

    /**
     * Displays all alarms which has been accepted.
     *
     * @param acceptedAlarms All accepted alarms will be displayed to the view.
     */
    void displayAcceptedAlarms(List<Alarm> acceptedAlarms);

    /**
     * Displays all alarms which has been rejected.
     *
     * @param rejectedAlarms All rejected alarms will be displayed to the view.
     */
    void displayRejectedAlarms(List<Alarm> rejectedAlarms);

    /**
     * Displays all alarms which has been expired.
     *
     * @param expiredAlarms All expired alarms will be displayed to the view.
     */
    void displayExpiredAlarms(List<Alarm> expiredAlarms);
}
