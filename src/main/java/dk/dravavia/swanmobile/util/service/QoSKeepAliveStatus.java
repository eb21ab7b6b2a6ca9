/*
 * A two-state keep-alive status that gives each state an integer code and can map a code back to
 * its state.
 */
package dk.dravavia.swanmobile.util.service;

import android.util.SparseArray;

public enum QoSKeepAliveStatus {
    KEEP_ALIVE_DOWN(0),KEEP_ALIVE_RUNNING(1);

    /**
     * Filled once at class load from values(), keyed by each constant's code.
     */
    private static final SparseArray<QoSKeepAliveStatus> QOS_KEEP_ALIVE_STATUS = new SparseArray<QoSKeepAliveStatus>();
    static
    {
        for (QoSKeepAliveStatus status : values())
        {   QOS_KEEP_ALIVE_STATUS.put(status.getValue(), status);
        }
    }

    private final int value;

    private QoSKeepAliveStatus(int value) {
        this.value = value;
    }

    public static QoSKeepAliveStatus valueOf(int status){
        QoSKeepAliveStatus qosKeepAliveStatus = QOS_KEEP_ALIVE_STATUS.get(status);
        // Any code with no constant, such as 5, maps to KEEP_ALIVE_DOWN rather than null.
        if (qosKeepAliveStatus == null) {
            qosKeepAliveStatus = KEEP_ALIVE_DOWN;
        }
        return qosKeepAliveStatus;
    }
    public int getValue(){
        return value;
    }

}
