// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm.internal;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One store, i.e. what a Realm file holds: its tables, schema version, a change counter bumped on
 * every commit or rollback, and the write lock. Realm keeps one per configuration path. A write
 * transaction snapshots all tables so that a rollback can restore them in place.
 */
public class ImplicitTransaction {
    /**
     * Realm keeps each thread's reads at one version until it advances; here all threads read the
     * same tables, uncommitted writes included.
     */
    private final String path;
    private final Map<String, Table> tables = new ConcurrentHashMap<String, Table>();
    private final ReentrantLock writeLock = new ReentrantLock();
    private volatile long schemaVersion;
    private volatile long changeVersion;
    private Map<String, Table.Snapshot> snapshot;
    private long snapshotSchemaVersion;

    public ImplicitTransaction(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public boolean hasTable(String name) {
        return tables.containsKey(name);
    }

    /** Returns the named table, creating an empty one when absent. */
    public Table getTable(String name) {
        Table table = tables.get(name);
        if (table == null) {
            table = new Table(this, name);
            Table other = tables.putIfAbsent(name, table);
            if (other != null) {
                table = other;
            }
        }
        return table;
    }

    Collection<Table> tables() {
        return tables.values();
    }

    public long getSchemaVersion() {
        return schemaVersion;
    }

    public void setSchemaVersion(long version) {
        checkWritable();
        schemaVersion = version;
    }

    /** Grows by one on every commit and rollback; results re-run their query when it changed. */
    public long getChangeVersion() {
        return changeVersion;
    }

    public boolean isInWrite() {
        return writeLock.isHeldByCurrentThread();
    }

    void checkWritable() {
        if (!isInWrite()) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    /**
     * Takes the write lock (waiting for another thread's transaction) and snapshots the store. The
     * wait is bounded so that a thread that died inside a transaction cannot hang the others.
     */
    public void beginWrite() {
        if (isInWrite()) {
            throw new IllegalStateException("Nested transactions are not allowed. Use commitTransaction() after each beginTransaction().");
        }
        try {
            // Realm waits for the other writer without limit; this stub throws after ten seconds.
            if (!writeLock.tryLock(10, TimeUnit.SECONDS)) {
                throw new IllegalStateException("Another thread keeps a write transaction open on " + path);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        snapshot = new HashMap<String, Table.Snapshot>();
        for (Table table : tables.values()) {
            snapshot.put(table.getName(), table.snapshot());
        }
        snapshotSchemaVersion = schemaVersion;
    }

    public void commitWrite() {
        checkWritable();
        snapshot = null;
        changeVersion++;
        writeLock.unlock();
    }

    /** Restores the snapshot in place: rows and tables created since begin become detached. */
    public void rollbackWrite() {
        checkWritable();
        for (Table table : tables.values()) {
            table.restore(snapshot.get(table.getName()));
        }
        tables.keySet().retainAll(snapshot.keySet());
        schemaVersion = snapshotSchemaVersion;
        snapshot = null;
        changeVersion++;
        writeLock.unlock();
    }
}
