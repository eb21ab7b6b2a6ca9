/*
 * Keeps a history of alarms in a second Couchbase Lite database, one document per numeric alarm
 * id, so saving an alarm again updates its entry rather than adding one. The database handle is
 * static and opened by the first constructor; writes run on a single-thread executor that
 * createDefaultExecutor must set before saveAsync is called. removeAlarms purges documents in
 * all-documents order and uses a static flag to keep change notifications from reaching listeners
 * while it runs, optionally letting the last purge through. AlarmDbJobIntentService uses it to
 * trim history to ALARM_DOCUMENT_LIMIT.
 */
package dk.dravavia.swanmobile.database.history;

import android.content.Context;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseOptions;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.android.AndroidContext;

import dk.dravavia.swanmobile.alarm.Alarm;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.util.listener.EventListener;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AlarmHistoryDatabase implements Database.ChangeListener {

    /**
     * Upper bound on history documents that AlarmDbJobIntentService trims down to.
     */
    public static final int ALARM_DOCUMENT_LIMIT = 50;

    private static final String TAG = AlarmHistoryDatabase.class.getSimpleName();
    private static final String ALARM_DB_NAME = "alarm_history_database";
    private static final boolean CREATE_IF_NON_EXIST = true;
    private static final String STORAGE_TYPE = "ForestDB";

    private static Database database;
    /**
     * Static because the database is shared by all instances, so a purge on one instance silences
     * listeners of every instance; volatile so changed() on another thread sees updates.
     */
    private static volatile boolean listenersDisabled;

    private final Logger logger;
    /**
     * Null until createDefaultExecutor runs; saveAsync throws IllegalStateException while it is
     * null.
     */
    private ExecutorService executorService;
    private EventListener eventListener;

    public AlarmHistoryDatabase(Context context) {
        logger = new Logger(context);
        initDatabase(context);
    }

    private void initDatabase(Context context) {
        if (database == null) {
            try {
                final DatabaseOptions databaseOptions = new DatabaseOptions();
                databaseOptions.setCreate(CREATE_IF_NON_EXIST);
                databaseOptions.setStorageType(STORAGE_TYPE);
                final Manager manager = new Manager(new AndroidContext(context), Manager.DEFAULT_OPTIONS);
                database = manager.openDatabase(ALARM_DB_NAME, databaseOptions);

                logger.logInfoAsync(TAG, "successfully create alarm history database");
            } catch (IOException e) {
                Log.e(TAG, "Database manager creation fail", e);
                logger.logErrorAsync(TAG, "Database manager creation fail", e);
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "Database creation fail", e);
                logger.logErrorAsync(TAG, "Database creation fail", e);
            }
        }
    }

    public void saveAsync(Alarm alarm) {
        if (executorService != null) {
            executorService.execute(() -> {
                try {
                    // Document id is the numeric alarm id as a string, so each alarm id has a
                    // single history document whose revisions are overwritten by later saves.
                    final String docId = String.valueOf(alarm.getAlarmId());
                    final Document document = database.getDocument(docId);
                    final UnsavedRevision unsavedRevision = document.createRevision();
                    // setUserProperties leaves Couchbase's own underscore-prefixed properties such
                    // as _id and _rev in place and replaces only the user fields.
                    unsavedRevision.setUserProperties(alarm.toMap());
                    unsavedRevision.save();
                } catch (CouchbaseLiteException e) {
                    Log.e(TAG, "Save alarm fail", e);
                    logger.logErrorAsync(TAG, "Save alarm fail", e);
                }
            });
        } else {
            throw new IllegalStateException("Executor service was not set");
        }
    }

    /**
     * Each call builds a new list from every document; if reading or parsing fails partway, the
     * alarms parsed so far are still returned.
     */
    public List<Alarm> getAllAlarms() {
        final List<Alarm> alarmList = new ArrayList<>();
        try {
            Iterator<QueryRow> rowIterator = database.createAllDocumentsQuery().run();
            while (rowIterator.hasNext()) {
                final QueryRow row = rowIterator.next();
                Map<String, Object> map = row.getDocument().getProperties();
                final Alarm alarm = new Alarm.Builder().from(map).build();
                alarmList.add(alarm);
            }
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Get all alarm fail", e);
            logger.logErrorAsync(TAG, "Get all alarm fail", e);
        } catch (ParseException | ClassCastException e) {
            Log.e(TAG, "Parsing alarm from map failed", e);
            logger.logErrorAsync(TAG, "Parsing alarm from map failed", e);
        }

        // Wrapped as unmodifiable so callers cannot add or remove entries.
        return Collections.unmodifiableList(alarmList);
    }

    public int getAlarmCount() {
        return database.getDocumentCount();
    }

    /**
     * Purges the first count documents in all-documents order with notifications suppressed. When
     * notifyOnLastPurge is true, suppression is lifted before the last purge, so only that purge is
     * reported.
     */
    public void removeAlarms(int count, boolean notifyOnLastPurge) {
        try {
            // Set before the query so every purge from here on is hidden from listeners until
            // cleared.
            listenersDisabled = true;
            Query query = database.createAllDocumentsQuery();
            Iterator<QueryRow> it = query.run();
            // Example: count 3 with notifyOnLastPurge true purges the first two silently, clears
            // the flag, then purges the third so only that change is reported. The loop also stops
            // early if fewer documents exist than count.
            while (it.hasNext() && count != 0) {
                // Let the last purge notify the listener
                if (notifyOnLastPurge && count == 1) {
                    listenersDisabled = false;
                }
                final QueryRow row = it.next();
                row.getDocument().purge();
                count--;
            }
            logger.logInfoAsync(TAG, "alarm history cleanup successful");
        } catch (CouchbaseLiteException e) {
            Log.d(TAG, "Get all alarms fail", e);
            logger.logErrorAsync(TAG, "Get all alarms fail", e);
        } finally {
            // Always clears the flag, even after a failure, so later changes are not dropped.
            listenersDisabled = false;
        }
    }

    /**
     * Must be called before saveAsync; calling again swaps in a fresh executor.
     */
    public void createDefaultExecutor() {
        executorService = Executors.newSingleThreadExecutor();
    }

    /**
     * Replaces any earlier listener; database changes then reach changed(), which may drop them
     * while a purge is running.
     */
    public void attachListener(EventListener eventListener) {
        this.eventListener = eventListener;
        database.addChangeListener(this);
    }

    public void detachListener() {
        this.eventListener = null;
        database.removeChangeListener(this);
    }

    @Override
    public void changed(Database.ChangeEvent event) {
        // Drops events while removeAlarms has notifications suppressed. Read once, as
        // detachListener may clear it on another thread.
        final EventListener eventListener = this.eventListener;
        if (eventListener != null && !listenersDisabled) {
            eventListener.emitted();
        }
    }
}
