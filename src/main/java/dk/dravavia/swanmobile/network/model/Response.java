package dk.dravavia.swanmobile.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * Response domain POJO.
 *
 * Contains the fields alarmId (as AlarmNumber) and response (as Response).
 */
public class Response {

    /**
     * Uses the same "AlarmNumber" key as AlarmAck and adds the "Response" text; both values are
     * fixed at construction.
     */
    @SerializedName("AlarmNumber")
    private final int alarmId;
    @SerializedName("Response")
    private final String response;

    public Response(int alarmId, String response) {
        this.alarmId = alarmId;
        this.response = response;
    }
}
