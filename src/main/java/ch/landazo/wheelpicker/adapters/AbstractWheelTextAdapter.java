/*
 * Builds wheel rows by inflating one item layout and writing each item's text into a text view
 * inside it. Subclasses supply only the item texts and the count. Both resource ids must be set
 * before the first row is built.
 */
package ch.landazo.wheelpicker.adapters;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Wheel adapter whose items are an item layout with a text view showing each item's text.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

    /**
     * Typeface for the item texts; null keeps the item layout's own.
     */
    public static Typeface defaultTextTypeface;

    protected Context mContext;
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    private int mItemResource;
    private int mItemTextResource;
    private Typeface mTextTypeface;

    protected AbstractWheelTextAdapter(Context context) {
        mContext = context;
    }

    /**
     * @return the text of the item at index
     */
    protected abstract CharSequence getItemText(int index);

    public void setItemResource(int itemResource) {
        mItemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        mItemTextResource = itemTextResource;
    }

    public void setTextTypeface(Typeface typeface) {
        mTextTypeface = typeface;
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        return bindText(convertView, parent, getItemText(index));
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        // Rows outside the item range are built from the same layout with empty text, so filler
        // rows are the same kind of view as real ones.
        return bindText(convertView, parent, "");
    }

    private View bindText(View convertView, ViewGroup parent, CharSequence text) {
        // A view that is passed in is reused as is, so it must come from the same item layout.
        // Otherwise the layout is inflated without attaching it, because the wheel adds the row
        // itself.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(mItemResource, parent, false);
        TextView textView = (TextView) view.findViewById(mItemTextResource);
        textView.setText(text);
        // A null typeface leaves whatever typeface the text view already has, including one set
        // earlier on a reused view.
        if (mTextTypeface != null) {
            textView.setTypeface(mTextTypeface);
        }
        return view;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }
}
