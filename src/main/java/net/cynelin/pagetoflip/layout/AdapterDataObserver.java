package net.cynelin.pagetoflip.layout;

import android.database.DataSetObserver;

/**
 * Passes the data set callbacks of an adapter on to a listener, so a view that is not an
 * AdapterView can follow its adapter.
 */
public class AdapterDataObserver extends DataSetObserver {

    /**
     * Must not be null; every callback goes straight to it.
     */
    private final AdapterListener mListener;

    public AdapterDataObserver(AdapterListener listener) {
        mListener = listener;
    }

    @Override
    public void onChanged() {
        // Data changed; the view should reread the adapter.
        mListener.onChanged();
    }

    @Override
    public void onInvalidated() {
        // Data no longer valid; the view should drop what it shows.
        mListener.onInvalidated();
    }

    /**
     * Receives the adapter's changes.
     */
    public interface AdapterListener {
        void onChanged();

        void onInvalidated();
    }
}
