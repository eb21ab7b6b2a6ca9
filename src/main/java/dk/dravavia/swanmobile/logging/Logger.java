package dk.dravavia.swanmobile.logging;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;

import dk.dravavia.swanmobile.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
* Logger is a service class, using device settings to determine
* whether or not to log information.
*
* The Logger is setup to create one log for each day.
* A log file larger than MAX_FILE_SIZE bytes is cleared.
*/
public class Logger {
    private static final String TAG = Logger.class.getSimpleName();
    /**
     * 10240000 bytes, which is 10000 KiB.
     */
    private static final long MAX_FILE_SIZE = 10240000;
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd: HH:mm:ss", Locale.ENGLISH);
    private final Handler handler;
    /**
     * Static state is shared by every Logger instance. setupPreferences fills it only once per
     * process.
     */
    private static boolean logEnabled;
    private static LogFile logFile;
    private static HandlerThread handlerThread;
    private static String filename;
    private Context mContext;
    private static String sysLogPrefKey;

    /**
     * Instantiates a new Logger.
     *
     * @param context  Is the context for the application
     */
    public Logger(Context context) {
        this.mContext = context;
        setupPreferences(context);
        initHandlerThread();
        this.handler = new Handler(handlerThread.getLooper());
    }

    private static void setupPreferences(Context context) {
        // sysLogPrefKey is set only by this method, so it marks the setup as already done.
        if(sysLogPrefKey != null) return;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        sysLogPrefKey = context.getString(R.string.pref_system_log);
        logEnabled = preferences.getBoolean(sysLogPrefKey, false);

        logFile = null;
        // An empty saved filename leaves logFile null, and every log call is skipped until
        // setFilename supplies a name.
        if(!(filename = preferences.getString(context.getString(R.string.pref_filename_log), "")).equals("")){
            init(context, filename);
        }

        preferences.registerOnSharedPreferenceChangeListener(Logger::logPreferenceChanged);
    }

    private static void initHandlerThread() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread(TAG);
            handlerThread.start();
        }
    }

    private static void init(Context context, String filename) {
        // If opening fails after the LogFile is made, logFile stays set with no stream, and
        // appends are dropped. The previous file's stream is closed first.
        if (logFile != null) logFile.close();
        logFile = null;
        try{
            logFile = new LogFile(filename);
            logFile.initFileOutputStream(context);
        }catch(FileNotFoundException exception){
            Log.e(TAG, "File not found for logging.", exception);
        }catch(IOException ioex){
            Log.e(TAG, "File creation failure", ioex);
        }
    }

    public static void logPreferenceChanged(SharedPreferences preferences, String key) {
        // Only the enable flag is tracked here; filename changes arrive through setFilename.
        if(key.equals(sysLogPrefKey)){
            logEnabled =preferences.getBoolean(sysLogPrefKey, false);
        }
    }

    /**
     * Logs an error message with a specified tag.
     *
     * @param tag         the tag of the message.
     * @param description the description of the error.
     * @param throwable   The exception/throwable raised in the error
     *                    if this parameter is null its ignored.
     */
    public void logErrorAsync(String tag, String description, Throwable throwable) {
        if (logEnabled && logFile!=null) {
            if (throwable != null) {
                // A throwable without a message adds the text "null".
                String errorMessage = description + " " + throwable.getMessage();
                Message message = new Message("ERROR", tag, errorMessage);
                logAsync(message);
            } else {
                Message message = new Message("ERROR", tag, description);
                logAsync(message);
            }
        }
    }

    public void logErrorAsync(String tag, String description) {
        if (logEnabled && logFile!=null) {

            Message message = new Message("ERROR", tag, description);
            logAsync(message);
        }
    }

    public void logInfoAsync(String tag, String description) {
        if(logEnabled && logFile!=null){
            Message message = new Message("INFO", tag, description);
            logAsync(message);
            Log.d(tag, description);
        }
    }

    /**
     * writes to the {@link LogFile} on a background thread
     *
     * @param message the message to log.
     */
    private void logAsync(final Message message) {
        // All writes go through the one shared handler thread, so they are written in the order
        // they were posted. The timestamp is the time of writing, not of the call.
        handler.post(() -> {
            message.setDateTime(DATE_FORMAT.format(Calendar.getInstance().getTime()));
            try {
                // The size is checked before each write. A file over the limit is deleted and
                // reopened, and this message starts the new file.
                if(logFile.getLogFile().length() > MAX_FILE_SIZE){
                    clearLogfile();
                }
                logFile.appendToFile(message);
            } catch (Exception e) {
                Log.e(TAG, "Error logging message", e);
            }
        });
    }

    //update the LogFileName
    public void setFilename(String filename) {
        // An empty name is ignored, and the current file stays in use.
        if(!filename.equals("")){
            Logger.filename = filename;
            init(mContext, filename);
        }
    }

    public File getLogfile() {
        if (logFile!=null){
            return logFile.getLogFile();
        }else{
            return null;
        }
    }

    public void clearLogfile() {
        if (logFile!=null){
            logFile.clearLogFile();
            init(mContext, filename);
        }
    }
}
