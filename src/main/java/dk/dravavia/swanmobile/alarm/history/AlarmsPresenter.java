/*
 * Loads the alarm history from the database on its own HandlerThread and hands full or
 * state-filtered lists to an attached AlarmsView. Every load and filter runs as a task on that one
 * thread, so the cached alarms list is written and read only there, in the order posted. The
 * database listener calls updateList, which reloads and then reposts the filter last chosen, as
 * tracked in currentPosition. Callers attach a view and set up the database before retrieveAlarms,
 * and call release when done.
 */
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

public class AlarmsPresenter implements Presenter<AlarmsView> {
    private static final String TAG = AlarmsPresenter.class.getSimpleName();
    /**
     * Compares the second alarm's received time to the first's, reversing natural order so that an
     * alarm received later sorts before one received earlier.
     */
    public static final Comparator<Alarm> ALARM_COMPARATOR = (alarm, alarm2) -> {
        return alarm2.getReceivedDateTime().compareTo(alarm.getReceivedDateTime());
    };
    private final HandlerThread backgroundThread;
    private final Handler backgroundHandler;
    private AlarmsView view;
    private List<Alarm> alarms;
    private AlarmHistoryDatabase alarmHistoryDatabase;
    /**
     * Written by the filter methods on the caller's thread and read by updateList's task on the
     * background thread, hence volatile.
     */
    private volatile int currentPosition;

    public AlarmsPresenter() {
        backgroundThread = new HandlerThread(TAG);
        backgroundThread.start();

        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    @Override
    public void onViewAttached(AlarmsView view) {
        this.view = view;
    }

    @Override
    public void onViewDetached() {
        this.view = null;
    }

    public void setupAlarmDatabase(Context context) {
        alarmHistoryDatabase = new AlarmHistoryDatabase(context);
        alarmHistoryDatabase.attachListener(this::updateList);
        alarmHistoryDatabase.createDefaultExecutor();
    }

    public void release() {
        if (alarmHistoryDatabase != null) {
            alarmHistoryDatabase.detachListener();
        }
        // Tasks already posted still run; the thread then ends.
        backgroundThread.quitSafely();
    }

    public void retrieveAlarms() {
        if (alarmHistoryDatabase == null) return;

        // Post to background thread
        backgroundHandler.post(() -> {
            alarms = alarmHistoryDatabase.getAllAlarms();

            // Copied to a local so that the null check and the call see the same view even if
            // onViewDetached runs in between.
            AlarmsView view = this.view;
            if (view != null) {
                view.displayAlarms(alarms);
            }
        });
    }

    public void showAllAlarms() {
        currentPosition = 0;

        // Post to background thread
        backgroundHandler.post(() -> {
            AlarmsView view = this.view;
            if (view != null) {
                view.displayAllAlarms(alarms);
            }
        });
    }

    public void filterAcceptedAlarms() {
        currentPosition = 1;

        // Post to background thread
        backgroundHandler.post(() -> {
            AlarmsView view = this.view;
            if (view != null) {
                // Filtering runs on the background thread and reads the list cached by the last
                // load.
                view.displayAcceptedAlarms(filterAlarmsBy(State.ACCEPTED));
            }
        });
    }

    public void filterRejectedAlarms() {
        currentPosition = 2;

        // Post to background thread
        backgroundHandler.post(() -> {
            AlarmsView view = this.view;
            if (view != null) {
                view.displayRejectedAlarms(filterAlarmsBy(State.REJECTED));
            }
        });
    }

    public void filterExpiredAlarms() {
        currentPosition = 3;

        // Post to background thread
        backgroundHandler.post(() -> {
            AlarmsView view = this.view;
            if (view != null) {
                view.displayExpiredAlarms(filterAlarmsBy(State.EXPIRED));
            }
        });
    }

    /**
     * Builds a new list of the cached alarms whose state equals the given one, keeping their
     * cached order. With no match it returns an empty list.
     */
    public List<Alarm> filterAlarmsBy(State state) {
        List<Alarm> filteredList = new ArrayList<>();
        for (Alarm alarm : this.alarms) {
            if (alarm.getState() == state) {
                filteredList.add(alarm);
            }
        }

        return filteredList;
    }

    public void updateList() {
        if (alarmHistoryDatabase == null) return;

        // Post to background thread
        backgroundHandler.post(() -> {
            // The reload runs first. The filter method then posts its own display task, which this
            // same thread runs after the current one, so the display sees the fresh list.
            alarms = alarmHistoryDatabase.getAllAlarms();

            switch (currentPosition) {
                case 0:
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
                default:
                    showAllAlarms();
                    break;
            }
        });
    }
}
