package dk.dravavia.swanmobile.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * Keep-alive acknowledgement domain POJO.
 *
 * Contains the field alarmId (as AlarmNumber).
 */
public class KeepAliveAck {

    /**
     * Written under the same "AlarmNumber" key as AlarmAck, so both bodies have one JSON shape.
     */
    @SerializedName("AlarmNumber")
    private final int alarmId;

    public KeepAliveAck(int alarmId) {
        this.alarmId = alarmId;
    }
}
