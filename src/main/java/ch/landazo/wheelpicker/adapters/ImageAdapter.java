/*
 * Supplies square image views for a Gallery from either an array of bitmaps or an array of
 * drawable resource ids. The constructor that is called picks the array and records the choice in
 * mSource. getCount and getView switch on that choice, and getItem and getItemId just echo the
 * position. Each view is an image stretched to 105dp square inside a padded RelativeLayout.
 */
package ch.landazo.wheelpicker.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class ImageAdapter extends BaseAdapter {
    int mGalleryItemBackground;
    private Context mContext;
    private int[] mImageIds;
    private Bitmap[] mBitmaps;
    private Resources mResources;
    /**
     * Only the constructors set this; whichever array it does not name stays unset and is never
     * read.
     */
    private Source mSource;

    private enum Source {
        Bitmap,
        Resource
    }

    public ImageAdapter(Context c, Resources res, Bitmap[] bitmaps) {
        mSource = Source.Bitmap;
        mBitmaps = bitmaps;
        mContext = c;
        mResources = res;
    }

    public ImageAdapter(Context c, Resources res, int[] images) {
        mSource = Source.Resource;
        mImageIds = images;
        mContext = c;
        mResources = res;
    }

    public int getCount() {
        switch (mSource) {
            case Bitmap:
                return mBitmaps.length;
            case Resource:
                return mImageIds.length;
            default:
                return 0;
        }
    }

    /**
     * Returns the boxed position, not the image, in the same way that the item id is the position.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * convertView is ignored, so each call builds a new view pair; position must be below
     * getCount, or the array read throws.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = new ImageView(mContext);

        // Converts dp to pixels by multiplying by the screen density and truncating; at density
        // 1.5, 105dp is 157.5 and becomes 157px, and 14dp becomes 21px.
        final int imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 105, mResources.getDisplayMetrics());
        final int padding_left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, mResources.getDisplayMetrics());
        final int padding_right = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14, mResources.getDisplayMetrics());
        final int padding_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, mResources.getDisplayMetrics());

        switch (mSource) {
            case Bitmap:
                imageView.setImageBitmap(mBitmaps[position]);
                break;
            case Resource:
                imageView.setImageResource(mImageIds[position]);
                break;
        }

        imageView.setLayoutParams(new Gallery.LayoutParams(imageWidth, imageWidth));
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // The wrapper's padding spaces neighbouring images: 14dp on each side and 10dp on top,
        // with no padding at the bottom.
        RelativeLayout borderImgage = new RelativeLayout(mContext);
        borderImgage.setPadding(padding_left, padding_top, padding_right, 0);
        borderImgage.addView(imageView);
        return borderImgage;
    }
}
