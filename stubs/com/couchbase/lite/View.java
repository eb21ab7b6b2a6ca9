// Stand-in for Couchbase Lite 1.x written for this project: a named view whose map function runs
// over the documents each time it is queried.
package com.couchbase.lite;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class View {

    private final Database database;
    private volatile Mapper mapper;

    View(Database database) {
        this.database = database;
    }

    /**
     * Nothing is indexed ahead of a query, so no index can be stale and the version is not read.
     */
    public void setMap(Mapper mapper, String version) {
        this.mapper = mapper;
    }

    public Query createQuery() {
        return new Query(database, this);
    }

    /**
     * The emitted rows in key order; rows with equal keys stay in document-id order.
     */
    List<QueryRow> rows(List<Map<String, Object>> documents) throws CouchbaseLiteException {
        final Mapper map = mapper;
        if (map == null) {
            throw new CouchbaseLiteException("View has no map function");
        }
        final List<QueryRow> rows = new ArrayList<>();
        for (Map<String, Object> properties : documents) {
            final Document document = database.getDocument((String) properties.get("_id"));
            map.map(Collections.unmodifiableMap(properties), (key, value) -> {
                if (key != null) {
                    rows.add(new QueryRow(document, key));
                }
            });
        }
        rows.sort((a, b) -> compareKeys(a.getKey(), b.getKey()));
        return rows;
    }

    /**
     * Booleans before numbers before strings before arrays before objects.
     */
    private static int compareKeys(Object a, Object b) {
        final int byType = rank(a) - rank(b);
        if (byType != 0) {
            return byType;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        return 0;
    }

    private static int rank(Object key) {
        if (key instanceof Boolean) {
            return 0;
        }
        if (key instanceof Number) {
            return 1;
        }
        if (key instanceof String) {
            return 2;
        }
        return key instanceof List ? 3 : 4;
    }
}
