package ch.landazo.wheelpicker.adapters;

import android.content.Context;

/**
 * Wheel adapter showing the items of an array as text.
 *
 * @param <T> the type of the items
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

    private final T[] mItems;

    public ArrayWheelAdapter(Context context, T[] items) {
        super(context);
        // The array is held, not copied, so edits to it show at the wheel's next update.
        mItems = items;
    }

    @Override
    public int getItemsCount() {
        return mItems.length;
    }

    @Override
    protected CharSequence getItemText(int index) {
        // A null element shows as "null".
        return String.valueOf(mItems[index]);
    }
}
