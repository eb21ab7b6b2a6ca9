/*
 * Callback contract that the groups presenter drives; it adds list, activation and subscription
 * updates to the inherited error callbacks.
 */
package dk.dravavia.swanmobile.group;

import dk.dravavia.swanmobile.core.View;
import dk.dravavia.swanmobile.network.CommCallback;

import java.util.List;

public interface GroupsView extends View, CommCallback {

    void display(final List<Group> groups);

    void displayActivationMessage();

    void displaySubscribed(final Group group);

    void displayUnsubscribed(final Group group);
}
