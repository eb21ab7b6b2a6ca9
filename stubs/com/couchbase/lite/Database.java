// Stand-in for Couchbase Lite 1.x written for this project: documents keyed by id, held in
// document-id order and written after every change to one JSON file (id -> properties).
package com.couchbase.lite;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Database {

    public interface ChangeListener {
        void changed(ChangeEvent event);
    }

    /**
     * Sent to every listener, on the saving or purging thread, after each save and purge.
     */
    public static class ChangeEvent {
    }

    private final File file;
    /**
     * Properties with "_id" and "_rev"; a stored map is replaced, never changed.
     */
    private final Map<String, Map<String, Object>> documents = new TreeMap<>();
    private final Map<String, View> views = new HashMap<>();
    private final CopyOnWriteArrayList<ChangeListener> changeListeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    Database(File file) throws CouchbaseLiteException {
        this.file = file;
        if (file.exists()) {
            try {
                final String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                documents.putAll((Map<String, Map<String, Object>>) fromJson(new JSONObject(json)));
            } catch (IOException | JSONException e) {
                throw new CouchbaseLiteException("Cannot read " + file, e);
            }
        }
    }

    /**
     * Always a document; it has no properties until a revision of it is saved.
     */
    public Document getDocument(String documentId) {
        return new Document(this, documentId);
    }

    /**
     * Null when no document with this id is stored.
     */
    public Document getExistingDocument(String documentId) {
        return getProperties(documentId) == null ? null : new Document(this, documentId);
    }

    public Query createAllDocumentsQuery() {
        return new Query(this, null);
    }

    public synchronized View getView(String name) {
        return views.computeIfAbsent(name, key -> new View(this));
    }

    public synchronized int getDocumentCount() {
        return documents.size();
    }

    public void addChangeListener(ChangeListener listener) {
        changeListeners.addIfAbsent(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        changeListeners.remove(listener);
    }

    synchronized Map<String, Object> getProperties(String documentId) {
        final Map<String, Object> properties = documents.get(documentId);
        return properties == null ? null : Collections.unmodifiableMap(properties);
    }

    synchronized List<Map<String, Object>> allDocuments() {
        return new ArrayList<>(documents.values());
    }

    /**
     * Stores the properties as they read back from JSON, so values have the same types before and
     * after a restart (whole numbers in int range become Integer).
     */
    @SuppressWarnings("unchecked")
    void save(String documentId, String parentRevisionId, Map<String, Object> properties)
            throws CouchbaseLiteException {
        synchronized (this) {
            final Map<String, Object> current = documents.get(documentId);
            final String currentRevisionId = current == null ? null : (String) current.get("_rev");
            if (!Objects.equals(currentRevisionId, parentRevisionId)) {
                throw new CouchbaseLiteException("Conflict saving document " + documentId);
            }
            final Map<String, Object> stored;
            try {
                stored = (Map<String, Object>) fromJson(new JSONObject(new JSONObject(properties).toString()));
            } catch (JSONException e) {
                throw new CouchbaseLiteException("Properties are not JSON", e);
            }
            final int generation = currentRevisionId == null
                    ? 0 : Integer.parseInt(currentRevisionId.substring(0, currentRevisionId.indexOf('-')));
            stored.put("_id", documentId);
            // The part after the generation is random in this stub, whereas Couchbase Lite 1.x
            // derives it from a digest of the revision's content.
            stored.put("_rev", (generation + 1) + "-" + UUID.randomUUID().toString().replace("-", ""));
            documents.put(documentId, stored);
            write();
        }
        notifyListeners();
    }

    void purge(String documentId) throws CouchbaseLiteException {
        synchronized (this) {
            if (documents.remove(documentId) == null) {
                return;
            }
            write();
        }
        notifyListeners();
    }

    private void write() throws CouchbaseLiteException {
        try {
            Files.write(file.toPath(), new JSONObject(documents).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new CouchbaseLiteException("Cannot write " + file, e);
        }
    }

    private void notifyListeners() {
        // The event carries nothing in this stub, unlike Couchbase Lite 1.x, whose
        // Database.ChangeEvent gives the list of changes and the source database.
        final ChangeEvent event = new ChangeEvent();
        for (ChangeListener listener : changeListeners) {
            listener.changed(event);
        }
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            final Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            final List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
