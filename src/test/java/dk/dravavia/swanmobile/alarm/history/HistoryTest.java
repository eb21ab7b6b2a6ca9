/*
 * Drives the alarm history screen end to end under Robolectric, from stored alarms to the list,
 * the details screen and clearing. Alarms are saved through AlarmHistoryDatabase, and then the
 * history page of SwanMobileActivity is opened. The test checks newest-first order, per-tab
 * filtering and live arrival of new alarms, then the details screen, then clearing, and finally
 * that the presenter thread ends when the activity is destroyed. Saves, loads and redraws are
 * asynchronous, so every list check goes through awaitRows, which polls the RecyclerView held in
 * the field rows.
 */
package dk.dravavia.swanmobile.alarm.history;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import dk.dravavia.swanmobile.R;
import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.alarm.Alarm;
import dk.dravavia.swanmobile.alarm.State;
import dk.dravavia.swanmobile.alarm.info.AlarmInfoActivity;
import dk.dravavia.swanmobile.application.SwanMobileActivity;
import dk.dravavia.swanmobile.database.history.AlarmHistoryDatabase;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * Assigned once the history page is selected; awaitRows reads it, so it must be set before the
     * first awaitRows call.
     */
    private RecyclerView rows;

    @Test
    public void listsNewestFirstFiltersByTabOpensDetailsAndClears() throws Exception {
        TestSupport.device();
        AlarmHistoryDatabase history = new AlarmHistoryDatabase(TestSupport.context());
        // Set up before the first saveAsync call, in the same order HistoryTrimTest uses.
        history.createDefaultExecutor();
        // Removes as many alarms as are currently counted, so the test starts from an empty
        // history.
        history.removeAlarms(history.getAlarmCount(), false);
        // Document ids (alarm numbers) in another order than the received times.
        history.saveAsync(alarm(101, "Room 1", "2024-03-01 08:00:00", State.ACCEPTED));
        history.saveAsync(alarm(102, "Room 2", "2024-03-01 10:00:00", State.REJECTED));
        history.saveAsync(alarm(103, "Room 3", "2024-03-01 09:00:00", State.EXPIRED));
        // The saves are asynchronous, so the test waits for all three before building the
        // activity. This way the first load sees the whole set.
        TestSupport.await(() -> history.getAlarmCount() == 3);

        // Counted before the activity starts, so the last check compares against the threads that
        // already existed, not against zero.
        long threads = presenterThreads();
        ActivityController<SwanMobileActivity> main = Robolectric.buildActivity(SwanMobileActivity.class).setup();
        SwanMobileActivity activity = main.get();
        ((TabLayout) activity.findViewById(R.id.mainTabLayout)).getTabAt(2).select();
        // Main tab 2 holds the history page, matching the page order asserted in
        // SwanMobileActivityTest.
        rows = activity.findViewById(R.id.alarmsRv);
        TabLayout tabs = activity.findViewById(R.id.alarmsTabLayout);
        // Order follows the received time, not the alarm number: 102 at 10:00, then 103 at 09:00,
        // then 101 at 08:00.
        awaitRows("Room 2", "Room 3", "Room 1");
        // Tabs 1, 2 and 3 each show one state: accepted (Room 1), rejected (Room 2) and expired
        // (Room 3).
        tabs.getTabAt(1).select();
        awaitRows("Room 1");
        tabs.getTabAt(2).select();
        awaitRows("Room 2");
        tabs.getTabAt(3).select();
        awaitRows("Room 3");
        tabs.getTabAt(2).select();
        awaitRows("Room 2");

        // A stored alarm reaches the open tab only if it belongs there.
        history.saveAsync(alarm(104, "Room 4", "2024-03-01 11:00:00", State.ACCEPTED));
        history.saveAsync(alarm(105, "Room 5", "2024-03-01 12:00:00", State.REJECTED));
        // On the rejected tab only alarm 105 appears, and it goes above 102 because 12:00 is later
        // than 10:00; the accepted alarm 104 stays off this tab.
        awaitRows("Room 5", "Room 2");

        // Position 1 is Room 2, so the details must carry alarm 102's fields as built by alarm().
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlarmInfoActivity.class.getName(), details.getComponent().getClassName());
        AlarmInfoActivity info = Robolectric.buildActivity(AlarmInfoActivity.class, details).setup().get();
        // Runs the info activity's queued main-thread work so its views are filled before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The title follows the alarm's state, rejected here.
        assertEquals(activity.getString(R.string.rejected_alarm), info.getSupportActionBar().getTitle().toString());
        assertEquals(activity.getString(R.string.alarm_dementia), text(info, R.id.typeTv));
        assertEquals("Room 2", text(info, R.id.nameTv));
        assertEquals("Street 102", text(info, R.id.addressTv));
        assertEquals("+45102", text(info, R.id.phoneTv));
        assertEquals("2024-03-01 10:00:00", text(info, R.id.dateTv));
        assertEquals("Info 102", text(info, R.id.informationTv));

        activity.findViewById(R.id.clearAlarmHistoryBtn).performClick();
        TestSupport.await(() -> history.getAlarmCount() == 0);
        // Both the open rejected tab and tab 0 must end up empty after clearing.
        awaitRows();
        tabs.getTabAt(0).select();
        awaitRows();

        // Closing the screen ends the presenter's background thread.
        main.pause().stop().destroy();
        // Destroying the activity must let the thread counted by presenterThreads finish, bringing
        // the count back to its earlier value.
        TestSupport.await(() -> presenterThreads() == threads);
    }

    private static long presenterThreads() {
        // Counts live threads whose name is exactly HistoryAlarmsPresenter.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("HistoryAlarmsPresenter")).count();
    }

    /**
     * Builds an alarm through the same map-based fromApi path the server data takes. The number is
     * reused in each derived field so details can be matched; for example, 102 gives "Street 102",
     * "+45102" and "Info 102".
     */
    private static Alarm alarm(int number, String name, String date, State state) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("alarmNumber", String.valueOf(number));
        data.put("alarmType", "42");
        data.put("customerID", "c" + number);
        data.put("timeout", "60");
        data.put("flags", "0");
        data.put("name", name);
        data.put("date", date);
        data.put("uniqueID", "u" + number);
        data.put("address", "Street " + number);
        data.put("telephone", "+45" + number);
        data.put("info", "Info " + number);
        return new Alarm.Builder().fromApi(data).setState(state).build();
    }

    /** Waits until the list shows exactly these names, top to bottom. */
    private void awaitRows(String... names) {
        // Fails while the item count differs, or while a row is not yet laid out and has no view
        // holder. With no names it passes once the adapter is empty.
        TestSupport.await(() -> {
            if (rows.getAdapter().getItemCount() != names.length) return false;
            for (int i = 0; i < names.length; i++) {
                RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i);
                if (row == null || !names[i].equals(
                        ((TextView) row.itemView.findViewById(R.id.nameTv)).getText().toString())) {
                    return false;
                }
            }
            return true;
        });
    }

    private static String text(AlarmInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
