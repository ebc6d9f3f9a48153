// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm.exceptions;

/** General unchecked Realm error. */
public class RealmException extends RuntimeException {
    public RealmException(String message) {
        super(message);
    }

    public RealmException(String message, Throwable cause) {
        super(message, cause);
    }
}
