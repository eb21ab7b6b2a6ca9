/*
 * Holds the string keys used when exchanging data with the API, as static constants with no state
 * or methods.
 */
package dk.dravavia.swanmobile.network.model;

/**
 * This class provides the various keys used to communicate with the API.
 */
public class Api {

    /**
     * Each value is matched as an exact, case-sensitive string wherever it is used, so changing a
     * value changes which entry it matches.
     */
    public static final String ADDRESS_KEY = "address";
    public static final String TELEPHONE_KEY = "telephone";

    public static final String ALARM_NUMBER_KEY = "alarmNumber";
    public static final String UNIQUE_ID_KEY = "uniqueID";
    public static final String ALARM_TYPE_KEY = "alarmType";
    public static final String DATE_KEY = "date";
    public static final String NAME_KEY = "name";
    public static final String CUSTOMER_ID_KEY = "customerID";
    public static final String FLAGS_KEY = "flags";

    public static final String INFO_KEY = "info";

    public static final String TIMEOUT_KEY = "timeout";
    public static final String USER_ALARM_SOUND_TIME = "userAlarmSoundTime";
}
