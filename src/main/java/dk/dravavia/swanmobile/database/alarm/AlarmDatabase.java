/*
 * Stores pending alarms in a local Couchbase Lite database, one document per id from Alarm.getId,
 * and picks the next alarm to handle. The constructor opens the database once per process into a
 * static field shared by all instances, then defines the "alarms" view keyed by the integer alarm
 * id, which removeAlarms queries. getNextPriorityAlarm loads every document, rebuilds Alarm
 * objects and returns the highest-ranked one. One EventListener at a time can be attached to hear
 * about any change to the database.
 */
package dk.dravavia.swanmobile.database.alarm;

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
import com.couchbase.lite.View;
import com.couchbase.lite.android.AndroidContext;

import dk.dravavia.swanmobile.alarm.Alarm;
import dk.dravavia.swanmobile.logging.Logger;
import dk.dravavia.swanmobile.util.listener.EventListener;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static dk.dravavia.swanmobile.database.Constants.ALARM_ID_KEY;

public class AlarmDatabase implements Database.ChangeListener {

    private static final String TAG = AlarmDatabase.class.getSimpleName();
    private static final String ALARM_DB_NAME = "alarms_database";
    private static final boolean CREATE_IF_NON_EXIST = true;
    private static final String STORAGE_TYPE = "ForestDB";
    private static final String ALARMS_VIEW = "alarms";

    /**
     * Shared by every instance: only the first constructor to open it successfully assigns it, and
     * later constructors reuse that handle.
     */
    private static Database database;

    private final Logger logger;
    private EventListener eventListener;

    /**
     * Reverses Alarm's natural order by comparing other to alarm, so a sort puts the alarm that
     * compareTo ranks highest first; if a.compareTo(b) is positive, this returns b.compareTo(a),
     * which is negative, so a comes before b.
     */
    public static final Comparator<Alarm> ALARM_PRIORITY = (alarm, other) -> other.compareTo(alarm);

    /**
     * initDatabase must run before setupViews, since defining the view reads the static database
     * handle.
     */
    public AlarmDatabase(Context context) {
        logger = new Logger(context);
        initDatabase(context);
        setupViews();
    }

    private void initDatabase(Context context) {
        if (database == null) {
            try {
                final DatabaseOptions databaseOptions = new DatabaseOptions();
                databaseOptions.setCreate(CREATE_IF_NON_EXIST);
                databaseOptions.setStorageType(STORAGE_TYPE);
                final Manager manager = new Manager(new AndroidContext(context), Manager.DEFAULT_OPTIONS);
                database = manager.openDatabase(ALARM_DB_NAME, databaseOptions);

                logger.logInfoAsync(TAG, "database created successfully");
            } catch (IOException e) {
                Log.e(TAG, "Database manager creation fail", e);
                logger.logErrorAsync(TAG, "Database manager creation fail", e);
            } catch (CouchbaseLiteException e) {
                Log.e(TAG, "Database creation fail", e);
                logger.logErrorAsync(TAG, "Database creation fail", e);
            }
        }
    }

    /**
     * The document is keyed by getId, so saving an alarm with an existing id adds a new revision
     * to that document; setProperties replaces its whole property map with alarm.toMap().
     */
    public void save(Alarm alarm) {
        try {
            final Document document = database.getDocument(alarm.getId());
            final UnsavedRevision unsavedRevision = document.createRevision();
            unsavedRevision.setProperties(alarm.toMap());
            unsavedRevision.save();
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Save pending alarm fail", e);
            logger.logErrorAsync(TAG, "Save pending alarm fail", e);
        }
    }

    /**
     * Returns null when the database is empty or when reading or parsing any single document
     * fails, so one bad document hides all others from this call.
     */
    public Alarm getNextPriorityAlarm() {
        // This early return keeps sortedAlarms.get(0) from being reached with an empty list.
        if (alarmCount() == 0) {
            return null;
        }

        try {
            final List<Alarm> sortedAlarms = new ArrayList<>();
            Iterator<QueryRow> rowIterator = database.createAllDocumentsQuery().run();
            while (rowIterator.hasNext()) {
                QueryRow row = rowIterator.next();
                final Map<String, Object> map = row.getDocument().getProperties();
                Alarm alarm = new Alarm.Builder().from(map).build();
                sortedAlarms.add(alarm);
            }
            // After sorting with ALARM_PRIORITY, index 0 holds the alarm Alarm.compareTo ranks
            // highest.
            Collections.sort(sortedAlarms, ALARM_PRIORITY);
            return sortedAlarms.get(0);
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Get all alarms fail", e);
            logger.logErrorAsync(TAG, "Get all alarms fail", e);
        } catch (ParseException e) {
            Log.e(TAG, "Parsing alarm from map failed", e);
            logger.logErrorAsync(TAG, "Parsing alarm from map failed", e);
        }

        return null;
    }

    public int alarmCount() {
        return database.getDocumentCount();
    }

    /**
     * Purges every document whose alarm id equals alarmId; several documents can share one alarm
     * id because documents are keyed by getId, not by alarm id.
     */
    public void removeAlarms(int alarmId) {
        try {
            Query query = database.getView(ALARMS_VIEW).createQuery();
            Iterator<QueryRow> it = query.run();
            while (it.hasNext()) {
                QueryRow row = it.next();
                // Keys come from the "alarms" view, where each one is the Integer stored under
                // ALARM_ID_KEY.
                final Integer key = (Integer) row.getKey();
                if (key == alarmId) {
                    row.getDocument().purge();
                }
            }
        } catch (CouchbaseLiteException e) {
            Log.d(TAG, "Remove alarms fail", e);
            logger.logErrorAsync(TAG, "Remove alarms fail", e);
        }
    }

    /**
     * Removes at most one document, chosen by its document id; getExistingDocument gives null for
     * an unknown id, so an unknown id does nothing.
     */
    public void removeAlarm(String alarmId) {
        try {
            final Document document = database.getExistingDocument(alarmId);
            if (document != null) {
                document.purge();
            }
        } catch (CouchbaseLiteException e) {
            Log.d(TAG, "Remove alarm fail", e);
            logger.logErrorAsync(TAG, "Remove alarm fail", e);
        }
    }

    /**
     * Indexes each document under its integer alarm id with the whole document as value; the map
     * version "2" must be changed whenever the map function changes, or Couchbase Lite keeps
     * serving the old index.
     */
    private void setupViews() {
        final View view = database.getView(ALARMS_VIEW);
        view.setMap((doc, emitter) -> {
            emitter.emit((Integer) doc.get(ALARM_ID_KEY), doc);
        }, "2");
    }

    /**
     * Replaces any earlier listener; the database then reports changes to changed(), which
     * forwards them to this listener.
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
        // Read once into a local so a concurrent detachListener cannot null it between the check
        // and the call.
        final EventListener listener = this.eventListener;
        if (listener != null) {
            listener.emitted();
        }
    }
}
