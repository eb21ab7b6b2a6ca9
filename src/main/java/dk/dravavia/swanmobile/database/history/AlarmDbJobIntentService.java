/*
 * Background job that trims the alarm history database to
 * AlarmHistoryDatabase.ALARM_DOCUMENT_LIMIT documents whenever work is enqueued; the intent's
 * contents are ignored.
 */
package dk.dravavia.swanmobile.database.history;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

public class AlarmDbJobIntentService extends JobIntentService {

    private static final String TAG = AlarmDbJobIntentService.class.getSimpleName();
    /**
     * JobIntentService needs this same id on every enqueue for this service class.
     */
    private static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AlarmDbJobIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        final AlarmHistoryDatabase alarmHistoryDatabase = new AlarmHistoryDatabase(
                getApplicationContext());
        cleanupAlarms(alarmHistoryDatabase);
    }

    private void cleanupAlarms(AlarmHistoryDatabase alarmHistoryDatabase) {
        int alarmCount = alarmHistoryDatabase.getAlarmCount();
        // Example: 63 documents give 13 to purge; 50 or fewer give zero or less and nothing is
        // removed. Passing false keeps attached listeners silent for the whole purge.
        int alarmsToDelete = alarmCount - AlarmHistoryDatabase.ALARM_DOCUMENT_LIMIT;
        if (alarmsToDelete > 0) {
            alarmHistoryDatabase.removeAlarms(alarmsToDelete, false);
        }
    }
}
