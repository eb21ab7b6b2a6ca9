// Stand-in for Couchbase Lite 1.x written for this project: opens databases stored as one JSON
// file each under the context's files dir, one instance per file in a process.
package com.couchbase.lite;

import com.couchbase.lite.android.AndroidContext;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Manager {

    public static final ManagerOptions DEFAULT_OPTIONS = new ManagerOptions();

    /**
     * Static here, so every manager shares one open Database per file; the real Manager caches per
     * instance.
     */
    private static final Map<String, Database> OPEN_DATABASES = new HashMap<>();

    private final File directory;

    /**
     * Options are ignored here; the real Manager honors them, such as read-only mode.
     */
    public Manager(AndroidContext context, ManagerOptions options) throws IOException {
        directory = context.getFilesDir();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create " + directory);
        }
    }

    public Database openDatabase(String name, DatabaseOptions options) throws CouchbaseLiteException {
        final String storageType = options.getStorageType();
        if (storageType != null && !storageType.equals("SQLite") && !storageType.equals("ForestDB")) {
            throw new CouchbaseLiteException("Unknown storage type " + storageType);
        }
        final File file = new File(directory, name + ".json");
        synchronized (OPEN_DATABASES) {
            Database database = OPEN_DATABASES.get(file.getAbsolutePath());
            if (database == null) {
                if (!options.isCreate() && !file.exists()) {
                    throw new CouchbaseLiteException("No database " + name);
                }
                database = new Database(file);
                OPEN_DATABASES.put(file.getAbsolutePath(), database);
            }
            return database;
        }
    }
}
