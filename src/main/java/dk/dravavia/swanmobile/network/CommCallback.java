package dk.dravavia.swanmobile.network;

/**
 * Callback for showing server and network errors on the screen.
 */
public interface CommCallback {

    /**
     * Server and network failures are reported through separate methods so each can be shown
     * differently.
     */
    void displayServerError();

    void displayNetworkError();
}
