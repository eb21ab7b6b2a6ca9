package dk.dravavia.swanmobile.status;

/**
 * Describes all potential status availabilities for a user.
 */
public enum Availability {
    AVAILABLE,
    UNAVAILABLE,

    OFFLINE_AVAILABLE,
    OFFLINE_UNAVAILABLE,

    /**
     * Transition states name both the old and the new availability, as in
     * UNAVAILABLE_TO_AVAILABLE.
     */
    UNAVAILABLE_TO_AVAILABLE,
    AVAILABLE_TO_UNAVAILABLE,

    OFFLINE_UNAVAILABLE_TO_AVAILABLE,
    OFFLINE_AVAILABLE_TO_UNAVAILABLE
}
