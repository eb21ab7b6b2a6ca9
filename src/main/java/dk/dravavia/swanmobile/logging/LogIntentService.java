/*
 * Each time the service handles an intent, it deletes log files older than the last week, working
 * on the IntentService worker thread. It keeps any file whose name contains one of the eight most
 * recent day stamps. The stamps are built first, and then the logs folder is listed with a filter
 * against them.
 */
package dk.dravavia.swanmobile.logging;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class LogIntentService extends IntentService {
    private static final String TAG = LogIntentService.class.getSimpleName();
    public static final int LOG_FILE_LIMIT = 7;
    private String[] lastLogDates;

    public LogIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        generateLastLogNames();

        File dir = new File(getExternalFilesDir(null), LogFile.LOG_FOLDER);
        clear(dir);
    }

    private void clear(File logsDir) {
        File[] oldLogs = filterOutdatedLogs(logsDir);
        // No logs folder yet (logging never enabled) lists nothing.
        if (oldLogs == null) return;

        for(File file : oldLogs){
            // A file that cannot be deleted is only logged; the next run filters and tries it
            // again.
            if(!file.delete())
                Log.i(TAG, "clear: file not deleted:" + file.getName());
        }
    }

    private File[] filterOutdatedLogs(File logsDir) {
        // A file is kept only if its name contains a recent stamp, so any file without one, log or
        // not, is deleted.
        return logsDir.listFiles((dir, name) -> {
            for(String s : lastLogDates){
                if(name.contains(s))
                    return false;
            }
            return true;
        });
    }

    private void generateLastLogNames() {
        Calendar calendar = new GregorianCalendar();
        lastLogDates = new String[LOG_FILE_LIMIT + 1];
        // Starts at today and steps back one day each time, giving today and the 7 days before it
        // in LogFile's date format.
        for(int i = 0; i <= LOG_FILE_LIMIT; i++){
            lastLogDates[i] = LogFile.DATE_FORMAT.format(calendar.getTime());
            calendar.add(Calendar.DAY_OF_YEAR, -1);
        }
    }

}
