/*
 * Shows the alarm history as a list under four tabs: all, accepted, rejected and expired alarms.
 * On creation it wires up the tab listener and the RecyclerView, attaches itself to the presenter,
 * opens the database and asks for the first load. Tab taps go to the presenter, which answers
 * through the AlarmsView display methods. Those callbacks arrive on the presenter's background
 * thread, so each one is posted to the main looper before it touches the adapter. onDestroyView
 * releases the presenter and detaches the view, so tasks still pending skip display.
 */
package dk.dravavia.swanmobile.alarm.history;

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

import com.google.android.material.tabs.TabLayout;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.alarm.Alarm;
import dk.dravavia.swanmobile.util.adapter.AlarmRecyclerAdapter;

import java.util.List;

public class AlarmsFragment extends Fragment implements AlarmsView, TabLayout.OnTabSelectedListener {
    /**
     * Bound to the main looper so that display callbacks, which arrive on the presenter's
     * background thread, can update the views there.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final AlarmsPresenter alarmsPresenter = new AlarmsPresenter();
    private AlarmRecyclerAdapter alarmRecyclerAdapter;
    private RecyclerView alarmsRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarms, container, false);

        TabLayout tabLayout = view.findViewById(R.id.alarmsTabLayout);
        tabLayout.addOnTabSelectedListener(this);

        alarmsRecyclerView = view.findViewById(R.id.alarmsRv);
        alarmsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        alarmsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        if (getActivity() != null) {
            alarmsRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        }

        // The adapter gets the presenter's comparator, which puts the most recently received
        // alarms first.
        alarmRecyclerAdapter = new AlarmRecyclerAdapter(AlarmsPresenter.ALARM_COMPARATOR);
        alarmsRecyclerView.setAdapter(alarmRecyclerAdapter);

        // Attach must come before the first load so that the load's result has a view to reach.
        // The database must exist before retrieveAlarms, which does nothing when it is null.
        alarmsPresenter.onViewAttached(this);
        alarmsPresenter.setupAlarmDatabase(getActivity().getApplicationContext());

        alarmsPresenter.retrieveAlarms();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Release comes first so the database listener stops posting reloads. Detach then leaves
        // tasks already queued with no view, so they display nothing.
        alarmsPresenter.release();
        alarmsPresenter.onViewDetached();

        super.onDestroyView();
    }

    @Override
    public void displayAlarms(List<Alarm> alarms) {
        uiHandler.post(() -> {
            // The first load adds to the adapter; tab results and update results replace its
            // contents instead.
            alarmRecyclerAdapter.add(alarms);
            alarmsRecyclerView.scrollToPosition(0);
        });
    }

    @Override
    public void displayAllAlarms(List<Alarm> alarms) {
        uiHandler.post(() -> {
            setNewData(alarms);
        });
    }

    @Override
    public void displayAcceptedAlarms(List<Alarm> alarms) {
        uiHandler.post(() -> {
            setNewData(alarms);
        });
    }

    @Override
    public void displayRejectedAlarms(List<Alarm> alarms) {
        uiHandler.post(() -> {
            setNewData(alarms);
        });
    }

    @Override
    public void displayExpiredAlarms(List<Alarm> alarms) {
        uiHandler.post(() -> {
            setNewData(alarms);
        });
    }

    private void setNewData(List<Alarm> alarms) {
        alarmRecyclerAdapter.replaceAll(alarms);
        alarmsRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Tab positions 0 to 3 match the presenter's currentPosition values, so later database
        // updates redraw the same filter. Any other position falls back to all alarms.
        switch (tab.getPosition()) {
            case 0:
                alarmsPresenter.showAllAlarms();
                break;
            case 1:
                alarmsPresenter.filterAcceptedAlarms();
                break;
            case 2:
                alarmsPresenter.filterRejectedAlarms();
                break;
            case 3:
                alarmsPresenter.filterExpiredAlarms();
                break;
            default:
                alarmsPresenter.showAllAlarms();
                break;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
