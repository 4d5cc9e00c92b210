/*
 * Keeps one HotSpotOverlayPage child per page on screen and drives them from the page-curl
 * callbacks. onPageNumbers looks up the pages and rebuilds or reuses children, onZoom gives each
 * child its on-screen frame, and onAnimating and onAnimatingEnd fade the overlay out and back in
 * around page turns. All view changes are posted to the main looper, so callbacks may come from
 * other threads, and the posts run in order. The providers and listeners stored here are pushed to
 * both existing and future children.
 */
package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.lang.ref.WeakReference;

import net.cynelin.pagecurl.AbstractOverlay;
import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagecurl.OnPageChangeClickListener;
import net.cynelin.pagetoflip.PageToFlipPageProvider;
import net.cynelin.pagetoflip.TrackingListener;
import net.cynelin.pagetoflip.content.DocumentPage;

public class HotSpotOverlay extends AbstractOverlay {

    /**
     * Each setter wraps its argument in one WeakReference, and that same reference is shared by
     * this overlay, its pages and their hotspots.
     */
    private WeakReference<PageToFlipPageProvider> mPageProvider;
    private ObjectAnimator mObjectAnimator;

    private WeakReference<OnPageChangeClickListener> mListener;
    private WeakReference<ActivityProvider> mActivityProvider;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private TrackingListener mTrackingListener;

    public HotSpotOverlay(Context context) {
        this(context, null);
    }

    public HotSpotOverlay(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public HotSpotOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPageProvider(PageToFlipPageProvider pageProvider) {
        mPageProvider = new WeakReference<>(pageProvider);
        for (int i = 0; i < getChildCount(); i++) {
            HotSpotOverlayPage page = (HotSpotOverlayPage) getChildAt(i);
            page.setPathProvider(mPageProvider);
        }
    }

    /**
     * Child i always shows pages[i]. When there are fewer pages than children, all children are
     * dropped and rebuilt; otherwise existing children are reused and missing ones are created
     * with the current providers. For example, two children and one page leave one new child,
     * while one child and two pages reuse child 0 and add child 1.
     */
    private void changeHotSpots(final int[] pageNumbers, final DocumentPage... pages) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (pages.length < getChildCount()) {
                    removeAllViews();
                }
                for (int i = 0; i < pages.length; i++) {
                    final DocumentPage page = pages[i];
                    HotSpotOverlayPage view = (HotSpotOverlayPage) getChildAt(i);
                    if (view == null) {
                        view = new HotSpotOverlayPage(getContext());
                        view.setActivityProvider(mActivityProvider);
                        view.setListener(mListener);
                        view.setPathProvider(mPageProvider);
                        view.setTrackingListener(mTrackingListener);
                        addView(view);
                    }
                    view.setPage(page, pageNumbers[i]);
                }
            }
        });
    }

    @Override
    public void setActivityProvider(ActivityProvider activityProvider) {
        mActivityProvider = new WeakReference<>(activityProvider);
        for (int i = 0; i < getChildCount(); i++) {
            HotSpotOverlayPage page = (HotSpotOverlayPage) getChildAt(i);
            page.setActivityProvider(mActivityProvider);
        }
    }

    @Override
    public void setOnPageChangeClickListener(OnPageChangeClickListener listener) {
        mListener = new WeakReference<>(listener);
        for (int i = 0; i < getChildCount(); i++) {
            HotSpotOverlayPage page = (HotSpotOverlayPage) getChildAt(i);
            page.setListener(mListener);
        }
    }

    @Override
    public void onPageNumbers(int... pageNumbers) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
            }
        });
        // Page lookups run on the calling thread; only the view work is posted.
        PageToFlipPageProvider pageProvider = (mPageProvider != null) ? mPageProvider.get() : null;
        if (pageProvider != null) {
            final DocumentPage[] pages = new DocumentPage[pageNumbers.length];
            for (int i = 0; i < pages.length; i++) {
                pages[i] = pageProvider.getPage(pageNumbers[i]);
            }
            changeHotSpots(pageNumbers, pages);
        }
        // The tracking listener is told on the calling thread, whether or not a provider was
        // available.
        if (mTrackingListener != null) mTrackingListener.onPageNumbers(pageNumbers);
    }

    @Override
    public void onZoom(final RectF... zoomRects) {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
            }
        });
        // Runs after any changeHotSpots work already queued, so frames land on the children built
        // for the latest page numbers; a rect with no matching child is skipped.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < zoomRects.length; i++) {
                    HotSpotOverlayPage view = (HotSpotOverlayPage) getChildAt(i);
                    if (view != null) {
                        view.setFrame(zoomRects[i]);
                    }
                }
            }
        });
    }

    @Override
    public void setVisibility(int visibility) {
        // Hiding and showing work through alpha, not real visibility: INVISIBLE drops alpha to 0
        // at once and VISIBLE fades it to 1 over 500 ms. Only other values, such as GONE, reach
        // the view's own visibility.
        if (mObjectAnimator != null) mObjectAnimator.cancel();
        switch (visibility) {
            case View.INVISIBLE:
                ViewHelper.setAlpha(this, 0);
                break;
            case View.VISIBLE:
                float alpha = ViewHelper.getAlpha(HotSpotOverlay.this);
                // Fades in from where it is unless fully shown, so a VISIBLE call that cancelled a
                // running fade goes on with it, and calls while shown do not restart it.
                if (alpha < 1f) {
                    mObjectAnimator = ObjectAnimator.ofFloat(HotSpotOverlay.this, "alpha", alpha, 1);
                    mObjectAnimator.setDuration(500);
                    mObjectAnimator.start();
                }
                break;
            default:
                super.setVisibility(visibility);
        }
    }

    @Override
    public void onAnimating() {
        // Hides the hotspots while a page turn animates; onAnimatingEnd fades them back in.
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onAnimatingEnd() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.VISIBLE);
            }
        });
    }

    public void setTrackingListener(TrackingListener trackingListener) {
        mTrackingListener = trackingListener;
        for (int i = 0; i < getChildCount(); i++) {
            HotSpotOverlayPage page = (HotSpotOverlayPage) getChildAt(i);
            page.setTrackingListener(mTrackingListener);
        }
    }
}
