/*
 * A fragment that shows keep-alive packet counters and the keep-alive status reported by the QoS
 * service. When its view is created, it looks up the five text views, starts QoSService, and
 * resolves the green and red status colors. displayQoSData then writes the four counters as plain
 * integers. It sets the status text to green for running and red for down. Any other status leaves
 * the previous text and color unchanged.
 */
package dk.dravavia.swanmobile.util.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.qos.QoSData;
import dk.dravavia.swanmobile.util.service.QoSKeepAliveStatus;
import dk.dravavia.swanmobile.util.service.QoSService;

public class StatisticsQoS extends Fragment implements StatisticsQoSView{

	private static final String TAG = "StatisticsQoS";

	/**
	 * These stay null until onViewCreated looks them up, which is why displayQoSData checks each
	 * one before writing.
	 */
	private TextView received;
	private TextView acks;
	private TextView nacks;
	private TextView failures;

	private TextView keepalivestatus;

	/**
	 * Resolved color ints, not resource ids, so they can go straight to setTextColor.
	 */
	private int darkGreen;
	private int darkRed;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.view_statistics, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		getTextViewIDs(view);
		getQoSData(getContext());

		darkGreen = ContextCompat.getColor(getContext(), R.color.dark_green);
		darkRed = ContextCompat.getColor(getContext(), R.color.dark_red);

	}

	/**
	 * Updates the status display with the newest data from the QoSdata object
	 * @param data Latest received values from the QoS service
	 */
	@Override
	public void displayQoSData(QoSData data){
		if (received != null){
			received.setText(Integer.toString(data.getAliveReceivedPackets()));
		}
		if (acks != null){
			acks.setText(Integer.toString(data.getAliveAckPackets()));
		}
		if (nacks != null){
			nacks.setText(Integer.toString(data.getAliveNackPackets()));
		}
		if (failures != null){
			failures.setText(Integer.toString(data.getAliveFailurePackets()));
		}

		if (keepalivestatus != null){
			// Only the running and down states change the label.
			if (data.getKeepAliveStatus() == QoSKeepAliveStatus.KEEP_ALIVE_RUNNING){
				keepalivestatus.setText(getString(R.string.statistics_status_normal));
				keepalivestatus.setTextColor(darkGreen);
			}
			else if (data.getKeepAliveStatus() == QoSKeepAliveStatus.KEEP_ALIVE_DOWN){
				keepalivestatus.setText(getString(R.string.statistics_status_error));
				keepalivestatus.setTextColor(darkRed);
			}
		}

	}

	/**
	 * Gets the IDs of the TextViews
	 * @param view Current layout instance
	 */
	private void getTextViewIDs(View view){
		received = (TextView) view.findViewById(R.id.stat_recieved);
		acks = (TextView) view.findViewById(R.id.stat_ack);
		nacks = (TextView) view.findViewById(R.id.stat_nack);
		failures = (TextView) view.findViewById(R.id.stat_failure);

		keepalivestatus = (TextView) view.findViewById(R.id.stat_status);
	}

	/**
	 * Requests current QoS values from the QoSService
	 * @param context Current context
	 */
	private void getQoSData(Context context){
		Intent intent = new Intent(context, QoSService.class);
		// From Android O, starting a service while the app may be in the background needs
		// startForegroundService. The service must then promote itself to the foreground soon
		// after.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			context.startForegroundService(intent);
		} else {
			context.startService(intent);
		}
	}
}
