// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm.internal;

/** Marker for the generated proxy classes. */
public interface RealmObjectProxy {
}
