package dk.dravavia.swanmobile.util.listener;

import dk.dravavia.swanmobile.group.Group;

/**
 * Told when the user toggles the subscription of a group.
 */
public interface GroupStateChangeListener {
    void subscriptionChanged(Group group);
}
