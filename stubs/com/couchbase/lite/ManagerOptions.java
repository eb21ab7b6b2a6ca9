// Stand-in for Couchbase Lite 1.x written for this project: the manager options; this stand-in
// reads none of them.
package com.couchbase.lite;

public class ManagerOptions {
}
