package ch.landazo.wheelpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A wheel made of the adapter's item views, one row per visible item, with the current item in
 * the middle row and the others faded. A tap selects the tapped item; a drag moves the wheel by
 * whole items, reported to the scrolling listeners as one start and one finish. Subclasses give
 * the direction of the wheel.
 */
public abstract class AbstractWheelView extends AbstractWheel {

    private static final float ALPHA_OTHER_ITEMS = 0.35f;

    private final int mTouchSlop;
    private float mTouchStart;
    private int mTouchStartItem;
    private boolean mScrolling;

    public AbstractWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * @return the position of the event along the wheel
     */
    protected abstract float getMotionPosition(MotionEvent event);

    /**
     * @return the size of the wheel along its direction
     */
    protected abstract int getBaseDimension();

    protected abstract LayoutParams createItemLayoutParams();

    private int getFirstVisibleItem() {
        // Puts the current item in the middle row: with 5 rows and item 7 current, the rows show
        // 5..9. With 4 rows, (4 - 1) / 2 = 1, so item 7 is the second of 6..9.
        return mCurrentItem - (mVisibleItems - 1) / 2;
    }

    @Override
    protected void updateItems() {
        // Every update discards the rows and inflates new ones, since null is passed as
        // convertView.
        removeAllViews();
        if (mViewAdapter == null) {
            return;
        }
        int count = getItemsCount();
        int first = getFirstVisibleItem();
        for (int index = first; index < first + mVisibleItems; index++) {
            // Rows past either end of the list get an empty view, which keeps the current item in
            // its row.
            View item = index >= 0 && index < count
                    ? mViewAdapter.getItem(index, null, this)
                    : mViewAdapter.getEmptyItem(null, this);
            item.setAlpha(index == mCurrentItem ? 1f : ALPHA_OTHER_ITEMS);
            addView(item, createItemLayoutParams());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The wheel takes every touch and works out the tapped row itself.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mViewAdapter == null) {
            return true;
        }
        float position = getMotionPosition(event);
        // 200 px over 4 rows gives 50 px per row. Before layout this is 0, and touches then change
        // nothing.
        int itemSize = getChildCount() == 0 ? 0 : getBaseDimension() / getChildCount();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStart = position;
                mTouchStartItem = mCurrentItem;
                mScrolling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mScrolling && Math.abs(position - mTouchStart) > mTouchSlop) {
                    mScrolling = true;
                    notifyScrollingListenersAboutStart();
                }
                if (mScrolling && itemSize > 0) {
                    // Measured from the touch-down point, not from the last move: 120 px toward
                    // the start with 50 px rows gives round(2.4) = 2 items further, clamped to the
                    // list.
                    int target = mTouchStartItem + Math.round((mTouchStart - position) / itemSize);
                    setCurrentItem(Math.max(0, Math.min(getItemsCount() - 1, target)));
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mScrolling) {
                    mScrolling = false;
                    notifyScrollingListenersAboutEnd();
                } else if (itemSize > 0 && position >= 0) {
                    // At 130 px with 50 px rows this is row 2. Empty rows map to indexes outside
                    // the list, which are ignored.
                    int index = getFirstVisibleItem() + (int) (position / itemSize);
                    setCurrentItem(index);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mScrolling) {
                    mScrolling = false;
                    notifyScrollingListenersAboutEnd();
                }
                break;
        }
        return true;
    }
}
