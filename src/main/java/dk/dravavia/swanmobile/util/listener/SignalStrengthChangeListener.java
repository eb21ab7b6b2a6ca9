package dk.dravavia.swanmobile.util.listener;

/**
 * Told the signal level, from 0 (none) to 4 (great), whenever it changes.
 */
public interface SignalStrengthChangeListener {
    void onSignalChanged(int signalStrength);
}
