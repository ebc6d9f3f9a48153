// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmProxyMediator;
import io.realm.internal.Table;

import java.util.HashMap;
import java.util.Map;

/**
 * An open store. There is one store per configuration path, kept in memory for the life of the
 * process (or until resetForTests), and one instance per thread and path, reference-counted:
 * getDefaultInstance opens or reuses it, close releases it.
 *
 * On the first open of a path the mediator creates every table and the store takes the configured
 * schema version; every open then validates the tables through the mediator (which sets the
 * proxies' column indices) after checking the stored schema version.
 */
public final class Realm {
    private static RealmConfiguration defaultConfiguration;
    private static final Map<String, ImplicitTransaction> STORES = new HashMap<String, ImplicitTransaction>();
    // key: path + "#" + thread id
    private static final Map<String, Realm> INSTANCES = new HashMap<String, Realm>();

    private final RealmConfiguration configuration;
    final ImplicitTransaction transaction;
    private final RealmProxyMediator mediator;
    private final String key;
    private int referenceCount;
    private volatile boolean closed;

    private Realm(RealmConfiguration configuration, ImplicitTransaction transaction, String key) {
        this.configuration = configuration;
        this.transaction = transaction;
        this.mediator = configuration.getSchemaMediator();
        this.key = key;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new NullPointerException("No default RealmConfiguration was found. Call setDefaultConfiguration() first");
        }
        String key = defaultConfiguration.getPath() + "#" + Thread.currentThread().getId();
        Realm realm = INSTANCES.get(key);
        if (realm == null) {
            realm = new Realm(defaultConfiguration, open(defaultConfiguration), key);
            INSTANCES.put(key, realm);
        }
        realm.referenceCount++;
        return realm;
    }

    private static ImplicitTransaction open(RealmConfiguration configuration) {
        String path = configuration.getPath();
        RealmProxyMediator mediator = configuration.getSchemaMediator();
        ImplicitTransaction transaction = STORES.get(path);
        if (transaction == null) {
            transaction = new ImplicitTransaction(path);
            transaction.beginWrite();
            try {
                transaction.setSchemaVersion(configuration.getSchemaVersion());
                for (Class<? extends RealmObject> clazz : mediator.getModelClasses()) {
                    mediator.createTable(clazz, transaction);
                }
            } catch (RuntimeException e) {
                transaction.rollbackWrite();
                throw e;
            }
            transaction.commitWrite();
            STORES.put(path, transaction);
        }
        if (transaction.getSchemaVersion() != configuration.getSchemaVersion()) {
            throw new RealmMigrationNeededException(path, "Realm on disk need to migrate from v"
                    + transaction.getSchemaVersion() + " to v" + configuration.getSchemaVersion());
        }
        for (Class<? extends RealmObject> clazz : mediator.getModelClasses()) {
            mediator.validateTable(clazz, transaction);
        }
        return transaction;
    }

    /**
     * Runs the migration in one transaction on the store of the configuration's path, from its
     * stored schema version, and stores the version it returns. A path with no store yet gets an
     * empty one (no tables, version 0), so a migration can also build an old schema from nothing.
     */
    public static void migrateRealm(RealmConfiguration configuration, RealmMigration migration) {
        ImplicitTransaction transaction;
        synchronized (Realm.class) {
            transaction = STORES.get(configuration.getPath());
            if (transaction == null) {
                transaction = new ImplicitTransaction(configuration.getPath());
                STORES.put(configuration.getPath(), transaction);
            }
        }
        Realm realm = new Realm(configuration, transaction, null);
        realm.referenceCount = 1;
        try {
            realm.beginTransaction();
            transaction.setSchemaVersion(migration.execute(realm, transaction.getSchemaVersion()));
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Stand-in only, for tests: forgets every store, open instance and adapter registration, so
     * the next getDefaultInstance starts from an empty store. Old instances read as closed. The
     * default configuration is kept.
     */
    public static synchronized void resetForTests() {
        for (Realm realm : INSTANCES.values()) {
            realm.referenceCount = 0;
            realm.closed = true;
        }
        INSTANCES.clear();
        STORES.clear();
        RealmBaseAdapter.forgetAll();
    }

    /** Releases one reference; the last one closes the instance and cancels an open transaction. */
    public void close() {
        synchronized (Realm.class) {
            if (referenceCount <= 0 || --referenceCount > 0) {
                return;
            }
            if (key != null && INSTANCES.get(key) == this) {
                INSTANCES.remove(key);
            }
        }
        if (transaction.isInWrite()) {
            transaction.rollbackWrite();
        }
        closed = true;
    }

    boolean isClosed() {
        return closed;
    }

    /**
     * Only the closed state is checked; the library's check also throws when the instance is used
     * from a thread other than the one that opened it.
     */
    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public void beginTransaction() {
        checkIfValid();
        transaction.beginWrite();
    }

    /** Commits; results see the change, and auto-updating adapters of this path are notified. */
    public void commitTransaction() {
        checkIfValid();
        transaction.commitWrite();
        RealmBaseAdapter.notifyCommit(getPath());
    }

    /** Rolls the store back to what it was at beginTransaction. */
    public void cancelTransaction() {
        checkIfValid();
        transaction.rollbackWrite();
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkIfValid();
        return get(clazz, getTable(clazz).addEmptyRow());
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkIfValid();
        return new RealmQuery<E>(this, clazz);
    }

    public <E extends RealmObject> RealmResults<E> allObjects(Class<E> clazz) {
        return where(clazz).findAll();
    }

    /** Removes every row of the class's table (as removeFromRealm on each). */
    public void clear(Class<? extends RealmObject> clazz) {
        checkIfValid();
        getTable(clazz).clear();
    }

    /** The class's table, created when absent; a class outside the schema throws RealmException. */
    public Table getTable(Class<? extends RealmObject> clazz) {
        return transaction.getTable(mediator.getTableName(clazz));
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }

    public String getPath() {
        return configuration.getPath();
    }

    /** A new proxy for the row at rowIndex of the class's table. */
    <E extends RealmObject> E get(Class<E> clazz, long rowIndex) {
        E object = mediator.newInstance(clazz);
        object.row = getTable(clazz).getUncheckedRow(rowIndex);
        object.realm = this;
        return object;
    }
}
