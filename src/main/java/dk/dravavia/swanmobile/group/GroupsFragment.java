/*
 * Shows the groups in a scrolling list and passes the user's subscription toggles to
 * GroupsPresenter. The presenter's network results arrive on a background thread, so every UI
 * change is posted to the main looper through uiHandler. The presenter is attached in
 * onViewCreated and detached in onDestroyView. A load runs whenever the page becomes visible.
 * setBaseUrl builds the service that requests use, and setPhoneNumber supplies the number without
 * which the presenter sends nothing.
 */
package dk.dravavia.swanmobile.group;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.util.adapter.GroupRecyclerAdapter;
import dk.dravavia.swanmobile.util.listener.GroupStateChangeListener;

import java.util.List;

public class GroupsFragment extends Fragment implements GroupsView, GroupStateChangeListener {

    /**
     * The presenter is created with the fragment, not with its view, so it keeps its phone number
     * and groups when the view is rebuilt.
     */
    private final GroupsPresenter groupsPresenter = new GroupsPresenter();
    /**
     * Presenter callbacks run on a single-thread executor, so this main-looper handler is the only
     * path for touching views.
     */
    private final Handler         uiHandler       = new Handler(Looper.getMainLooper());

    private GroupRecyclerAdapter groupRecyclerAdapter;
    private View                 rootView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_groups, container, false);

        // the layout's root is the recycler view itself
        final RecyclerView groupsRecyclerView = (RecyclerView) rootView;
        groupsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // DividerItemDecoration needs a Context; it is left out when the fragment is not attached
        // to an activity.
        if (getActivity() != null) {
            groupsRecyclerView
                    .addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        }

        groupsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        groupRecyclerAdapter = new GroupRecyclerAdapter();
        // The adapter reports row toggles back to this fragment through subscriptionChanged.
        groupRecyclerAdapter.setGroupStateChangeListener(this);
        groupsRecyclerView.setAdapter(groupRecyclerAdapter);

        return rootView;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated runs before onStart, so the view and logger are set before the first
        // loadGroups call uses them.
        groupsPresenter.onViewAttached(this);
        groupsPresenter.setLogger(new Logger(getActivity().getApplicationContext()));
    }

    @Override
    public void onStart() {
        super.onStart();
        // The page is kept alive while hidden, so it loads when started or shown, not while hidden.
        if (!isHidden()) {
            loadGroups();
        }
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            loadGroups();
        }
    }

    private void loadGroups() {
        // checkActivation only shows a message. When activation is missing, retrieveGroups makes
        // its own check and sends no request, so the user sees the notice and the list stays as it
        // is.
        groupsPresenter.checkActivation();
        groupsPresenter.retrieveGroups();
    }

    @Override
    public void onDestroyView() {
        // Detaching first means callbacks that arrive later find a null view and skip their UI
        // work.
        groupsPresenter.onViewDetached();
        super.onDestroyView();
    }

    /*
     * Groups View
     */

    @Override
    public void display(final List<Group> groups) {
        // The whole list is replaced, not merged, each time a retrieval succeeds.
        uiHandler.post(() -> groupRecyclerAdapter.replaceAll(groups));
    }

    @Override
    public void displayNetworkError() {
        // rootView is null until onCreateView runs; in that case no snackbar is shown.
        if (rootView != null) {
            uiHandler.post(() -> Snackbar.make(rootView, R.string.network_error, Snackbar.LENGTH_LONG).show());
        }
    }

    @Override
    public void displayServerError() {
        if (rootView != null) {
            uiHandler.post(() -> Snackbar.make(rootView, R.string.server_error, Snackbar.LENGTH_LONG).show());
        }
    }

    @Override
    public void displayActivationMessage() {
        if (rootView != null) {
            uiHandler.post(() -> Snackbar.make(rootView, R.string.activation_required, Snackbar.LENGTH_LONG).show());
        }
    }

    @Override
    public void displaySubscribed(final Group group) {
        // The presenter has already set the group's flag, so refreshing that one row is enough.
        uiHandler.post(() -> groupRecyclerAdapter.update(group));
    }

    @Override
    public void displayUnsubscribed(final Group group) {
        // The same row refresh serves both directions, because the flag on the group already holds
        // the new state.
        uiHandler.post(() -> groupRecyclerAdapter.update(group));
    }

    public void setPhoneNumber(final String phoneNumber) {
        groupsPresenter.setPhoneNumber(phoneNumber);
    }

    public void setBaseUrl(final String baseUrl) {
        groupsPresenter.buildGroupService(baseUrl);
    }

    /*
     * Group Change Listener
     */

    @Override
    public void subscriptionChanged(final Group group) {
        // The flag is read as the requested state: true asks to subscribe and false asks to
        // unsubscribe.
        if (group.hasSubscribed()) {
            groupsPresenter.subscribe(group);
        } else {
            groupsPresenter.unsubscribe(group);
        }
    }
}
