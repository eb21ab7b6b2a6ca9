/*
 * Appends text lines to a per-day file in the logs folder under the app's external files
 * directory. The constructor fixes the file name, and initFileOutputStream creates the folder and
 * the file and opens an appending stream. Only after that does appendToFile write; before it, or
 * if opening failed, appends are silently dropped.
 */
package dk.dravavia.swanmobile.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogFile {
    private static final String TAG = LogFile.class.getSimpleName();
    public static final String NEW_LINE = "\r\n";
    /**
     * Shared with LogIntentService, which matches file names against stamps in this pattern to
     * decide which logs to keep.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd_MM_yyyy", Locale.ENGLISH);
    public static final String LOG_FOLDER = "logs";

    private FileOutputStream fileOutputStream;
    private final String fileName;
    private File logsFolder;
    private File logFile;

    public LogFile(String fileName) {
        // The day (dd_MM_yyyy) comes before fileName, so each day has its own file. The day is
        // fixed here, so writing continues into this file after midnight.
        this.fileName = DATE_FORMAT.format(new Date()) + "_" + fileName;
    }

    public void initFileOutputStream(Context context) throws IOException {
        createLogFolder(context);
        createLogFile();
        // Append mode keeps earlier lines when the same day's file is opened again.
        fileOutputStream = new FileOutputStream(logFile, true);
    }

    private void createLogFile() throws IOException {
        logFile = new File(logsFolder, fileName);
        // A failed creation is only logged, not thrown.
        if(!logFile.exists())
            if(!logFile.createNewFile())
                Log.e(TAG, "initFileOutputStream: log file was not created");
    }

    private void createLogFolder(Context context){
        logsFolder = new File(context.getExternalFilesDir(null), LOG_FOLDER);
        if(!logsFolder.exists())
        if(!logsFolder.mkdir())
            Log.e(TAG, "initFileOutputStream: logs folder was not created");
    }

    public void appendToFile(Message logMessage){
        if(fileOutputStream!=null){
            try {
                // Each message is written as its toString text plus CRLF, encoded in the platform
                // default charset, and flushed at once, so lines reach the file even if close is
                // never called.
                fileOutputStream.write((logMessage + NEW_LINE).getBytes());
                fileOutputStream.flush();
            } catch (IOException e) {
                Log.e(TAG, "Not support encoding", e);
            }
        }
    }

    public File getLogFile() {
        return this.logFile;
    }

    public void close() {
        if (fileOutputStream != null) {
            try {
                fileOutputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "close failure", e);
            }
        }
    }

    public void clearLogFile() {
        // The stream stays open on the deleted file; Logger.clearLogfile closes it and opens a new
        // one through init.
        if(logFile.exists()){
            logFile.delete();
        }

    }


}
