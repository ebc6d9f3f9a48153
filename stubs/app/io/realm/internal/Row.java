// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm.internal;

import java.util.List;

/**
 * One row of a table. The same Row object stands for its row for the table's lifetime; after the
 * row is removed it is detached and every value access throws IllegalStateException.
 */
public class Row {
    private final Table table;
    private final long index;
    volatile Object[] values;
    volatile boolean attached = true;

    Row(Table table, long index, Object[] values) {
        this.table = table;
        this.index = index;
        this.values = values;
    }

    public Table getTable() {
        return table;
    }

    public long getIndex() {
        return index;
    }

    public boolean isAttached() {
        return attached;
    }

    private Object get(long column) {
        if (!attached) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted?");
        }
        return values[(int) column];
    }

    private void set(long column, Object value) {
        table.checkWritable();
        get(column);
        values[(int) column] = value;
    }

    public String getString(long column) {
        return (String) get(column);
    }

    /** null is stored as "", the value an unset string reads as. */
    public void setString(long column, String value) {
        set(column, value == null ? "" : value);
    }

    public long getLong(long column) {
        return (Long) get(column);
    }

    public void setLong(long column, long value) {
        set(column, value);
    }

    public boolean getBoolean(long column) {
        return (Boolean) get(column);
    }

    public void setBoolean(long column, boolean value) {
        set(column, value);
    }

    public float getFloat(long column) {
        return (Float) get(column);
    }

    public void setFloat(long column, float value) {
        set(column, value);
    }

    /** Returns a copy, so changing the array does not change the stored value. */
    public byte[] getBinaryByteArray(long column) {
        byte[] value = (byte[]) get(column);
        return value == null ? null : value.clone();
    }

    public void setBinaryByteArray(long column, byte[] value) {
        set(column, value == null ? null : value.clone());
    }

    /** Index of the linked row in the link target table, or -1 for a null link. */
    public long getLink(long column) {
        Long value = (Long) get(column);
        return value == null ? -1 : value;
    }

    public void setLink(long column, long rowIndex) {
        set(column, rowIndex);
    }

    public boolean isNullLink(long column) {
        return get(column) == null;
    }

    public void nullifyLink(long column) {
        set(column, null);
    }

    public LinkView getLinkList(long column) {
        get(column);
        return new LinkView(this, column);
    }

    @SuppressWarnings("unchecked")
    List<Long> linkList(long column) {
        return (List<Long>) get(column);
    }
}
