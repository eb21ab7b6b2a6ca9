package dk.dravavia.swanmobile.status;

/**
 * Describes all potential states for group availability state machine.
 */
public enum GroupSignOut {
    /**
     * The group state machine has only these two states: unchanged or signed out.
     */
    GROUP_UNCHANGED,
    GROUP_SIGN_OUT
}
