// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A table of typed columns. Rows keep their index for life: a removed row stays in place as a
 * detached tombstone (size() counts it), so rows held by live objects never shift. Removing a row
 * nulls the links to it and drops it from every link list.
 */
public class Table {
    static final class Column {
        final String name;
        final ColumnType type;
        final Table target;

        Column(String name, ColumnType type, Table target) {
            this.name = name;
            this.type = type;
            this.target = target;
        }
    }

    static final class Snapshot {
        final List<Column> columns;
        final Object[][] values;
        final boolean[] attached;

        Snapshot(List<Column> columns, Object[][] values, boolean[] attached) {
            this.columns = columns;
            this.values = values;
            this.attached = attached;
        }
    }

    private final ImplicitTransaction store;
    private final String name;
    final List<Column> columns = new CopyOnWriteArrayList<Column>();
    final List<Row> rows = new CopyOnWriteArrayList<Row>();

    Table(ImplicitTransaction store, String name) {
        this.store = store;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    void checkWritable() {
        store.checkWritable();
    }

    public long getColumnCount() {
        return columns.size();
    }

    public String getColumnName(long columnIndex) {
        return columns.get((int) columnIndex).name;
    }

    public ColumnType getColumnType(long columnIndex) {
        return columns.get((int) columnIndex).type;
    }

    public Table getLinkTarget(long columnIndex) {
        return columns.get((int) columnIndex).target;
    }

    /** Returns -1 when there is no column of that name. */
    public long getColumnIndex(String columnName) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).name.equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    public long addColumn(ColumnType type, String columnName) {
        return add(new Column(columnName, type, null));
    }

    public long addColumnLink(ColumnType type, String columnName, Table target) {
        if (type != ColumnType.LINK && type != ColumnType.LINK_LIST) {
            throw new IllegalArgumentException("Not a link type: " + type);
        }
        return add(new Column(columnName, type, target));
    }

    private long add(Column column) {
        checkWritable();
        if (getColumnIndex(column.name) != -1) {
            throw new IllegalArgumentException("Column '" + column.name + "' already exists in " + name);
        }
        for (Row row : rows) {
            Object[] values = Arrays.copyOf(row.values, row.values.length + 1);
            values[values.length - 1] = defaultValue(column.type);
            row.values = values;
        }
        columns.add(column);
        return columns.size() - 1;
    }

    public void removeColumn(long columnIndex) {
        checkWritable();
        int index = (int) columnIndex;
        columns.remove(index);
        for (Row row : rows) {
            List<Object> values = new ArrayList<Object>(Arrays.asList(row.values));
            values.remove(index);
            row.values = values.toArray();
        }
    }

    /** The app's proxies only pass "" (no primary key), so there is nothing to keep. */
    public void setPrimaryKey(String columnName) {
    }

    /** Same column names and types in the same order, and links to tables of the same names. */
    public boolean hasSameSchema(Table other) {
        if (other.columns.size() != columns.size()) {
            return false;
        }
        for (int i = 0; i < columns.size(); i++) {
            Column a = columns.get(i);
            Column b = other.columns.get(i);
            if (!a.name.equals(b.name) || a.type != b.type
                    || (a.target != null && !a.target.getName().equals(b.target.getName()))) {
                return false;
            }
        }
        return true;
    }

    /** Number of rows, removed ones (detached) included. */
    public long size() {
        return rows.size();
    }

    public Row getUncheckedRow(long index) {
        return rows.get((int) index);
    }

    public long addEmptyRow() {
        checkWritable();
        Object[] values = new Object[columns.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = defaultValue(columns.get(i).type);
        }
        rows.add(new Row(this, rows.size(), values));
        return rows.size() - 1;
    }

    /** Detaches the row; links to it become null and link lists lose their entries for it. */
    public void remove(long index) {
        checkWritable();
        Row removed = rows.get((int) index);
        if (!removed.attached) {
            return;
        }
        removed.attached = false;
        Long target = index;
        for (Table table : store.tables()) {
            for (int c = 0; c < table.columns.size(); c++) {
                Column column = table.columns.get(c);
                if (column.target != this) {
                    continue;
                }
                for (Row row : table.rows) {
                    if (column.type == ColumnType.LINK && target.equals(row.values[c])) {
                        row.values[c] = null;
                    } else if (column.type == ColumnType.LINK_LIST) {
                        ((List<?>) row.values[c]).removeIf(target::equals);
                    }
                }
            }
        }
    }

    /** Detaches every row. */
    public void clear() {
        for (int i = 0; i < rows.size(); i++) {
            remove(i);
        }
    }

    static Object defaultValue(ColumnType type) {
        switch (type) {
            case STRING: return "";
            case INTEGER: return 0L;
            case BOOLEAN: return Boolean.FALSE;
            case FLOAT: return 0f;
            case BINARY: return new byte[0];
            case LINK_LIST: return new CopyOnWriteArrayList<Long>();
            default: return null;
        }
    }

    private static Object[] copy(Object[] values) {
        Object[] copy = values.clone();
        for (int i = 0; i < copy.length; i++) {
            if (copy[i] instanceof List) {
                copy[i] = new CopyOnWriteArrayList<Object>((List<?>) copy[i]);
            }
        }
        return copy;
    }

    Snapshot snapshot() {
        Object[][] values = new Object[rows.size()][];
        boolean[] attached = new boolean[values.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = copy(rows.get(i).values);
            attached[i] = rows.get(i).attached;
        }
        return new Snapshot(new ArrayList<Column>(columns), values, attached);
    }

    /** Puts the snapshot back in place; null (table created since) detaches everything. */
    void restore(Snapshot snapshot) {
        int count = snapshot == null ? 0 : snapshot.values.length;
        for (int i = rows.size() - 1; i >= count; i--) {
            rows.remove(i).attached = false;
        }
        columns.clear();
        if (snapshot != null) {
            columns.addAll(snapshot.columns);
        }
        for (int i = 0; i < count; i++) {
            Row row = rows.get(i);
            row.values = snapshot.values[i];
            row.attached = snapshot.attached[i];
        }
    }
}
