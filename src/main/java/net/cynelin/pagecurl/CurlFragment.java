/*
 * Hosts the page-curl reader: a CurlView for pages, a TouchView for gestures and zoom, a
 * ZoomCanvas, a progress bar and an optional overlay from the PageProvider. onCreateView finds the
 * views; initWithPageProvider only registers for onLoadFinished, which stores the provider and
 * wires it in. The curl view is set up only once both OpenGL readiness (onReady) and the provider
 * have arrived, in either order. Two numberings are used: CurlView indices, and image numbers. In
 * two-page mode, index i shows images 2i-1 and 2i. All jumps go through setRealPageIndex, which
 * clamps the index, resets zoom, notifies listeners and feeds an optional back stack.
 */
package net.cynelin.pagecurl;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class CurlFragment extends Fragment implements ActivityProvider, PageProvider.RequestRendererListener,
        CurlView.SizeChangedObserver, CurlView.OpenGLReadyObserver, ChangeSideListener, OnPageChangeClickListener,
        CurlView.PageChangedObserver, PageProvider.OnLoadFinishedListener {

    /**
     * Name of the boolean intent extra that onCreateView reads to turn the back stack on.
     */
    public static String ARGS_BACK_STACK_ENABLED;

    private PageProvider mPageProvider;
    private FrameLayout mOverlayContainer;
    private CurlView mCurlView;
    /**
     * Holds "currentImageIndex" as an image number, taken from the saved bundle or written by
     * setPage. onSizeChanged reads it.
     */
    private Bundle mOldState;
    private MultiProgressbar mProgressBar;
    private ZoomCanvas mZoomCanvas;
    /**
     * The page last recorded by storeOldPage or onBackPressed; it is pushed when the view moves
     * away from it.
     */
    private int mOldIndex;
    /**
     * Stack of CurlView indices to return to; null when the back stack is disabled.
     */
    private ArrayList<Integer> mBackStack;
    private View mProgressOverlay;
    private OnPageChangedListener mOnPageChangedListener;
    private OnLastPageListener mOnLastPageListener;
    private boolean mOpenGlReady;
    private TouchView mTouchView;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves an image number, not a CurlView index. Two-page index 3 is stored as 6, and
        // onSizeChanged turns it back into (6+1)/2 = 3.
        outState.putInt("currentImageIndex", mCurlView.getViewMode() == PageProvider.SHOW_ONE_PAGE ? mCurlView
                .getCurrentIndex() : mCurlView.getCurrentIndex() * 2);

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        View innerContainer = inflater.inflate(R.layout.curl_fragment, container, false);
        mCurlView = (CurlView) innerContainer.findViewById(R.id.curl_view);
        mCurlView.setBackgroundColor(getResources().getColor(R.color.viewer_clear_color));

        mCurlView.setPageChangedObserver(this);
        mCurlView.setOpenGLReadyObserver(this);

        // An empty bundle lets setPage write to it and makes onSizeChanged read 0.
        mOldState = (bundle == null) ? new Bundle() : bundle;
        mBackStack = (getActivity().getIntent().getBooleanExtra(ARGS_BACK_STACK_ENABLED, false)) ? new ArrayList<Integer>()
                : null;
        mTouchView = (TouchView) innerContainer.findViewById(R.id.touch_view);
        mTouchView.setCurlView(mCurlView);
        mCurlView.setZoomSwitcher(mTouchView);

        mProgressBar = (MultiProgressbar) innerContainer.findViewById(R.id.progress_bar);
        mOverlayContainer = (FrameLayout) innerContainer.findViewById(R.id.overlay_container);
        mProgressOverlay = innerContainer.findViewById(R.id.progress_overlay);

        return innerContainer;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCurlView != null) {
            mCurlView.visible = true;
            mCurlView.requestRender();
        }
    }

    /**
     * Destroys any earlier provider. The new one becomes mPageProvider only in onLoadFinished, so
     * until then initCurlView does nothing. Returns silently when detached and throws on a null
     * provider.
     */
    public void initWithPageProvider(PageProvider pageProvider) {
        if (getActivity() == null) {
            return;
        }
        if (pageProvider == null) {
            throw new IllegalArgumentException("pageProvider == null");
        }
        if (mPageProvider != null) {
            mPageProvider.onDestroy();
            mPageProvider = null;
            // The zoom loads through the provider's bitmap loader, so the next provider gets its own.
            mZoomCanvas = null;
        }

        // Setup continues in onLoadFinished.
        pageProvider.setOnLoadFinishedListener(this);

    }

    @Override
    public void onLoadFinished(PageProvider pageProvider) {
        mPageProvider = pageProvider;
        initZoom(mCurlView.getCurrentIndex());
        mCurlView.setPageProvider(mPageProvider);
        mCurlView.setSizeChangedObserver(this);
        final AbstractOverlay overlay = mPageProvider.getOverlay();
        mPageProvider.setMultiProgressbar(mProgressBar);
        // Loading may end after the fragment has left its activity; there is nothing to show then.
        if (getActivity() == null) {
            return;
        }
        this.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // With no images, the provider's error handling runs instead of the reader.
                if(mPageProvider.getImageCount() <=0){
                    mPageProvider.resolveError(getActivity());
                }else {
                    // Drops any overlay left by an earlier provider before adding the new one.
                    mOverlayContainer.removeAllViews();
                    if (overlay != null) {
                        mOverlayContainer.addView(overlay);

                        overlay.setActivityProvider(CurlFragment.this);
                        overlay.setOnPageChangeClickListener(CurlFragment.this);
                        mCurlView.setAnimationObserver(overlay);

                        mTouchView.setOverlay(overlay);
                        mZoomCanvas.setOnZoomListener(overlay);
                    }
                    // Does nothing until onReady has set mOpenGlReady; onReady repeats this call
                    // later.
                    initCurlView();
                }
            }

        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mPageProvider != null) {
            mPageProvider.onDestroy();
        }
    }

    @Override
    public void requestRenderer() {
        mCurlView.requestRender();
    }

    @Override
    public void onError() {
        if (mPageProvider != null) {
            mPageProvider.resolveError(getActivity());
        }
    }

    @Override
    public void onSizeChanged(int w, int h) {
        int oldImageIndex = 0;
        if (mOldState != null) {
            oldImageIndex = mOldState.getInt("currentImageIndex");
        }
        if (w > h && !mPageProvider.isLandscapeFormat()) {
            mCurlView.setViewMode(PageProvider.SHOW_TWO_PAGES);
            mCurlView.setCurrentIndex((oldImageIndex + 1) / 2);
            mCurlView.setAllowLastPageCurl(mPageProvider.getImageCount() % 2 == 0);
        } else {
            mCurlView.setViewMode(PageProvider.SHOW_ONE_PAGE);
            mCurlView.setCurrentIndex(oldImageIndex);
            mCurlView.setAllowLastPageCurl(false);
        }
        // Rebinds the zoom canvas every time, since a provider change replaces it.
        mCurlView.setRenderListener(mZoomCanvas);
        mTouchView.setZoomCanvas(mZoomCanvas);
        callOnPageChangedListener(mCurlView.getCurrentIndex());
    }

    @Override
    public void onReady() {
        mOpenGlReady = true;
        mCurlView.setOpenGLReadyObserver(null);
        initCurlView();

    }

    private void initCurlView() {
        if (mOpenGlReady && mPageProvider != null) {
            // Applies the view mode and saved position for the current view size before the
            // margins and zoom are computed.
            onSizeChanged(mCurlView.getWidth(), mCurlView.getHeight());
            mCurlView.setMarginsFor(mPageProvider.getWidth(), mPageProvider.getHeight());
            initZoom(mCurlView.getCurrentIndex());
            // Toggling visibility must be done on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    mProgressOverlay.setVisibility(View.GONE);

                }
            });
        }

    }

    @Override
    public void setPage(int index) {

        // index is an image number. Storing it lets a later size change restore it. In two-page
        // mode, index/2 + index%2 maps image 5 to 3 and image 4 to 2, matching onSizeChanged.
        mOldState.putInt("currentImageIndex", index);
        if (mCurlView != null) {
            int pageIndex = (mCurlView.getViewMode() == PageProvider.SHOW_ONE_PAGE) ? index : index / 2 + index % 2;
            setRealPageIndex(pageIndex);
        }
    }

    @Override
    public int[] getCurrentPages() {
        // Returns the visible image numbers. In two-page mode, index 0 gives [0]. When 2i is past
        // the last image only [2i-1] is returned: with 6 images, index 3 gives [5]. Otherwise it
        // returns [2i-1, 2i].
        return mCurlView.getViewMode() == PageProvider.SHOW_ONE_PAGE ? new int[] { mCurlView.getCurrentIndex() } : ((mCurlView
                .getCurrentIndex() * 2 - 1 < 0) ? new int[] { mCurlView.getCurrentIndex() * 2 }
                : (mCurlView.getCurrentIndex() * 2 > mPageProvider.getImageCount() - 1 ? new int[] { mCurlView
                        .getCurrentIndex() * 2 - 1 } : new int[] { mCurlView.getCurrentIndex() * 2 - 1,
                        mCurlView.getCurrentIndex() * 2 }));
    }

    /**
     * Clamps to 0..getMaxPageIndex. With no provider, nothing else happens. Zoom and the touch
     * view are reset and any running curl is stopped before the index changes. The listener, back
     * stack and zoom then follow the new index, and any comparison ends.
     */
    private void setRealPageIndex(int pageIndex) {
        if (pageIndex < 0) {
            pageIndex = 0;
        }
        if (mPageProvider != null) {
            if (pageIndex > mPageProvider.getMaxPageIndex()) {
                pageIndex = mPageProvider.getMaxPageIndex();
            }
            mZoomCanvas.reset();

            mTouchView.refresh();

            mCurlView.onDrawFrame();
            mCurlView.interruptCurl();
            mCurlView.setCurrentIndex(pageIndex);
            callOnPageChangedListener(pageIndex);
            storeOldPage(pageIndex);
            initZoom(pageIndex);

            mTouchView.setComparing(false);
        }
    }

    /**
     * Does nothing without a back stack or when the page is unchanged. Going from 2 to 7 pushes 2
     * and sets mOldIndex to 7.
     */
    private void storeOldPage(int newPage) {
        if (mBackStack != null) {
            if (mOldIndex != newPage) {
                mBackStack.add(mOldIndex);
                mOldIndex = newPage;
            }
        }

    }

    @Override
    public void onLeftClick() {
        // Clamping in setRealPageIndex keeps this at 0 on the first page and at the maximum on the
        // last.
        setRealPageIndex(mCurlView.getCurrentIndex() - 1);
    }

    @Override
    public void onRightClick() {
        setRealPageIndex(mCurlView.getCurrentIndex() + 1);
    }

    @Override
    public void onLastClick() {
        setRealPageIndex(mPageProvider.getMaxPageIndex());
    }

    @Override
    public void onFirstClick() {
        setRealPageIndex(0);
    }

    @Override
    public void onPageIdClicked(long id) {
        // The id is turned into an image number and converted to a CurlView index by setPage.
        setPage(mPageProvider.findPageNumberForId(id));
    }

    @Override
    public void setOnPageChangedListener(OnPageChangedListener onPageChangedListener) {
        mOnPageChangedListener = onPageChangedListener;
        // Fires at once so the new listener learns the current pages; mCurlView must already
        // exist.
        callOnPageChangedListener(mCurlView.getCurrentIndex());
    }

    public void setTouchListener(View.OnTouchListener touchListener) {
        mTouchView.addListener(touchListener);
    }

    /*
     * CurlView.PageChangedObserver implementation
     */
    @Override
    public void onPageChanged(int pageIndex) {
        callOnPageChangedListener(pageIndex);
        storeOldPage(pageIndex);
        initZoom(pageIndex);
        mTouchView.setComparing(false);
    }

    /**
     * One-page mode reports left as Integer.MIN_VALUE and right as page. Two-page mode reports
     * 2p-1 (-1 on page 0) and 2p, or -1 past the last image. With 6 images, page 3 gives 5 and -1,
     * so onLastPage fires. Without a provider, maxPage is Integer.MAX_VALUE, so only that exact
     * value counts as last.
     */
    private void callOnPageChangedListener(int page) {
        int maxPage = Integer.MAX_VALUE;
        if (mPageProvider != null) {
            maxPage = mPageProvider.getImageCount() - 1;
        }
        int leftPageNumber = Integer.MIN_VALUE;
        int rightPageNumber = page;
        if (mCurlView.getViewMode() != PageProvider.SHOW_ONE_PAGE) {
            leftPageNumber = page * 2 - 1;
            if (page * 2 > maxPage) {
                rightPageNumber = -1;
            } else {
                rightPageNumber = page * 2;
            }
        }
        if (mOnLastPageListener != null) {
            if (rightPageNumber == -1 || rightPageNumber == maxPage) {
                mOnLastPageListener.onLastPage();
            } else {
                mOnLastPageListener.otherPage();
            }
        }

        if (mOnPageChangedListener != null) {
            mOnPageChangedListener.onPageChanged(leftPageNumber, rightPageNumber);
        }
    }

    /**
     * Returns true when it handled back: first by ending a comparison, otherwise by popping the
     * back stack. It returns false when neither applies, so the caller can handle back.
     */
    public boolean onBackPressed() {
        if (mTouchView.isComparing()) {
            stopCompare();
            return true;
        } else {
            if (mBackStack != null) {
                if (mBackStack.size() > 0) {
                    mZoomCanvas.reset();
                    mTouchView.refresh();
                    mCurlView.interruptCurl();
                    // Popped indices are not pushed again; the popped page is the one a later jump
                    // leaves.
                    int pageIndex = mBackStack.remove(mBackStack.size() - 1);
                    // Setting mOldIndex here makes the next jump push the popped page.
                    mOldIndex = pageIndex;
                    mCurlView.setCurrentIndex(pageIndex);
                    callOnPageChangedListener(pageIndex);
                    initZoom(pageIndex);
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Turns a CurlView index into the images the zoom canvas shows and how it aligns them.
     * One-page index i gives [i], centred. In two-page mode, index 0 gives [0] on the right. With
     * 6 images, index 3 gives 6 == count, so [5] on the left; with 7 images, it gives [5, 6],
     * centred.
     */
    private void initZoom(int pageIndex) {
        int indexUsed;
        int basePosition;
        int[] pages;
        if (mCurlView.getViewMode() == PageProvider.SHOW_ONE_PAGE) {
            indexUsed = pageIndex;
        } else {
            indexUsed = pageIndex * 2;
        }

        // Works out which images the zoom canvas shows and where it centres them.
        if (indexUsed - 1 < 0 || mCurlView.getViewMode() == PageProvider.SHOW_ONE_PAGE) {
            basePosition = mCurlView.getViewMode() == PageProvider.SHOW_ONE_PAGE ? ZoomCanvas.BASE_POSITION_CENTER : ZoomCanvas.BASE_POSITION_RIGHT;
            pages = new int[] { indexUsed };

        } else {
            if (indexUsed == mPageProvider.getImageCount()) {
                basePosition = mCurlView.getViewMode() == PageProvider.SHOW_ONE_PAGE ? ZoomCanvas.BASE_POSITION_CENTER : ZoomCanvas.BASE_POSITION_LEFT;
                pages = new int[] { indexUsed - 1 };
            } else {
                basePosition = ZoomCanvas.BASE_POSITION_CENTER;
                pages = new int[] { indexUsed - 1, indexUsed };
            }
        }
        // Created with the provider's bitmap loader; later calls for the same provider only
        // recreate its content.
        if (mZoomCanvas == null) {
            mZoomCanvas = new ZoomCanvas(mPageProvider.getBitmapLoader(), mCurlView);
        }

        mZoomCanvas.create(pages,
                new Point(mCurlView.getWidth(), mCurlView.getHeight()),
                new Point(mCurlView.getPageBitmapWidth(), mCurlView.getPageBitmapHeight()), new PointF(
                        mCurlView.widthFactor(), mCurlView.heightFactor()), basePosition);
        // Tells the progress bar which images are now on screen.
        if (mProgressBar != null) {
            mZoomCanvas.setProgressBar(mProgressBar);
            mProgressBar.setCurrentPageNumbers(pages);
        }

    }

    public void setListener(OnProgressFinishedListener listener) {
        // mProgressBar comes from onCreateView, so call this after the view exists.
        mProgressBar.setListener(listener);

    }

    public void setOnLastPageListener(OnLastPageListener onLastPageListener) {
        mOnLastPageListener = onLastPageListener;

    }



    @Override
    public void startCompare(int[] pageNumbers) {
        mZoomCanvas.create(pageNumbers, new Point(mCurlView.getWidth(), mCurlView.getHeight()), new Point(
                mCurlView.getPageBitmapWidth(), mCurlView.getPageBitmapHeight()), new PointF(
                mCurlView.widthFactor(), mCurlView.heightFactor()), ZoomCanvas.BASE_POSITION_CENTER);
        mTouchView.setComparing(true);
        mCurlView.interruptCurl();

    }

    @Override
    public void stopCompare() {
        // Rebuilds the zoom for the current page before clearing the comparing flag and resetting
        // zoom.
        initZoom(mCurlView.getCurrentIndex());
        mTouchView.setComparing(false);
        mZoomCanvas.reset();
        mTouchView.refresh();
    }

}
