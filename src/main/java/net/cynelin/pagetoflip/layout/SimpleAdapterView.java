package net.cynelin.pagetoflip.layout;

import android.widget.BaseAdapter;

/**
 * A view that shows the items of a BaseAdapter.
 */
public interface SimpleAdapterView {
    /**
     * The view shows this adapter's items from then on.
     */
    void setAdapter(BaseAdapter adapter);
}
