package dk.dravavia.swanmobile.alarm.history;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import dk.dravavia.swanmobile.alarm.Alarm;
import dk.dravavia.swanmobile.alarm.State;
import dk.dravavia.swanmobile.core.Presenter;
import dk.dravavia.swanmobile.database.history.AlarmHistoryDatabase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The history alarms presenters retrieves all alarms through the
 * passed in context to the method {@link #setupAlarmDatabase(Context)}.
 * <p>
 * This presenters is then responsible for displaying a list of all alarms
 * and is responsible for filtering the list according to their state:
 * accepted alarms, rejected alarms or expired alarms.
 */
public class HistoryAlarmsPresenter implements Presenter<HistoryAlarmsView> {

    private static final String TAG = "HistoryAlarmsPresenter";

    private HistoryAlarmsView view;
    private AlarmHistoryDatabase alarmHistoryDatabase;
    private List<Alarm> alarms;
    private final HandlerThread handlerThread;
    private final Handler backgroundHandler;

    /**
     * One background thread runs all database reads and filtering in posting order, so the alarms
     * field is only written and read on that thread.
     */
    public HistoryAlarmsPresenter() {
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        backgroundHandler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onViewAttached(HistoryAlarmsView view) {
        this.view = view;
    }

    @Override
    public void onViewDetached() {
        view = null;
    }

    /**
     * Creates the history database.
     *
     * @param context The context is used to fetch the history database.
     */
    public void setupAlarmDatabase(Context context) {
        alarmHistoryDatabase = new AlarmHistoryDatabase(context);
        // Every database change calls updateList, which refetches and reapplies the filter of the
        // selected tab.
        alarmHistoryDatabase.attachListener(this::updateList);
        alarmHistoryDatabase.createDefaultExecutor();
    }

    /**
     * Clears the history of all alarms.
     */
    public void clearAlarmHistory() {
        // Removes as many alarms as the database counts right now, that is, all alarms stored at
        // this moment.
        alarmHistoryDatabase.removeAlarms(alarmHistoryDatabase.getAlarmCount(), true);
    }

    /**
     * Release any resource the presenter holds.
     */
    public void release() {
        // Guards against release running before setupAlarmDatabase.
        if (alarmHistoryDatabase != null) {
            alarmHistoryDatabase.detachListener();
        }
        // Tasks already posted still run; the thread then ends.
        handlerThread.quitSafely();
    }

    /**
     * Retrieves all alarms from the database and assigns it to the class field.
     */
    public void retrieveAlarms() {
        // Without a database nothing is fetched, so setupAlarmDatabase must run first.
        if (alarmHistoryDatabase == null) {
            return;
        }

        backgroundHandler.post(() -> {
            alarms = alarmHistoryDatabase.getAllAlarms();
            // Copy the view to a local so that a detach on the main thread between the check and
            // the call cannot cause a null dereference.
            final HistoryAlarmsView currentView = view;
            if (currentView != null) {
                currentView.displayAlarms(alarms);
            }
        });
    }

    /**
     * Displays all alarms.
     */
    public void showAllAlarms() {
        // Set on the calling thread before posting, so a later updateList reapplies this tab.
        currentPosition = 0;
        backgroundHandler.post(() -> {
            final HistoryAlarmsView currentView = view;
            if (currentView != null) {
                currentView.displayAllAlarms(alarms);
            }
        });
    }

    /**
     * Filters all alarms and displays only the accepted alarms.
     */
    public void filterAcceptedAlarms() {
        currentPosition = 1;
        backgroundHandler.post(() -> {
            final HistoryAlarmsView currentView = view;
            if (currentView != null) {
                currentView.displayAcceptedAlarms(filterAlarmsBy(State.ACCEPTED));
            }
        });
    }

    /**
     * Filters all alarms and displays only the rejected alarms.
     */
    public void filterRejectedAlarms() {
        currentPosition = 2;
        backgroundHandler.post(() -> {
            final HistoryAlarmsView currentView = view;
            if (currentView != null) {
                currentView.displayRejectedAlarms(filterAlarmsBy(State.REJECTED));
            }
        });
    }

    /**
     * Filters all alarms and displays only the expired alarms.
     */
    public void filterExpiredAlarms() {
        currentPosition = 3;
        backgroundHandler.post(() -> {
            final HistoryAlarmsView currentView = view;
            if (currentView != null) {
                currentView.displayExpiredAlarms(filterAlarmsBy(State.EXPIRED));
            }
        });
    }

    /**
     * Filters all alarms according to {@param state}.
     *
     * @param state The state of the alarm call determine whether it should be included.
     * @return A list of all alarm calls with the same {@param state} as passed in.
     */
    public List<Alarm> filterAlarmsBy(final State state) {
        // Builds a new list and leaves the alarms field untouched. The database order is kept.
        final List<Alarm> tempList = new ArrayList<>();

        // Requires alarms to be loaded. Tasks run in posting order, so a filter posted after
        // retrieveAlarms sees the fetched list.
        for (final Alarm alarm : alarms) {
            if (alarm.getState() == state) {
                tempList.add(alarm);
            }
        }

        return tempList;
    }

    /**
     * Last requested tab: 0 all, 1 accepted, 2 rejected, 3 expired. It is written by the caller's
     * thread and read on the background thread.
     */
    private volatile int currentPosition;

    /**
     * Updates the entire list with new alarms retrieved from the database,
     * then filtering the list, so the view is up-to-date.
     */
    public void updateList() {
        if (alarmHistoryDatabase == null) {
            return;
        }

        // The show or filter call below posts another task, so the view is updated after this task
        // finishes, with the new list.
        backgroundHandler.post(() -> {
            alarms = alarmHistoryDatabase.getAllAlarms();
            // Filter the updated list corresponding to the selected tab.
            switch (currentPosition) {
                case 0:
                default:
                    showAllAlarms();
                    break;
                case 1:
                    filterAcceptedAlarms();
                    break;
                case 2:
                    filterRejectedAlarms();
                    break;
                case 3:
                    filterExpiredAlarms();
                    break;
            }
        });
    }

    // Orders alarms by received time, newest first.
    public static final Comparator<Alarm> ALARM_COMPARATOR =
            (a, b) -> b.getReceivedDateTime().compareTo(a.getReceivedDateTime());
}
