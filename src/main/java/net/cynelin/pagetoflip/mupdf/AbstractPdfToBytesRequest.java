/*
 * Supplies a PDF's bytes to waiting listeners: decodePdf delivers them to onDecodePdf, which keeps
 * them and calls each listener registered through getBytes with its tag. Later getBytes calls are
 * answered at once from the kept bytes. destroy stops further storing and delivery.
 */
package net.cynelin.pagetoflip.mupdf;

import java.util.WeakHashMap;

public abstract class AbstractPdfToBytesRequest implements Runnable, OnDecodePdfListener {

    private boolean mDestroyed;

    protected AbstractPdfToBytesRequest() {
        mDestroyed = false;
    }

    protected abstract void decodePdf(OnDecodePdfListener listener);

    @Deprecated
    @Override
    public void run() {
        if (!mDestroyed) {
            decodePdf(this);
        }
    }


    private byte[] mBytes;

    @Override
    public void onDecodePdf(byte[] bytes) {
        if (!mDestroyed) {
            mBytes = bytes;
        }
        for (OnBytesListener listener : mListeners.keySet()) {
            if (!mDestroyed) {
                listener.onBytes(mBytes, mListeners.get(listener));
            }
        }
    }

    /**
     * Listeners are weak keys, so one no longer referenced elsewhere can drop out before the bytes
     * arrive.
     */
    private final WeakHashMap<OnBytesListener, Object> mListeners = new WeakHashMap<OnBytesListener, Object>();

    void getBytes(OnBytesListener listener, Object tag) {
        if (mBytes == null) {
            mListeners.put(listener, tag);
        } else {
            listener.onBytes(mBytes, tag);
        }
    }

    void destroy() {
        mDestroyed = true;
        mBytes = null;
    }

    static interface OnBytesListener {

        public void onBytes(byte[] bytes, Object tag);
    }
}
