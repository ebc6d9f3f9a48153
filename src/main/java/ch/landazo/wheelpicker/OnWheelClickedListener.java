package ch.landazo.wheelpicker;

/**
 * Wheel clicked listener interface.
 * <p>
 * The onItemClicked() method is called whenever a wheel item is clicked
 */
public interface OnWheelClickedListener {

    /**
     * Callback method to be invoked when an item in this view has been
     * clicked.
     *
     * @param wheel     the wheel view whose state has changed
     * @param itemIndex the index of the clicked item
     */
    void onItemClicked(AbstractWheel wheel, int itemIndex);
}
