// Stand-in for Couchbase Lite 1.x written for this project: one row of a query result.
package com.couchbase.lite;

public class QueryRow {

    private final Document document;
    private final Object key;

    QueryRow(Document document, Object key) {
        this.document = document;
        this.key = key;
    }

    public Document getDocument() {
        return document;
    }

    /**
     * The document id in an all-documents query, the emitted key in a view query.
     */
    public Object getKey() {
        return key;
    }
}
