/*
 * Robolectric tests drive the main activity against a stub API-bridge server that startApp creates
 * for each test. The first test checks that the Groups tab asks for activation until the Status
 * page activates. After activation it lists the server's groups with the own phone's membership,
 * and each row's checkbox changes that membership on the server. The second test opens a group's
 * detail screen and checks the member rows, the dial and SMS intents, and the text for an empty
 * group. Tab changes and clicks post work to the main looper, so the helpers idle it or poll with
 * TestSupport.await before reading views.
 */
package dk.dravavia.swanmobile.group;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.application.SwanMobileActivity;
import dk.dravavia.swanmobile.application.SwanMobilePresenter;
import dk.dravavia.swanmobile.groupdetail.GroupDetailActivity;
import dk.dravavia.swanmobile.status.StatusPresenter;
import dk.dravavia.swanmobile.stub.ApiBridgeServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The Groups page and the group detail screen, against the server's groups. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

    private final Context context = TestSupport.context();
    /**
     * Assigned only by startApp, and stopServer calls stop on it after every test, so each test
     * has to call startApp.
     */
    private ApiBridgeServer server;
    private ActivityController<SwanMobileActivity> controller;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void groupsNeedActivationThenShowServerGroupsAndCheckboxesChangeMembership() throws Exception {
        SwanMobileActivity activity = startApp();
        // Waits for registration with the server. Until that flag is set, the Status page does not
        // show the activation prompt.
        TestSupport.await(SwanMobilePresenter::getHasApiBridgeRegistered);
        assertFalse(TestSupport.shows(activity, R.string.activation_required));
        // Tab 1 is the Groups page, which shows the activation prompt while the app is registered
        // but not yet activated.
        selectTab(1);
        TestSupport.await(() -> TestSupport.shows(activity, R.string.activation_required));

        // The server was seeded with the own phone in "Day shift", so row 0 reads ticked and row 1
        // unticked.
        RecyclerView groups = activateAndOpenGroups();
        assertEquals("Day shift", text(groups, 0, R.id.groupNameTv));
        assertEquals(Boolean.TRUE, subscription(groups, 0));
        assertEquals(Boolean.FALSE, subscription(groups, 1));

        // Unticking row 0 must first remove the own phone on the server. Only then does the row
        // redraw with a red icon, which is when subscription returns FALSE.
        groups.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.groupSubscribtionCb).performClick();
        TestSupport.await(() -> !server.members("Day shift").contains(TestSupport.OWN_PHONE));
        TestSupport.await(() -> Boolean.FALSE.equals(subscription(groups, 0)));
        // Row 1 goes the opposite way: the number is added on the server and the row turns ticked
        // and green.
        groups.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.groupSubscribtionCb).performClick();
        TestSupport.await(() -> server.members("Night shift").contains(TestSupport.OWN_PHONE));
        TestSupport.await(() -> Boolean.TRUE.equals(subscription(groups, 1)));
    }

    @Test
    public void groupDetailListsMembersDialsAndTextsThemAndShowsEmptyGroup() throws Exception {
        startApp();
        RecyclerView groups = activateAndOpenGroups();

        // Row 0 has four members. The own phone is at position 3, and its call and SMS icons are
        // hidden.
        GroupDetailActivity detail = openDetail(groups, 0);
        RecyclerView members = detail.findViewById(R.id.groupMembersRv);
        assertEquals(4, members.getAdapter().getItemCount());
        assertEquals(TestSupport.OWN_PHONE, text(members, 3, R.id.groupMemberPhoneTv));
        assertEquals(View.GONE, members.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.callIv).getVisibility());
        assertEquals(View.GONE, members.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.smsIv).getVisibility());
        View first = members.findViewHolderForAdapterPosition(0).itemView;
        // The call icon on the first member starts a dial intent with a tel: URI of that member's
        // number.
        first.findViewById(R.id.callIv).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4520000001", dial.getDataString());
        first.findViewById(R.id.smsIv).performClick();
        Intent sms = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:+4520000001", sms.getDataString());
        // The SMS menu item builds a single smsto: URI that lists the three other members, each
        // followed by a semicolon. The own phone is left out.
        shadowOf(detail).clickMenuItem(R.id.smsMenu);
        assertEquals("smsto:+4520000001;+4520000002;+4520000003;",
                shadowOf(detail).getNextStartedActivity().getDataString());

        // Row 2 is a group with no members, so its detail screen shows the no-members text.
        GroupDetailActivity empty = openDetail(groups, 2);
        assertEquals(context.getString(R.string.no_members_in_group),
                ((TextView) empty.findViewById(R.id.membersTv)).getText().toString());
    }

    private SwanMobileActivity startApp() throws Exception {
        // Resets shared static state and device settings so one test cannot leak into the next.
        TestSupport.resetStaticFlags();
        TestSupport.device();
        server = TestSupport.serverWithOwnPhoneIn("Day shift");
        // The push token is stored before the activity is built, so it is already present when the
        // app starts registering.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_token_id), "push-token").commit();
        controller = Robolectric.buildActivity(SwanMobileActivity.class).setup();
        return controller.get();
    }

    /** Activates on the Status page; the Groups page fetches the groups as soon as it is shown. */
    private RecyclerView activateAndOpenGroups() {
        SwanMobileActivity activity = controller.get();
        TestSupport.await(SwanMobilePresenter::getHasApiBridgeRegistered);
        selectTab(0);
        activity.findViewById(R.id.statusChangeBtn).performClick();
        TestSupport.await(StatusPresenter::hasActivated);
        selectTab(1);
        // The Groups fragment's root view is the RecyclerView itself, found by the fragment tag
        // "groups".
        RecyclerView groups = (RecyclerView) activity.getSupportFragmentManager().findFragmentByTag("groups").getView();
        // Waits for all three rows and for row 2 to be bound. findViewHolderForAdapterPosition
        // returns null for a row that has no bound holder, and the helpers read rows that way.
        TestSupport.await(() -> groups.getAdapter().getItemCount() == 3
                && groups.findViewHolderForAdapterPosition(2) != null);
        return groups;
    }

    private void selectTab(int position) {
        ((TabLayout) controller.get().findViewById(R.id.mainTabLayout)).getTabAt(position).select();
        // Selecting a tab posts the page change. Idling runs it before the caller reads the page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GroupDetailActivity openDetail(RecyclerView groups, int position) {
        // Under Robolectric the click only records the intent. The test then builds
        // GroupDetailActivity from that intent itself.
        groups.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.groupNameTv).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        GroupDetailActivity detail = Robolectric.buildActivity(GroupDetailActivity.class, intent).setup().get();
        // Lets the detail screen bind its member list before the caller reads rows.
        shadowOf(Looper.getMainLooper()).idle();
        return detail;
    }

    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** TRUE for a ticked row with a green icon, FALSE for an unticked one with a red icon, else null. */
    private Boolean subscription(RecyclerView groups, int position) {
        View row = groups.findViewHolderForAdapterPosition(position).itemView;
        boolean checked = ((CheckBox) row.findViewById(R.id.groupSubscribtionCb)).isChecked();
        // The expected icon colour follows the checkbox state: dark green when ticked, dark red
        // when not.
        int color = ContextCompat.getColor(context, checked ? R.color.dark_green : R.color.dark_red);
        // Compares the filter on the name's left compound drawable with a SRC_ATOP filter in that
        // colour. When the colour and the checkbox disagree, the result is null, so await keeps
        // polling.
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP).equals(((TextView) row
                .findViewById(R.id.groupNameTv)).getCompoundDrawables()[0].getColorFilter()) ? checked : null;
    }
}
