// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm;

import io.realm.internal.ColumnType;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Equality conditions, all of which must hold. A field name may be a link path such as
 * "group.id": each step before the last names a link column; a null link never matches.
 */
public class RealmQuery<E extends RealmObject> {
    private static final Set<ColumnType> SORTABLE =
            EnumSet.of(ColumnType.STRING, ColumnType.INTEGER, ColumnType.BOOLEAN, ColumnType.FLOAT);

    final Realm realm;
    final Class<E> clazz;
    private final Table table;
    private final List<long[]> fields = new ArrayList<long[]>();
    private final List<Object> values = new ArrayList<Object>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        this.table = realm.getTable(clazz);
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return equalTo(field, ColumnType.STRING, value);
    }

    public RealmQuery<E> equalTo(String field, boolean value) {
        return equalTo(field, ColumnType.BOOLEAN, value);
    }

    public RealmQuery<E> equalTo(String field, int value) {
        return equalTo(field, ColumnType.INTEGER, (long) value);
    }

    /**
     * Realm's query also offers or, groups, ranges and negation; this stub keeps only these
     * and-joined equalities.
     */
    private RealmQuery<E> equalTo(String field, ColumnType type, Object value) {
        fields.add(resolve(field, type));
        values.add(value);
        return this;
    }

    /** Column indices along the path; throws IllegalArgumentException for an unknown field or wrong type. */
    private long[] resolve(String field, ColumnType type) {
        String[] names = field.split("\\.");
        long[] path = new long[names.length];
        Table current = table;
        for (int i = 0; i < names.length; i++) {
            path[i] = current.getColumnIndex(names[i]);
            if (path[i] < 0) {
                throw new IllegalArgumentException("Field '" + field + "' does not exist.");
            }
            ColumnType columnType = current.getColumnType(path[i]);
            if (i < names.length - 1) {
                if (columnType != ColumnType.LINK) {
                    throw new IllegalArgumentException("'" + names[i] + "' in '" + field + "' is not a link.");
                }
                current = current.getLinkTarget(path[i]);
            } else if (type != null ? columnType != type : !SORTABLE.contains(columnType)) {
                throw new IllegalArgumentException("Field '" + field + "': type " + columnType + " cannot be used here.");
            }
        }
        return path;
    }

    /** The value at the end of the path (String, Long, Boolean or Float); null across a null link or for a removed row. */
    private static Object value(Row row, long[] path) {
        if (!row.isAttached()) {
            return null;
        }
        for (int i = 0; i < path.length - 1; i++) {
            if (row.isNullLink(path[i])) {
                return null;
            }
            row = row.getTable().getLinkTarget(path[i]).getUncheckedRow(row.getLink(path[i]));
        }
        long column = path[path.length - 1];
        switch (row.getTable().getColumnType(column)) {
            case STRING: return row.getString(column);
            case INTEGER: return row.getLong(column);
            case BOOLEAN: return row.getBoolean(column);
            default: return row.getFloat(column);
        }
    }

    /** Indices of the matching rows, in table order. */
    List<Long> evaluate() {
        List<Long> result = new ArrayList<Long>();
        rows:
        for (long i = 0; i < table.size(); i++) {
            Row row = table.getUncheckedRow(i);
            if (!row.isAttached()) {
                continue;
            }
            for (int k = 0; k < fields.size(); k++) {
                if (!Objects.equals(values.get(k), value(row, fields.get(k)))) {
                    continue rows;
                }
            }
            result.add(i);
        }
        return result;
    }

    /** Stable sort of row indices by the given fields (null values sort first). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void sort(List<Long> rows, String[] sortFields, boolean[] ascending) {
        if (sortFields == null) {
            return;
        }
        final long[][] paths = new long[sortFields.length][];
        for (int k = 0; k < sortFields.length; k++) {
            paths[k] = resolve(sortFields[k], null);
        }
        rows.sort((a, b) -> {
            for (int k = 0; k < paths.length; k++) {
                Comparable x = (Comparable) value(table.getUncheckedRow(a), paths[k]);
                Comparable y = (Comparable) value(table.getUncheckedRow(b), paths[k]);
                int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                if (c != 0) {
                    return ascending[k] ? c : -c;
                }
            }
            return 0;
        });
    }

    long changeVersion() {
        return realm.transaction.getChangeVersion();
    }

    /** The first match in table order, or null. */
    public E findFirst() {
        realm.checkIfValid();
        List<Long> rows = evaluate();
        return rows.isEmpty() ? null : realm.get(clazz, rows.get(0));
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(this, null, null);
    }

    public RealmResults<E> findAllSorted(String field) {
        return findAllSorted(field, RealmResults.SORT_ORDER_ASCENDING);
    }

    public RealmResults<E> findAllSorted(String field, boolean ascending) {
        return new RealmResults<E>(this, new String[]{field}, new boolean[]{ascending});
    }

    public RealmResults<E> findAllSorted(String field1, boolean ascending1, String field2, boolean ascending2) {
        return new RealmResults<E>(this, new String[]{field1, field2}, new boolean[]{ascending1, ascending2});
    }

    public long count() {
        realm.checkIfValid();
        return evaluate().size();
    }
}
