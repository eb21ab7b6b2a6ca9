package dk.dravavia.swanmobile.alarm;

/**
 * Where an alarm stands: waiting for an answer, or archived with its outcome.
 */
public enum State {
    PENDING,
    ACCEPTED,
    REJECTED,
    EXPIRED
}
