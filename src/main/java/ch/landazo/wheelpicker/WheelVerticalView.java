package ch.landazo.wheelpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

/**
 * A wheel whose items are stacked top to bottom; dragging up moves to the following items.
 */
public class WheelVerticalView extends AbstractWheelView {

    public WheelVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    protected float getMotionPosition(MotionEvent event) {
        // Measured from the wheel's top edge, so the first row starts at 0.
        return event.getY();
    }

    @Override
    protected int getBaseDimension() {
        // This is 0 before layout, and then touches select nothing.
        return getHeight();
    }

    @Override
    protected LayoutParams createItemLayoutParams() {
        // Equal rows when the wheel's height is fixed, the items' own height otherwise.
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
    }
}
