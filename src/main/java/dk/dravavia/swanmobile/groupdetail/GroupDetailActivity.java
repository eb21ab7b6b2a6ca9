/*
 * Shows the members of one group passed in the launching Intent and lets the user text all of them
 * at once. onCreate reads the user's own number from default shared preferences, hands the group
 * to a GroupDetailPresenter, sets up the member list and attaches itself as the view. onStart then
 * asks the presenter to render. The presenter calls back through GroupDetailView, and list or
 * message updates are posted to the main thread. The SMS menu item goes through the presenter,
 * which builds the recipient list and calls sendSmsToAll here to open a messaging app.
 */
package dk.dravavia.swanmobile.groupdetail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.group.Group;
import dk.dravavia.swanmobile.group.GroupMember;
import dk.dravavia.swanmobile.util.adapter.GroupMemberRecyclerAdapter;

import java.util.List;

public class GroupDetailActivity extends AppCompatActivity implements GroupDetailView {
    private static final String SMS_PREFIX = "smsto:";
    /**
     * Bound to the main looper so display callbacks can touch views whatever thread the presenter
     * is called from.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private GroupMemberRecyclerAdapter groupMemberRecyclerAdapter;
    private final GroupDetailPresenter groupDetailPresenter = new GroupDetailPresenter();
    /**
     * Own number from preferences, or an empty string when unset. It is passed to the adapter and
     * used by the presenter to leave the user out of SMS recipients.
     */
    private String ownPhoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(dk.dravavia.swanmobile.R.layout.activity_group_detail);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ownPhoneNumber = preferences.getString(getString(dk.dravavia.swanmobile.R.string.pref_own_phone), "");
        // The group arrives as a Parcelable extra under the key "group". If it is absent the
        // presenter gets null, and its display and send calls then do nothing.
        Group group = getIntent().getParcelableExtra("group");
        groupDetailPresenter.setGroup(group);

        Toolbar toolbar = findViewById(dk.dravavia.swanmobile.R.id.toolbar);
        toolbar.setTitle(dk.dravavia.swanmobile.R.string.swanmobile);
        toolbar.setNavigationIcon(dk.dravavia.swanmobile.R.drawable.ic_arrow);
        setSupportActionBar(toolbar);
        // getSupportActionBar can return null, so the up arrow is enabled only when the toolbar
        // was installed as the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        RecyclerView groupMembersRv = findViewById(dk.dravavia.swanmobile.R.id.groupMembersRv);
        groupMembersRv.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        groupMembersRv.addItemDecoration(dividerItemDecoration);
        groupMembersRv.setItemAnimator(new DefaultItemAnimator());
        groupMemberRecyclerAdapter = new GroupMemberRecyclerAdapter();
        groupMemberRecyclerAdapter.setOwnPhoneNumber(ownPhoneNumber);
        groupMembersRv.setAdapter(groupMemberRecyclerAdapter);
        // Attached before onStart runs, so the displayGroupMembers call there finds a view;
        // without it the presenter's null checks would silently drop the member list.
        groupDetailPresenter.onViewAttached(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(dk.dravavia.swanmobile.R.menu.sms, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case dk.dravavia.swanmobile.R.id.smsMenu:
                groupDetailPresenter.sendSmsToAll(ownPhoneNumber);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to the screen re-renders the members from the same
        // group object.
        groupDetailPresenter.displayGroupMembers();
    }

    @Override
    protected void onDestroy() {
        // Detached before super so presenter callbacks arriving after destruction are dropped by
        // its null checks instead of reaching a destroyed activity.
        groupDetailPresenter.onViewDetached();
        super.onDestroy();
    }

    @Override
    public void display(List<GroupMember> groupMembers) {
        // Posted rather than applied directly so the adapter is only changed on the main thread.
        uiHandler.post(() -> groupMemberRecyclerAdapter.replaceAll(groupMembers));
    }

    @Override
    public void displayEmptyGroupMessage() {
        uiHandler.post(() -> {
            TextView membersTv = findViewById(dk.dravavia.swanmobile.R.id.membersTv);
            membersTv.setText(dk.dravavia.swanmobile.R.string.no_members_in_group);
        });
    }

    @Override
    public void sendSmsToAll(String numbers) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // Numbers come as a semicolon-separated string such as "111;333;", giving the URI
        // "smsto:111;333;" so a messaging app can address every recipient.
        intent.setData(Uri.parse(SMS_PREFIX + numbers));
        startActivity(intent);
    }
}
