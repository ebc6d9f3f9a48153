// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm.internal;

/** A row's link list column: the row indices of the linked rows, in list order. */
public class LinkView {
    private final Row row;
    private final long column;

    LinkView(Row row, long column) {
        this.row = row;
        this.column = column;
    }

    public long size() {
        return row.linkList(column).size();
    }

    public long getTargetRowIndex(long position) {
        return row.linkList(column).get((int) position);
    }

    public void add(long rowIndex) {
        row.getTable().checkWritable();
        row.linkList(column).add(rowIndex);
    }

    public void remove(long position) {
        row.getTable().checkWritable();
        row.linkList(column).remove((int) position);
    }

    public void clear() {
        row.getTable().checkWritable();
        row.linkList(column).clear();
    }
}
