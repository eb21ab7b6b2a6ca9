/*
 * Checks that starting the app trims an oversized alarm history. The test saves 57 alarms, then
 * builds SwanMobileActivity and expects a pending job for AlarmDbJobIntentService. It then runs
 * that service's work directly and expects the history cut to ALARM_DOCUMENT_LIMIT. Stored alarms
 * are cleared before and after so other tests see an empty history.
 */
package dk.dravavia.swanmobile.database.history;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import dk.dravavia.swanmobile.TestSupport;
import dk.dravavia.swanmobile.alarm.Alarm;
import dk.dravavia.swanmobile.alarm.State;
import dk.dravavia.swanmobile.alarm.Type;
import dk.dravavia.swanmobile.application.SwanMobileActivity;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The app trims the alarm history to 50 documents. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTrimTest {

    private final Application app = (Application) TestSupport.context();

    @Test
    public void appStartTrimsAHistoryOfMoreThanFiftyAlarmsToFifty() throws Exception {
        TestSupport.device();
        TestSupport.clearAlarms();
        AlarmHistoryDatabase history = new AlarmHistoryDatabase(app);
        history.createDefaultExecutor();
        // 1301 through 1357 inclusive gives 57 alarms, more than the limit.
        for (int number = 1301; number <= 1357; number++) {
            history.saveAsync(new Alarm.Builder()
                    .fromApi(TestSupport.alarmData(number, Type.PATIENT.getValue(), 60))
                    .setState(State.ACCEPTED).build());
        }
        // The saves are asynchronous, so the test waits for all 57 before starting the app.
        TestSupport.await(() -> history.getAlarmCount() == 57);

        // JobIntentService keeps, in a static map, the JobScheduler of the first test that enqueued.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        ActivityController<SwanMobileActivity> main = Robolectric.buildActivity(SwanMobileActivity.class).setup();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The activity's start must leave a pending job whose service is AlarmDbJobIntentService.
        assertTrue(scheduler.getAllPendingJobs().stream().map(JobInfo::getService)
                .anyMatch(service -> service.getClassName().equals(AlarmDbJobIntentService.class.getName())));

        // The work is run directly on the test thread with an empty intent, instead of waiting for
        // the scheduler.
        Robolectric.buildService(AlarmDbJobIntentService.class).create().get().onHandleWork(new Intent());
        // After the work runs, 57 alarms are cut down to the limit.
        assertEquals(AlarmHistoryDatabase.ALARM_DOCUMENT_LIMIT, history.getAlarmCount());
        main.pause().stop().destroy();
        TestSupport.clearAlarms();
    }
}
