// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * Live query results: when the store changed (a commit or rollback) since they were last
 * evaluated, the query runs again with the current sort order. Within a transaction the order
 * stays as it was until commit.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    public static final boolean SORT_ORDER_ASCENDING = true;
    public static final boolean SORT_ORDER_DESCENDING = false;

    private final RealmQuery<E> query;
    private String[] sortFields;
    private boolean[] sortAscending;
    private List<Long> rows;
    private long version;

    /**
     * Realm's results also offer where(), clear(), removal and aggregates such as sum and max;
     * this stub only reads and sorts.
     */
    RealmResults(RealmQuery<E> query, String[] sortFields, boolean[] sortAscending) {
        query.realm.checkIfValid();
        this.query = query;
        this.sortFields = sortFields;
        this.sortAscending = sortAscending;
        rows();
    }

    Realm getRealm() {
        return query.realm;
    }

    private List<Long> rows() {
        long current = query.changeVersion();
        if (rows == null || current != version) {
            version = current;
            List<Long> evaluated = query.evaluate();
            query.sort(evaluated, sortFields, sortAscending);
            rows = evaluated;
        }
        return rows;
    }

    @Override
    public E get(int location) {
        query.realm.checkIfValid();
        return query.realm.get(query.clazz, rows().get(location));
    }

    @Override
    public int size() {
        return rows().size();
    }

    /** Throws IndexOutOfBoundsException when empty. */
    public E first() {
        return get(0);
    }

    /** Sorts in place; later re-evaluations keep this order. */
    public void sort(String field, boolean ascending) {
        sortFields = new String[]{field};
        sortAscending = new boolean[]{ascending};
        query.sort(rows(), sortFields, sortAscending);
    }
}
