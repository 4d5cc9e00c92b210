/*
 * A table layout that mirrors the items of a BaseAdapter as child rows. setAdapter registers an
 * observer and builds the rows, and every change or invalidation rebuilds them. A rebuild removes
 * surplus rows from the end, offers each existing row back to the adapter for reuse, and appends
 * any rows that are missing.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TableLayout;

import net.cynelin.pagetoflip.layout.AdapterDataObserver;
import net.cynelin.pagetoflip.layout.SimpleAdapterView;

public class MyDocumentsTable extends TableLayout implements SimpleAdapterView, AdapterDataObserver.AdapterListener {

    BaseAdapter adapter;

    public MyDocumentsTable(Context context) {
        super(context);
    }

    public MyDocumentsTable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void init() {

        View oldView;
        if (adapter != null) {
            // Trimming from the end leaves children 0..count-1 aligned with the adapter positions.
            while (getChildCount() > adapter.getCount()) {
                removeViewAt(getChildCount() - 1);
            }
            for(int i = 0; i < adapter.getCount(); i++) {
                oldView = getChildAt(i);
                // getChildAt returns null beyond the last child; since all earlier positions are
                // already filled, addView appends exactly at position i.
                if(oldView == null)
                    addView(adapter.getView(i, null, this));
                else {
                    View view = adapter.getView(i, oldView, this);
                    // The adapter may answer with a new view, e.g. for another kind of item.
                    if (view != oldView) {
                        removeViewAt(i);
                        addView(view, i);
                    }
                }
            }
        }
    }

    @Override
    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
        // The table rebuilds on the adapter's later notifications through this observer.
        adapter.registerDataSetObserver(new AdapterDataObserver(this));
        init();
    }

    @Override
    public void onChanged() {
        init();
    }

    @Override
    public void onInvalidated() {
        init();
    }

}
