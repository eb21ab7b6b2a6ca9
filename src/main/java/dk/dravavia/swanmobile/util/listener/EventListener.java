package dk.dravavia.swanmobile.util.listener;

/**
 * Told that something it watches has changed, without any detail.
 */
public interface EventListener {
    void emitted();
}
