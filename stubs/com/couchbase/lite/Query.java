// Stand-in for Couchbase Lite 1.x written for this project: a query over all documents (in
// document-id order) or over a view (in key order).
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Query {

    private final Database database;
    /**
     * Null for the all-documents query.
     */
    private final View view;

    Query(Database database, View view) {
        this.database = database;
        this.view = view;
    }

    /**
     * The rows of the documents as they are now; later changes do not alter them.
     */
    public Iterator<QueryRow> run() throws CouchbaseLiteException {
        final List<Map<String, Object>> documents = database.allDocuments();
        if (view != null) {
            return Collections.unmodifiableList(view.rows(documents)).iterator();
        }
        final List<QueryRow> rows = new ArrayList<>();
        for (Map<String, Object> document : documents) {
            final String id = (String) document.get("_id");
            rows.add(new QueryRow(database.getDocument(id), id));
        }
        return Collections.unmodifiableList(rows).iterator();
    }
}
