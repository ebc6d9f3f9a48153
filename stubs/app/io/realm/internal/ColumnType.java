// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm.internal;

/** The column types the app's tables use. */
public enum ColumnType {
    /**
     * Realm's enum also has DOUBLE, DATE, TABLE and MIXED.
     */
    INTEGER, BOOLEAN, STRING, BINARY, FLOAT, LINK, LINK_LIST
}
