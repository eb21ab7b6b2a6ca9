/*
 * A settings entry that shows four QoS packet counts in its own layout. Each time it is bound, it
 * looks up its four text views and starts QoSService with an Intent carrying a freshly built
 * QoSData. Counts that reach onQoSData are written into those views.
 */
package dk.dravavia.swanmobile.util.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.util.listener.QoSListener;
import dk.dravavia.swanmobile.util.receiver.QoSDataReceiver;
import dk.dravavia.swanmobile.util.service.QoSService;

public class StatisticsPreference extends Preference implements QoSListener {
    private static final String TAG = StatisticsPreference.class.getSimpleName();
    private Context mContext;
    private QoSDataReceiver qosDataReceiver;
    private TextView received;
    private TextView acks;
    private TextView nacks;
    private TextView failures;

    private StatisticsPreference statisticsPreference;

    /**
     * This two-argument constructor is the one used when the preference is inflated from XML; the
     * context is kept for starting the service.
     */
    public StatisticsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    public void onBindViewHolder(final PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        getTextViewIDs(holder);
        getQoSData();
    }

    @Override
    public void onQoSData(QoSData qoSData) {
        // Each view is checked because data can arrive before the first bind has looked the views
        // up.
        if (received != null) {
            received.setText(Integer.toString(qoSData.getAliveReceivedPackets()));
        }

        if (acks != null) {
            acks.setText(Integer.toString(qoSData.getAliveAckPackets()));
        }

        if (nacks != null) {
            nacks.setText(Integer.toString(qoSData.getAliveNackPackets()));
        }

        if (failures != null) {
            failures.setText(Integer.toString(qoSData.getAliveFailurePackets()));
        }
    }

    private void getTextViewIDs(PreferenceViewHolder holder) {
        // Lookups are redone on every bind because the holder, and the views inside it, can change
        // between binds.
        received = (TextView) holder.findViewById(R.id.stat_recieved);
        acks = (TextView) holder.findViewById(R.id.stat_ack);
        nacks = (TextView) holder.findViewById(R.id.stat_nack);
        failures = (TextView) holder.findViewById(R.id.stat_failure);
    }

    private void getQoSData() {
        // Runs on every bind, so each rebind starts the service again.
        Intent intent = new Intent(mContext, QoSService.class);
        intent.putExtra("qos_data", new QoSData.Builder().build());
        mContext.startService(intent);
    }
}
