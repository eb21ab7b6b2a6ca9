// Stand-in for Couchbase Lite 1.x written for this project: receives the rows a map function
// emits; a null key adds no row.
package com.couchbase.lite;

public interface Emitter {

    void emit(Object key, Object value);
}
