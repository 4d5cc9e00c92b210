package net.cynelin.pagetoflip.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * A drop down selector that shows the chosen item and tells its listener when the user picks
 * another one. The item selected when the adapter is set is not reported, only later changes.
 */
public class DropDownView extends Spinner {

    private ItemChangeListener mItemChangeListener;

    /**
     * Position last reported to the listener (or set with the adapter); a selection of the same
     * position again is no change.
     */
    private int mReportedPosition = INVALID_POSITION;

    /**
     * Spinner also reports selections it makes itself, such as the initial one after layout;
     * comparing with mReportedPosition drops those.
     */
    private final AdapterView.OnItemSelectedListener mSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == mReportedPosition) {
                return;
            }
            mReportedPosition = position;
            if (mItemChangeListener != null) {
                // The listener may be unset; the position is still recorded.
                mItemChangeListener.onItemChange(getItemAtPosition(position));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // After nothing was selected, the next selection is reported even at the same position
            // as before.
            mReportedPosition = INVALID_POSITION;
        }
    };

    public DropDownView(Context context) {
        super(context);
        // Each constructor sets this listener; calling setOnItemSelectedListener from outside
        // would replace it and stop change reports.
        setOnItemSelectedListener(mSelectedListener);
    }

    public DropDownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemSelectedListener(mSelectedListener);
    }

    public DropDownView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnItemSelectedListener(mSelectedListener);
    }

    public void setItemChangeListener(ItemChangeListener listener) {
        mItemChangeListener = listener;
    }

    /**
     * Shows the adapter's items; its first item becomes the selection without being reported.
     */
    public void setAdapter(Adapter<?> adapter) {
        super.setAdapter(adapter);
        // The selection the adapter brings is recorded as reported, so it is not passed to the
        // listener; it is INVALID_POSITION for an empty adapter.
        mReportedPosition = getSelectedItemPosition();
    }

    /**
     * Called with the newly chosen item.
     */
    public interface ItemChangeListener {
        void onItemChange(Object item);
    }

    /**
     * Items for the drop down: each item's toString() goes into the text view with the given id,
     * in the given layout, for the selection as well as for the open list.
     */
    public static class Adapter<T> extends ArrayAdapter<T> {

        public Adapter(Context context, int layoutResourceId, int textViewResourceId, List<T> items) {
            super(context, layoutResourceId, textViewResourceId, items);
        }
    }
}
