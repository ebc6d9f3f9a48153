// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm.exceptions;

/** Thrown when the stored schema or schema version does not match the configuration. */
public class RealmMigrationNeededException extends RuntimeException {
    private final String path;

    public RealmMigrationNeededException(String path, String message) {
        super(message);
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
