// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm;

import io.realm.internal.LinkView;

import java.util.AbstractList;

/** A managed object's list field, read and written straight through its link list. */
public class RealmList<E extends RealmObject> extends AbstractList<E> {
    private final Class<E> clazz;
    private final LinkView view;
    private final Realm realm;

    RealmList(Class<E> clazz, LinkView view, Realm realm) {
        this.clazz = clazz;
        this.view = view;
        this.realm = realm;
    }

    /** Appends; the object must be managed (created by the Realm). */
    @Override
    public boolean add(E object) {
        realm.checkIfValid();
        // A null object throws NullPointerException here; Realm throws IllegalArgumentException.
        if (object.row == null || !object.row.isAttached()) {
            throw new IllegalArgumentException("Only objects managed by a Realm can be added to a RealmList");
        }
        view.add(object.row.getIndex());
        modCount++;
        return true;
    }

    @Override
    public E get(int location) {
        realm.checkIfValid();
        return realm.get(clazz, view.getTargetRowIndex(location));
    }

    @Override
    public int size() {
        realm.checkIfValid();
        return (int) view.size();
    }

    /** Removes the entry only; the object stays in the Realm. */
    @Override
    public E remove(int location) {
        E removed = get(location);
        view.remove(location);
        modCount++;
        return removed;
    }

    @Override
    public void clear() {
        realm.checkIfValid();
        view.clear();
        modCount++;
    }
}
