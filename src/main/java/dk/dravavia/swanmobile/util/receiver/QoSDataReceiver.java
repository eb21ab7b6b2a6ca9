/*
 * Takes the QoSData parcelable from each broadcast under QoSService.QOS_PARCELABLE and passes it
 * to the listener fixed at construction.
 */
package dk.dravavia.swanmobile.util.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.util.listener.QoSListener;
import dk.dravavia.swanmobile.util.service.QoSService;

/**
 * Hands the keep-alive statistics QoSService broadcasts to a {@link QoSListener}. Register it for
 * {@link #QOS_DATA_ACTION}.
 */
public class QoSDataReceiver extends BroadcastReceiver {

    public static final String QOS_DATA_ACTION = "dk.dravavia.swanmobile.util.receiver.QOS_DATA_ACTION";

    private final QoSListener listener;

    public QoSDataReceiver(QoSListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without that extra yields null, which is passed on as is.
        final QoSData qosData = intent.getParcelableExtra(QoSService.QOS_PARCELABLE);
        listener.onQoSData(qosData);
    }
}
