/*
 * Holds one group and an optional view, then decides whether to show members or an empty-group
 * message and turns the members into an SMS recipient string. setGroup and onViewAttached must
 * come before the display or send calls, which do nothing without a group and skip the view while
 * it is detached.
 */
package dk.dravavia.swanmobile.groupdetail;

import dk.dravavia.swanmobile.core.Presenter;
import dk.dravavia.swanmobile.group.Group;
import dk.dravavia.swanmobile.group.GroupMember;

import java.util.List;

public class GroupDetailPresenter implements Presenter<GroupDetailView> {

    private GroupDetailView view;
    private Group group;

    @Override
    public void onViewAttached(GroupDetailView view) {
        this.view = view;
    }

    @Override
    public void onViewDetached() {
        view = null;
    }

    public void displayGroupMembers() {
        if (group == null) {
            return;
        }

        List<GroupMember> groupMembers = group.getGroupMembers();
        // A null list and a zero-size list both count as empty.
        if (groupMembers == null || groupMembers.size() <= 0) {
            if (view != null) {
                view.displayEmptyGroupMessage();
            }
        } else {
            if (view != null) {
                view.display(group.getGroupMembers());
            }
        }
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public void sendSmsToAll(String ownPhoneNumber) {
        if (group == null || group.getGroupMembers() == null) {
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        for (GroupMember groupMember : group.getGroupMembers()) {
            // The own number is compared exactly, so formatting differences keep the user in the
            // list. With an empty own number, only members whose phone is empty are skipped.
            // Example: phones 111, 222, 333 with own number 222 give "111;333;", including the
            // trailing separator.
            if (!ownPhoneNumber.equals(groupMember.getPhone())) {
                stringBuilder.append(String.format("%s;", groupMember.getPhone()));
            }
        }

        if (view != null) {
            view.sendSmsToAll(stringBuilder.toString());
        }
    }
}
