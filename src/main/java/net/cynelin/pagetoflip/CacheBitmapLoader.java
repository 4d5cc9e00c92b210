/*
 * Supplies page bitmaps to a page-flip view. It serves them from a BitmapCache when it can, and
 * otherwise renders them on worker threads. On a cache miss, a PreViewRequest thread first hands
 * over a preview. Then mBitmapProvider renders the full page and reports it to onBitmap, which
 * caches and forwards it. The page and size of the last four-argument getBitmap call are kept so
 * that preLoad can render neighbouring pages at that size. PreLoadHandler runs on its own
 * HandlerThread and is given this loader. It is stopped at each request and started again once a
 * full page is delivered.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.HandlerThread;

import net.cynelin.pagecurl.AbstractBitmapLoader;
import net.cynelin.pagetoflip.content.Document;

public class CacheBitmapLoader extends AbstractPageToFlipBitmapLoader {

    /**
     * Pages are stored by page number alone, but every lookup also passes the requested width and
     * height.
     */
    private final BitmapCache mCache;
    private PreLoadHandler mPreLoadHandler;
    /**
     * Page and size of the last four-argument getBitmap call; preLoad searches around this page at
     * this size.
     */
    private int mLastPageNumber, mLastWidth, mLastHeight;

    protected CacheBitmapLoader(Activity context, Document document, AbstractBitmapLoader.OnLoadBitmapListener listener) {
        super(context, document, listener);
        mCache = new BitmapCache(context.getApplicationContext());
        // The preload handler gets its own started thread, and onDestroy quits that thread's
        // looper.
        HandlerThread preLoadHandlerThread = new HandlerThread("PreLoadHandlerThread");
        preLoadHandlerThread.start();
        mPreLoadHandler = new PreLoadHandler(this, preLoadHandlerThread);
    }

    @Override
    public void getBitmap(final int pageNumber, final int width, final int height, final Object tag) {
        // Rejects pages outside 0 to page count minus 1 before any state is changed.
        if (pageNumber < 0 || pageNumber >= mDocument.getPageCount()) {
            throw new IndexOutOfBoundsException("pageNumber: " + pageNumber);
        }
        // Preloading pauses while a requested page is pending. It resumes once the page is
        // delivered, either from the cache branch below or through onBitmap.
        mPreLoadHandler.stopTimer();
        mLastWidth = width;
        mLastHeight = height;
        mLastPageNumber = pageNumber;

        mCache.setPriorityCenter(pageNumber);
        Bitmap bitmap = mCache.get(pageNumber, width, height);
        if (bitmap == null) {
            // On a cache miss, the preview work runs on a new thread. The full render is requested
            // only from the preview callback, so any preview reaches the listener before the full
            // page. The full page returns through onBitmap, which caches it.
            new Thread(new PreViewRequest(mContext, mDocument, pageNumber, width, height, new PreViewRequest.OnPreViewListener() {
                @Override
                public void onPreView(Bitmap bitmap) {
                    if(bitmap != null)
                        mListener.onLoadPreview(pageNumber, bitmap, tag);
                    mBitmapProvider.getBitmap(pageNumber, width, height, tag, CacheBitmapLoader.this);
                }
            })).start();
        } else {
            mListener.onLoadBitmap(pageNumber, bitmap, tag);
            mPreLoadHandler.startTimer();
        }
    }

    /**
     * This variant neither records the page for preload nor adds rendered pages to the cache;
     * results from the provider go straight to the given listener.
     */
    @Override
    public void getBitmap(final int pageNumber, final int width, final int height, final Object tag, final AbstractBitmapLoader.OnLoadBitmapListener listener) {
        if (pageNumber < 0 || pageNumber >= mDocument.getPageCount()) {
            throw new IndexOutOfBoundsException("pageNumber: " + pageNumber);
        }
        mPreLoadHandler.stopTimer();
        Bitmap bitmap = mCache.get(pageNumber, width, height);
        if (bitmap == null) {
            new Thread(new PreViewRequest(mContext, mDocument, pageNumber, width, height, new PreViewRequest.OnPreViewListener() {
                @Override
                public void onPreView(Bitmap bitmap) {
                    if(bitmap != null)
                        listener.onLoadPreview(pageNumber, bitmap, tag);
                    mBitmapProvider.getBitmap(pageNumber, width, height, tag, new OnBitmapProviderListener() {
                        @Override
                        public void onBitmap(int pageNumber, Bitmap bitmap, Object tag) {
                            listener.onLoadBitmap(pageNumber, bitmap, tag);
                        }
                    });
                }
            })).start();
        } else {
            listener.onLoadBitmap(pageNumber, bitmap, tag);
        }

    }

    /**
     * Partial renders always go through the provider, with no cache lookup and no preview.
     */
    @Override
    public void getBitmap(final int pageNumber, final int width, final int height, Rect part, final Object tag, final AbstractBitmapLoader.OnLoadBitmapListener listener) {
        if (pageNumber < 0 || pageNumber >= mDocument.getPageCount()) {
            throw new IndexOutOfBoundsException("pageNumber: " + pageNumber);
        }
        mPreLoadHandler.stopTimer();

        mBitmapProvider.getBitmap(pageNumber, width, height, part, tag, new OnBitmapProviderListener() {
            @Override
            public void onBitmap(int pageNumber, Bitmap bitmap, Object tag) {
                listener.onLoadBitmap(pageNumber, bitmap, tag);
            }
        });
    }

    @Override
    public void onBitmap(final int pageNumber, Bitmap bitmap, final Object tag) {
        // The result is stored before it is forwarded, so a later request for this page can be
        // served from the cache. A null result stops the preload timer instead of restarting it.
        mCache.add(pageNumber, bitmap);
        mListener.onLoadBitmap(pageNumber, bitmap, tag);
        if(bitmap == null) {
            mPreLoadHandler.stopTimer();
        } else {
            mPreLoadHandler.startTimer();
        }
    }

    @Override
    public void onDestroy() {
        // Empties the cache and quits the preload thread's looper, so no preload work runs after
        // the loader is gone.
        super.onDestroy();
        mCache.evictAll();
        mPreLoadHandler.stopTimer();
        mPreLoadHandler.getLooper().quit();
    }

    /**
     * Renders at most one missing page per call, alternating next and previous from distance 1 to
     * 4. For last page 10 the order checked is 11, 9, 12, 8, and so on.
     */
    public void preLoad() {
        // Breaks after the first request, because that result returns through onBitmap, which
        // restarts the preload timer.
        for(int i=1; i<5; i++) {
            int nextPage = mLastPageNumber+i;
            // The upper bound drops pages past the end. For example, with last page 9 of 10, only
            // the previous pages 8, 7, 6 and 5 can be requested.
            if (nextPage > 0 && nextPage < mDocument.getPageCount() && mCache.get(nextPage, mLastWidth, mLastHeight) == null) {
                mBitmapProvider.getBitmap(nextPage, mLastWidth, mLastHeight, null, this);
                break;
            }
            int previousPage = mLastPageNumber-i;
            if (previousPage >= 0 && previousPage < mDocument.getPageCount() && mCache.get(previousPage, mLastWidth, mLastHeight) == null) {
                mBitmapProvider.getBitmap(previousPage, mLastWidth, mLastHeight, null, this);
                break;
            }
        }
    }
}
