package dk.dravavia.swanmobile.util.listener;

/**
 * Told when the device gains or loses its network connection.
 */
public interface NetworkStateListener {
    void onConnectionChange(boolean isConnected);
}
