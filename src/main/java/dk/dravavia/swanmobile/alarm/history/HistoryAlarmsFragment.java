/*
 * Shows the archived alarm list under tabs that choose all, accepted, rejected or expired alarms.
 * The fragment attaches itself to its HistoryAlarmsPresenter, asks it to load, and passes tab
 * clicks to its filter methods. The presenter works on its own background thread and calls the
 * display methods from there, so each one posts its list update to the main thread.
 */
package dk.dravavia.swanmobile.alarm.history;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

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

/**
 * This fragment displays all archived alarm call, accepted alarms,
 * rejected alarms and expired alarms.
 */
public class HistoryAlarmsFragment extends Fragment implements HistoryAlarmsView,
        TabLayout.OnTabSelectedListener {

    private RecyclerView alarmsRecyclerView;
    private AlarmRecyclerAdapter alarmRecyclerAdapter;
    private Button clearAlarmHistoryBtn;
    /**
     * Presenter callbacks come from its background thread, so this handler moves each RecyclerView
     * change onto the main thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final HistoryAlarmsPresenter alarmsPresenter = new HistoryAlarmsPresenter();

    public HistoryAlarmsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alarms, container, false);
        TabLayout alarmTabs = view.findViewById(R.id.alarmsTabLayout);
        alarmTabs.addOnTabSelectedListener(this);

        alarmsRecyclerView = view.findViewById(R.id.alarmsRv);
        alarmsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        alarmsRecyclerView.setItemAnimator(new DefaultItemAnimator());

        if (getActivity() != null) {
            alarmsRecyclerView.addItemDecoration(new DividerItemDecoration(
                    getActivity(), LinearLayoutManager.VERTICAL));
        }

        // Orders alarms by received time, newest first, so an alarm received at 10:05 sorts before
        // one received at 09:30.
        alarmRecyclerAdapter = new AlarmRecyclerAdapter(HistoryAlarmsPresenter.ALARM_COMPARATOR);
        alarmsRecyclerView.setAdapter(alarmRecyclerAdapter);

        // The view is attached before loading so the load task finds it. The database is set up
        // first because retrieveAlarms does nothing while no database exists.
        alarmsPresenter.onViewAttached(this);
        alarmsPresenter.setupAlarmDatabase(getActivity().getApplicationContext());
        alarmsPresenter.retrieveAlarms();

        clearAlarmHistoryBtn = view.findViewById(R.id.clearAlarmHistoryBtn);
        // The click only clears the stored history. Any reload of the list comes from the database
        // listener the presenter attached.
        clearAlarmHistoryBtn.setOnClickListener(clickedView -> alarmsPresenter.clearAlarmHistory());

        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaches the database listener and quits the background thread. Queued tasks that run
        // after the detach below skip their callback.
        alarmsPresenter.release();
        alarmsPresenter.onViewDetached();
        super.onDestroyView();
    }

    @Override
    public void displayAlarms(List<Alarm> alarms) {
        // This is the path for the initial load. Tab changes and database updates arrive through
        // the four methods below.
        uiHandler.post(() -> {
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
    public void displayAcceptedAlarms(List<Alarm> acceptedAlarms) {
        uiHandler.post(() -> {
            setNewData(acceptedAlarms);
        });
    }

    @Override
    public void displayRejectedAlarms(List<Alarm> rejectedAlarms) {
        uiHandler.post(() -> {
            setNewData(rejectedAlarms);
        });
    }

    @Override
    public void displayExpiredAlarms(List<Alarm> expiredAlarms) {
        uiHandler.post(() -> {
            setNewData(expiredAlarms);
        });
    }

    private void setNewData(List<Alarm> alarms) {
        alarmRecyclerAdapter.replaceAll(alarms);
        alarmsRecyclerView.scrollToPosition(0);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getPosition();
        // Position 0, or any other value, shows all alarms, while 1, 2 and 3 filter accepted,
        // rejected and expired alarms. The presenter stores this choice and repeats it after each
        // database update, so the layout's tab order and the switch in updateList must match this
        // one.
        switch (position) {
            case 0:
            default:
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
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
