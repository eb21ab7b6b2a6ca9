// Stand-in for Couchbase Lite 1.x written for this project: how Manager.openDatabase opens a
// database.
package com.couchbase.lite;

public class DatabaseOptions {

    private boolean create;
    private String storageType;

    public boolean isCreate() {
        return create;
    }

    public void setCreate(boolean create) {
        this.create = create;
    }

    public String getStorageType() {
        return storageType;
    }

    /**
     * "SQLite" or "ForestDB"; both are kept in the same JSON file by this stand-in.
     */
    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }
}
