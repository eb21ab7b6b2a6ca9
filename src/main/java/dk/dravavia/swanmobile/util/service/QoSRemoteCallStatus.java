/*
 * Gives each remote command outcome (negative ack, ack, no update) an integer code and maps codes
 * back.
 */
package dk.dravavia.swanmobile.util.service;

import android.util.SparseArray;

/**
 * Enum representing statuses of the remote command
 */
public enum QoSRemoteCallStatus {
    REMOTE_CALL_NACK(0),REMOTE_CALL_ACK(1),REMOTE_CALL_NO_UPDATE(2);

    /**
     * Built once at class load from values(), so a lookup by int needs no scan.
     */
    private static final SparseArray<QoSRemoteCallStatus> QOS_REMOTE_CALL_STATUS = new SparseArray<QoSRemoteCallStatus>();
    static
    {
        for (QoSRemoteCallStatus status : values())
        {   QOS_REMOTE_CALL_STATUS.put(status.getValue(), status);
        }
    }

    private final int value;

    private QoSRemoteCallStatus(int value) {
        this.value = value;
    }

    public static QoSRemoteCallStatus valueOf(int status){
        QoSRemoteCallStatus qosRemoteCallStatus = QOS_REMOTE_CALL_STATUS.get(status);
        // Codes with no constant, such as -1 or 3, fall back to REMOTE_CALL_NO_UPDATE instead of
        // null.
        if (qosRemoteCallStatus == null) {
            qosRemoteCallStatus = REMOTE_CALL_NO_UPDATE;
        }
        return qosRemoteCallStatus;
    }
    public int getValue(){
        return value;
    }

}
