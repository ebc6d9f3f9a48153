// Stand-in for Realm Java 0.8x: in-memory store behind the members this app calls.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A list adapter over RealmResults. With automaticUpdate it calls notifyDataSetChanged after each
 * commit on its Realm's path: at once when the commit runs on the main thread, else posted to the
 * main looper. Adapters are held weakly.
 */
public abstract class RealmBaseAdapter<T extends RealmObject> extends BaseAdapter {
    private static final List<WeakReference<RealmBaseAdapter<?>>> AUTO_UPDATING = new ArrayList<WeakReference<RealmBaseAdapter<?>>>();

    protected LayoutInflater inflater;
    protected RealmResults<T> realmResults;
    private final String path;

    public RealmBaseAdapter(Context context, RealmResults<T> realmResults, boolean automaticUpdate) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        this.inflater = LayoutInflater.from(context);
        this.realmResults = realmResults;
        this.path = realmResults == null ? null : realmResults.getRealm().getPath();
        // Realm registers a change listener on the results' Realm, called on that Realm's looper
        // thread; this stub matches by store path and always notifies on the main thread.
        if (automaticUpdate && path != null) {
            synchronized (AUTO_UPDATING) {
                AUTO_UPDATING.add(new WeakReference<RealmBaseAdapter<?>>(this));
            }
        }
    }

    static void notifyCommit(String path) {
        final List<RealmBaseAdapter<?>> adapters = new ArrayList<RealmBaseAdapter<?>>();
        synchronized (AUTO_UPDATING) {
            for (Iterator<WeakReference<RealmBaseAdapter<?>>> it = AUTO_UPDATING.iterator(); it.hasNext(); ) {
                RealmBaseAdapter<?> adapter = it.next().get();
                if (adapter == null) {
                    it.remove();
                } else if (adapter.path.equals(path)) {
                    adapters.add(adapter);
                }
            }
        }
        if (adapters.isEmpty()) {
            return;
        }
        Runnable notify = () -> {
            for (RealmBaseAdapter<?> adapter : adapters) {
                adapter.notifyDataSetChanged();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run();
        } else {
            new Handler(Looper.getMainLooper()).post(notify);
        }
    }

    static void forgetAll() {
        synchronized (AUTO_UPDATING) {
            AUTO_UPDATING.clear();
        }
    }

    @Override
    public int getCount() {
        return realmResults == null ? 0 : realmResults.size();
    }

    @Override
    public T getItem(int i) {
        return realmResults == null ? null : realmResults.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /** Replaces the results and notifies the list. */
    public void updateRealmResults(RealmResults<T> queryResults) {
        this.realmResults = queryResults;
        notifyDataSetChanged();
    }
}
