// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm;

/** Upgrades a store from the given schema version and returns the version it reached. */
public interface RealmMigration {
    long execute(Realm realm, long version);
}
