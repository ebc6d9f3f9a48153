// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm;

import io.realm.internal.Row;

/**
 * Base of the model classes. Managed objects are proxies whose row and realm are set by
 * Realm.get; an object made with new has neither and works as a plain bean.
 */
public abstract class RealmObject {
    // transient: not part of the model (Gson and other reflection skip them).
    protected transient Row row;
    protected transient Realm realm;

    /** Removes the row: links to it become null and link lists drop it. Needs a transaction. */
    public void removeFromRealm() {
        if (row == null) {
            throw new IllegalStateException("Object malformed: missing object in Realm. Make sure to instantiate RealmObjects with Realm.createObject()");
        }
        realm.checkIfValid();
        row.getTable().remove(row.getIndex());
    }

    /** False for unmanaged objects, removed rows and closed Realms. */
    public boolean isValid() {
        return row != null && row.isAttached() && !realm.isClosed();
    }
}
