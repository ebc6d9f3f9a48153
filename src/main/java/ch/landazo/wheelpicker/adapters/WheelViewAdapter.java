package ch.landazo.wheelpicker.adapters;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel adapter interface.
 * <p>
 * There are two approaches to build a virtual wheel adapter: "wrapping" approach and "calculating"
 * approach.
 * <p>
 * The first "wrapping" approach allows to wrap and extend an existing adapter. "Wrapped" adapter
 * should just count all items via getItemsCount() and allow to get View for every valid item in
 * the adapter; wheel view will care about checking item indexes and wrapping them.
 * <p>
 * The second "calculating" approach is simple as well; in this case you should just check indexes
 * passed to getItem() method and show/hide corresponding items in your wheel view code.
 */
public interface WheelViewAdapter {

    /**
     * Gets items count
     *
     * @return the count of wheel items
     */
    int getItemsCount();

    /**
     * Get a View that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file.
     *
     * @param index       The index of the item for which to create the view.
     * @param convertView The old view to reuse, if possible. Note: You should check that this view
     *                    is non-null and can be converted to the proper layout type before using it.
     * @param parent      The parent that this view will eventually be attached to.
     * @return A View corresponding to the data at the specified position.
     */
    View getItem(int index, View convertView, ViewGroup parent);

    /**
     * Gets the "empty"-item View
     *
     * @param convertView    the old view to reuse if possible
     * @param parent         the parent that this view will eventually be attached to
     * @return the empty item view
     */
    View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     *
     * @param observer the object that gets notified when the data set changes.
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this adapter.
     *
     * @param observer the object to unregister.
     */
    void unregisterDataSetObserver(DataSetObserver observer);
}
