package dk.dravavia.swanmobile.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * Alarm acknowledgement domain POJO.
 *
 * Contains the field alarmId (as AlarmNumber).
 *
 * @see Response
 */
public class AlarmAck {

    /**
     * Gson writes this field under the JSON key "AlarmNumber", not "alarmId".
     */
    @SerializedName("AlarmNumber")
    private final int alarmId;

    public AlarmAck(int alarmId) {
        this.alarmId = alarmId;
    }
}
