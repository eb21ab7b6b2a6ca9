// Stand-in for Couchbase Lite 1.x written for this project: a handle on the document with one
// id; its properties are those of the latest saved revision.
package com.couchbase.lite;

import java.util.Map;

public class Document {

    private final Database database;
    private final String documentId;

    Document(Database database, String documentId) {
        this.database = database;
        this.documentId = documentId;
    }

    /**
     * Read-only, with "_id" and "_rev"; null when the document has no saved revision.
     */
    public Map<String, Object> getProperties() {
        return database.getProperties(documentId);
    }

    /**
     * A new revision starting from the current properties.
     */
    public UnsavedRevision createRevision() {
        return new UnsavedRevision(database, documentId, getProperties());
    }

    /**
     * Removes the document and all its revisions.
     */
    public void purge() throws CouchbaseLiteException {
        database.purge(documentId);
    }
}
