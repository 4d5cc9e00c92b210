package android.support.v4.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;

/**
 * Implementation of {@link ViewPager} that features a workaround for true saving of state information. Overrides
 * ViewPager.
 */
public class SaveStateViewPager extends ViewPager {
    /**
     * -1 means no item has been set on this instance yet. Restoring then keeps the position stored
     * in the saved state.
     */
    private int savePosition = -1;

    /**
     * Instantiates a new sample state view pager override.
     *
     * @param context
     *            the context
     * @param attrs
     *            the attrs
     */
    public SaveStateViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new sample state view pager override.
     *
     * @param context
     *            the context
     */
    public SaveStateViewPager(Context context) {
        this(context, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.view.ViewPager#setCurrentItemInternal(int, boolean,
     * boolean, int)
     */
    @Override
    public void setCurrentItemInternal(int item, boolean smoothScroll, boolean always, int velocity) {
        super.setCurrentItemInternal(item, smoothScroll, always, velocity);
        // Recorded after the superclass call, so it holds the last item requested on this
        // instance, including items set before state is restored.
        this.savePosition = item;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.view.ViewGroup#onRestoreInstanceState(android.os.Parcelable)
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
        } else {
            // Restore the last selected position instead of the saved one
            SavedState ss = (SavedState) state;
            // The parceled position is replaced only when this instance has already set an item.
            // Otherwise the saved position is used as it is.
            if (this.savePosition > -1) {
                ss.position = this.savePosition;
            }
            super.onRestoreInstanceState(ss);
        }

    }
}
