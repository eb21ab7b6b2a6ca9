// Stand-in for Couchbase Lite 1.x written for this project: the properties of a revision being
// made; saving it makes it the document's current revision.
package com.couchbase.lite;

import java.util.HashMap;
import java.util.Map;

public class UnsavedRevision {

    private final Database database;
    private final String documentId;
    private final String parentRevisionId;
    private Map<String, Object> properties;

    UnsavedRevision(Database database, String documentId, Map<String, Object> parent) {
        this.database = database;
        this.documentId = documentId;
        this.parentRevisionId = parent == null ? null : (String) parent.get("_rev");
        this.properties = parent == null ? new HashMap<>() : new HashMap<>(parent);
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = new HashMap<>(properties);
    }

    /**
     * Replaces the properties whose names do not start with "_" and keeps those that do.
     */
    public void setUserProperties(Map<String, Object> userProperties) {
        final Map<String, Object> merged = new HashMap<>();
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            if (entry.getKey().startsWith("_")) {
                merged.put(entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<String, Object> entry : userProperties.entrySet()) {
            if (!entry.getKey().startsWith("_")) {
                merged.put(entry.getKey(), entry.getValue());
            }
        }
        properties = merged;
    }

    /**
     * Fails with a conflict when another revision was saved since this one was created.
     */
    public void save() throws CouchbaseLiteException {
        database.save(documentId, parentRevisionId, properties);
    }
}
