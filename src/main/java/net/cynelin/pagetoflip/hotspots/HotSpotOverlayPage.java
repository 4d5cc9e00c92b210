/*
 * Holds the hotspot views of one document page inside a frame that follows the page's on-screen
 * rectangle. setPage replaces the children with one hotspot per page hotspot, made by
 * BaseHotSpot.createHotSpot and wired with the references stored here. setFrame resizes the frame
 * and rescales every hotspot to the page's zoom. The setters both store their reference and pass
 * it to existing children, so hotspots get it whether the setter runs before or after setPage.
 */
package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagecurl.OnPageChangeClickListener;
import net.cynelin.pagetoflip.PageToFlipPageProvider;
import net.cynelin.pagetoflip.TrackingListener;
import net.cynelin.pagetoflip.content.DocumentPage;
import net.cynelin.pagetoflip.content.xml.Hotspot;

public class HotSpotOverlayPage extends FrameLayout {

    private WeakReference<ActivityProvider> mActivityProvider;
    private WeakReference<OnPageChangeClickListener> mListener;
    private WeakReference<PageToFlipPageProvider> mPathProvider;

    private DocumentPage mPage;
    private TrackingListener mTrackingListener;

    public HotSpotOverlayPage(Context context) {
        super(context);
        // Zero size until setFrame is called with the page's frame.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams) {
            layoutParams.width = 0;
            layoutParams.height = 0;
        } else {
            layoutParams = new MarginLayoutParams(0, 0);
        }
        setLayoutParams(layoutParams);
    }

    public void setPage(DocumentPage page, int pageNumber) {
        // The same page id means the hotspots are already built, so nothing is recreated and the
        // page number stays as first given; a null page just clears the children.
        if (mPage != null && page != null && mPage.getId() == page.getId()) {
            return;
        }
        mPage = page;
        removeAllViews();
        if (mPage != null) {
            ArrayList<Hotspot> hotspots = page.getHotspots();
            for (Hotspot hotspot : hotspots) {
                BaseHotSpot hotSpot = BaseHotSpot.createHotSpot(getContext(), hotspot);
                hotSpot.setActivityProvider(mActivityProvider);
                hotSpot.setListener(mListener);
                hotSpot.setPathProvider(mPathProvider);
                hotSpot.setTrackingListener(mTrackingListener);
                hotSpot.setPageNumber(pageNumber);
                addView(hotSpot);
            }
        }
    }

    /**
     * Frame from the previous setFrame call, kept as the very object that was passed in.
     */
    private RectF mLastFrame = new RectF();

    public void setFrame(RectF rectF) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams) {
            layoutParams.width = (int) rectF.width();
            layoutParams.height = (int) rectF.height();
        } else {
            layoutParams = new MarginLayoutParams((int) rectF.width(), (int) rectF.height());
        }
        MarginLayoutParams marginLayoutParams = (MarginLayoutParams) layoutParams;
        marginLayoutParams.setMargins((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom);
        setLayoutParams(layoutParams);

        if (mPage != null) {
            // Zoom is the frame height over the page height: a frame 1200 pixels tall on a page
            // 800 units high gives 1.5, applied to every hotspot.
            float zoom = rectF.height() / mPage.getHeight();
            // Backwards, so that a removal does not skip the next child
            for (int i = getChildCount() - 1; i >= 0; i--) {
                View view = getChildAt(i);
                if (view instanceof BaseHotSpot) {
                    BaseHotSpot hotSpot = (BaseHotSpot) view;
                    hotSpot.setZoom(zoom);
                } else {
                    // Children that are not hotspots are removed only when the frame differs from
                    // the last one.
                    if (!mLastFrame.equals(rectF)) {
                        removeView(view);
                    }
                }
            }
        }
        mLastFrame = rectF;
    }

    /**
     * Each child is cast to BaseHotSpot, as setPage only adds hotspots.
     */
    public void setListener(WeakReference<OnPageChangeClickListener> listener) {
        mListener = listener;
        for (int i = 0; i < getChildCount(); i++) {
            BaseHotSpot child = (BaseHotSpot) getChildAt(i);
            child.setListener(mListener);
        }
    }

    public void setActivityProvider(WeakReference<ActivityProvider> activityProvider) {
        mActivityProvider = activityProvider;
        for (int i = 0; i < getChildCount(); i++) {
            BaseHotSpot child = (BaseHotSpot) getChildAt(i);
            child.setActivityProvider(mActivityProvider);
        }
    }

    public void setPathProvider(WeakReference<PageToFlipPageProvider> pathProvider) {
        mPathProvider = pathProvider;
        for (int i = 0; i < getChildCount(); i++) {
            BaseHotSpot child = (BaseHotSpot) getChildAt(i);
            child.setPathProvider(mPathProvider);
        }
    }

    public void setTrackingListener(TrackingListener trackingListener) {
        mTrackingListener = trackingListener;
        for (int i = 0; i < getChildCount(); i++) {
            BaseHotSpot child = (BaseHotSpot) getChildAt(i);
            child.setTrackingListener(mTrackingListener);
        }
    }
}
