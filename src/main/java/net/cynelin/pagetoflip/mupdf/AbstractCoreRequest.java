/*
 * Base of the units of work run against an open MuPDFCore: the core and a finish listener must be
 * set before run, which passes the core to useCore and then reports completion. Subclasses define
 * equality, plus similar and merge for folding another request into this one.
 */
package net.cynelin.pagetoflip.mupdf;

import com.artifex.mupdfdemo.MuPDFCore;

public abstract class AbstractCoreRequest implements Runnable {

    private MuPDFCore mCore;

    void setCore(MuPDFCore core) {
        mCore = core;
    }

    private OnCoreRequestFinishedListener mListener;

    void setListener(OnCoreRequestFinishedListener listener) {
        mListener = listener;
    }

    @Override
    public final void run() {
        try {
            useCore(mCore);
        } finally {
            // Always reports completion, which unblocks the wrapper's queue, also after an
            // exception in useCore.
            mListener.onRequestFinished();
        }
    }

    protected abstract void useCore(MuPDFCore core);

    protected abstract boolean similar(AbstractCoreRequest o);

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract int hashCode();

    protected abstract void merge(AbstractCoreRequest request);

    interface OnCoreRequestFinishedListener {

        public void onRequestFinished();

    }

}
