/*
 * Callbacks the group detail presenter uses to show members or an empty-group message, and to open
 * an SMS to semicolon-separated numbers.
 */
package dk.dravavia.swanmobile.groupdetail;

import dk.dravavia.swanmobile.core.View;
import dk.dravavia.swanmobile.group.GroupMember;

import java.util.List;

public interface GroupDetailView extends View {
    void display(List<GroupMember> groupMembers);

    void displayEmptyGroupMessage();

    void sendSmsToAll(String numbers);
}
