package dk.dravavia.swanmobile.alarm.info;

import dk.dravavia.swanmobile.alarm.State;
import dk.dravavia.swanmobile.alarm.Type;
import dk.dravavia.swanmobile.core.View;

/**
 * Display an archived alarms information.
 */
public interface AlarmInfoView extends View {

    /**
     * Displays the action bar heading specific to the states of the alarm calls:
     * accepted alarms, rejected alarms and expired alarms.
     *
     * @param state The state of the alarm call.
     */
    void displayHeader(final State state);

    /**
     * Displays the patients name the alarm call was received from.
     *
     * @param name The name of the current client.
     */
    void displayName(final String name);

    /**
     * Displays the patients address the alarm call was received from.
     *
     * @param address The address of the current client.
     */
    void displayAddress(final String address);

    /**
     * Displays the patients telephone number.
     *
     * @param phone The telephone number of the current client the alarm call was received from.
     */
    void displayPhone(final String phone);

    /**
     * Displays the date the alarm call was received.
     *
     * @param date The formatted date the alarm call was received.
     */
    void displayDate(final String date);

    /**
     * Displays the information which was received with the alarm call.
     *
     * @param information Information received with the alarm call.
     */
    void displayInformation(final String information);

    /**
     * Displays the type of the received alarm call.
     *
     * @param type The type of the alarm call.
     */
    void displayType(final Type type);
}
