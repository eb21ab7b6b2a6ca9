package dk.dravavia.swanmobile.util.listener;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

/**
 * Passes the signal level (0 to 4) to a {@link SignalStrengthChangeListener}. Register it with
 * TelephonyManager.listen for LISTEN_SIGNAL_STRENGTHS.
 */
public class PhoneSignalListener extends PhoneStateListener {

    private SignalStrengthChangeListener listener;

    public void setListener(SignalStrengthChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Drops the listener, so later updates go nowhere.
     */
    public void release() {
        listener = null;
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        super.onSignalStrengthsChanged(signalStrength);
        final SignalStrengthChangeListener current = listener;
        if (current != null) {
            current.onSignalChanged(signalStrength.getLevel());
        }
    }
}
