/*
 * Trims the alarm history store on a background worker thread by opening the history database for
 * each handled intent and removing the alarms above its document limit.
 */
package dk.dravavia.swanmobile.database.history;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

public class AlarmDbIntentService extends IntentService {

    private static final String TAG = AlarmDbIntentService.class.getSimpleName();

    public AlarmDbIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent: starting alarm intent service");
        AlarmHistoryDatabase database = new AlarmHistoryDatabase(getApplicationContext());
        cleanupAlarms(database);
    }

    private void cleanupAlarms(AlarmHistoryDatabase alarmHistoryDatabase) {
        // This is the surplus over the limit. For example, 120 stored alarms against a limit of
        // 100 gives 20, while any count at or below the limit gives zero or less and nothing is
        // removed.
        int count = alarmHistoryDatabase.getAlarmCount() - AlarmHistoryDatabase.ALARM_DOCUMENT_LIMIT;
        if (count > 0) {
            alarmHistoryDatabase.removeAlarms(count, false);
        }
    }
}
