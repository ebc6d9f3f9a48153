package ch.landazo.wheelpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ch.landazo.wheelpicker.adapters.WheelViewAdapter;

/**
 * Base of the wheel pickers: holds the adapter, the current item and the number of visible
 * items, and notifies the scrolling listeners. Subclasses show the items.
 */
public abstract class AbstractWheel extends LinearLayout {

    protected WheelViewAdapter mViewAdapter;
    protected int mCurrentItem = 0;
    /**
     * Number of rows shown; it stays 4 unless setVisibleItems changes it.
     */
    protected int mVisibleItems = 4;

    private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<>();

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        mViewAdapter = viewAdapter;
        // A selection past the new adapter's end falls back to 0: item 7 with a 5-item adapter
        // becomes 0. A null adapter counts as 0 items.
        if (mCurrentItem >= getItemsCount()) {
            mCurrentItem = 0;
        }
        updateItems();
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        updateItems();
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /**
     * Selects the item at index; an index outside the adapter's items is ignored. The wheel moves
     * at once, animated or not.
     */
    public void setCurrentItem(int index, boolean animated) {
        // The same index returns early, so nothing is redrawn. Listeners are not told of a change
        // made here; they hear only scroll start and finish.
        if (index < 0 || index >= getItemsCount() || index == mCurrentItem) {
            return;
        }
        mCurrentItem = index;
        updateItems();
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        // Listeners are not deduplicated, so one added twice is called twice.
        mScrollingListeners.add(listener);
    }

    protected int getItemsCount() {
        return mViewAdapter == null ? 0 : mViewAdapter.getItemsCount();
    }

    protected void notifyScrollingListenersAboutStart() {
        for (OnWheelScrollListener listener : mScrollingListeners) {
            listener.onScrollingStarted(this);
        }
    }

    protected void notifyScrollingListenersAboutEnd() {
        for (OnWheelScrollListener listener : mScrollingListeners) {
            listener.onScrollingFinished(this);
        }
    }

    /**
     * Shows the items around the current one again.
     */
    protected abstract void updateItems();
}
