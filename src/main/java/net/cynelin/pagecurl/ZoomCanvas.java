/*
 * Turns touch gestures on a page view into a zoom factor and a view center, keeps the zoomed pages
 * within the canvas edges, and passes the result to a quad that draws one or two pages with
 * OpenGL. create() builds the quad with 1x1 placeholder bitmaps and asks the loader for each full
 * page with a null tag. Loaded bitmaps go through handleBitmap and createPowerOfTwoRequest to
 * onPowerOfTwo, which puts them on the quad and asks for a redraw. Touch moves update mZoom and
 * mCenter, checkBorders clamps them, and moveCenter pushes them to the quad. After a touch-up
 * while zoomed in, a 500 ms timer on a background thread runs loadHd, which requests detail crops
 * tagged with their Rect.
 */
package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.opengles.GL10;

public class ZoomCanvas implements View.OnTouchListener,
                                     BitmapPowerOfTwoRequest.OnPowerOfTwoListener,
                                     AbstractBitmapLoader.OnLoadBitmapListener, CurlRenderer.OnRenderListener {
    private int mWidth;
    private int mHeight;
    /**
     * Set in create(); onTouchMoveZoom divides the change in finger distance by it, so the zoom
     * rate does not depend on screen size.
     */
    private float mViewDia; // view diagonal length
    /**
     * 1 means unzoomed; pinching caps it at 4, and values below 1 are snapped back to 1 on
     * pointer-up or in setZoom.
     */
    private float mZoom = 1.f;
    private int mMode = NONE;

    public static final int NONE = 0;
    public static final int DRAG = 1;
    public static final int ZOOM = 2;

    /**
     * Last drag position; each move adds only the delta since this point.
     */
    private PointF mTouchDown = new PointF();
    /**
     * Finger distance from the previous pinch event.
     */
    private float mDist = 0;
    /**
     * View coordinates with y pointing down and (0,0) at the top left; moveCenter converts them
     * for the quad.
     */
    private PointF mCenter = new PointF();

    private HdDelayHandler mHdDelayHandler;

    private Quad mQuad;
    private AbstractBitmapLoader mLoader;

    /**
     * Size of one page bitmap in pixels, taken from create(); two-page mode doubles the width in
     * checkBorders.
     */
    private int mPageBitmapWidth;
    private int mPageBitmapHeight;
    private OnZoomListener mOnZoomListener;
    private MultiProgressbar mProgressBar;

    private WeakReference<RenderListener> mListener;

    // 1 = one page, 2 = two pages
    private int mViewMode;

    /**
     * Resting center from create(); reset, snap-back and full-page loads return mCenter here.
     */
    private int mBaseX;
    private int mBaseY;

    public ZoomCanvas (AbstractBitmapLoader loader, RenderListener listener) {
        HandlerThread handlerThread = new HandlerThread("NavigatorThread");
        handlerThread.start();
        mHdDelayHandler = new HdDelayHandler(this, handlerThread);
        mListener = new WeakReference<>(listener);
        mLoader = loader;
    }

    public void setProgressBar(MultiProgressbar pb) {
        mProgressBar = pb;
    }

    public void setOnZoomListener(OnZoomListener l) {
        mOnZoomListener = l;
    }


    @Override
    public boolean onTouch (View v, MotionEvent event) {
        // Masking removes the pointer index, so a second finger's down or up matches
        // POINTER_DOWN/POINTER_UP whatever its index.
        switch (event.getAction()&MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onTouchPointerDown(event);
                break;
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onTouchPointerUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
        }

        return true;
    }
    private void onTouchUp (MotionEvent event) {
        mMode = NONE;

        // Detail crops only matter when zoomed in; the timer delays the request, and any later
        // moveCenter cancels it.
        if (mZoom > 1) {
            mHdDelayHandler.startTimer();
        }
    }
    private void onTouchPointerUp (MotionEvent event) {
        mMode = NONE;

        // Lifting one finger of a pinch that shrank the page below 1 snaps it back to full size at
        // the base position.
        if (mZoom < 1) {
            mZoom = 1;
            mCenter.x = mBaseX;
            mCenter.y = mBaseY;
            moveCenter(mCenter.x, mCenter.y);
        }
    }
    private void onTouchPointerDown (MotionEvent event) {
        mMode = ZOOM;
        // Distance between the first two pointers, the baseline for the next onTouchMoveZoom.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        mDist = (float) Math.sqrt(x * x + y * y);
    }
    private void onTouchMove (MotionEvent event) {
        switch (mMode) {
            case DRAG: {
                onTouchMoveDrag(event);
                break;
            }
            case ZOOM: {
                onTouchMoveZoom(event);
                break;
            }
        }

        // Clamping runs after every move, whichever mode set the new zoom or center.
        checkBorders();

        moveCenter(mCenter.x, mCenter.y);
    }
    private void checkBorders () {
        // NEGATIVE_INFINITY means that side is not crossed; a side gets a value only when the
        // page's edge lies inside the view.
        RectF borders = new RectF(
                Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY,
                Float.NEGATIVE_INFINITY);



        float bitmapWidth;
        if (mViewMode == PageProvider.SHOW_ONE_PAGE) {
            bitmapWidth = mPageBitmapWidth;
        } else {
            bitmapWidth = 2 * mPageBitmapWidth;
        }

        // right border
        if (mCenter.x + bitmapWidth * mZoom / 2 < mWidth) {
            borders.right = mWidth - bitmapWidth * mZoom / 2;
        }

        // left border
        if (mCenter.x - bitmapWidth * mZoom / 2 > 0) {
            borders.left = bitmapWidth * mZoom / 2;
        }

        // Both horizontal edges are inside, so the page is narrower than the view: keep it at
        // mBaseX if it fits around that point, otherwise push it against the nearer side. Example:
        // width 1000, page 400, zoom 1, base 500 gives 700 < 1000 and 300 > 0, so center stays at
        // 500.
        if (borders.right > Float.NEGATIVE_INFINITY
                && borders.left > Float.NEGATIVE_INFINITY) {

            if (mBaseX + bitmapWidth * mZoom / 2 < mWidth
                    && mBaseX - bitmapWidth * mZoom / 2 > 0) {
                mCenter.x = mBaseX;
            }
            else {
                if (mBaseX < mWidth / 2) {
                    mCenter.x = bitmapWidth * mZoom / 2;
                }
                else {
                    mCenter.x = mWidth - bitmapWidth * mZoom / 2;
                }
            }
        }

        else if (borders.right > Float.NEGATIVE_INFINITY) {
            // Only the right edge is inside: a page wider than the view is pinned to the right
            // edge (width 1000, page 1200 gives center 400), otherwise its left edge goes to the
            // left of the view.
            if (bitmapWidth * mZoom > mWidth) {
                mCenter.x = borders.right;
            }
            else {
                mCenter.x = bitmapWidth * mZoom / 2;
            }
        }

        else if (borders.left > Float.NEGATIVE_INFINITY) {
            if (bitmapWidth * mZoom > mWidth) {
                mCenter.x = borders.left;
            }
            else {
                mCenter.x = mWidth - bitmapWidth * mZoom / 2;
            }
        }

        // bottom border
        if (mCenter.y + mPageBitmapHeight * mZoom / 2 < mHeight) {
            borders.bottom = mHeight - mPageBitmapHeight * mZoom / 2;
        }

        // top border
        if (mCenter.y - mPageBitmapHeight * mZoom / 2 > 0) {
            borders.top = mPageBitmapHeight * mZoom / 2;
        }

        // Vertically, a page inside both edges goes back to mBaseY, otherwise the crossed edge is
        // pinned.
        if (borders.bottom > Float.NEGATIVE_INFINITY
                && borders.top > Float.NEGATIVE_INFINITY) {
            mCenter.y = mBaseY;
        }
        else if (borders.top > Float.NEGATIVE_INFINITY) {
            mCenter.y = borders.top;
        }
        else if (borders.bottom > Float.NEGATIVE_INFINITY) {
            mCenter.y = borders.bottom;
        }

    }
    private void onTouchMoveZoom (MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        float newDist = (float)Math.sqrt(x * x + y * y);
        // The change scales with the current zoom, so growth is multiplicative. Example: diagonal
        // 1000, zoom 1, fingers spreading by 100 px gives 1 + 0.1·1·2 = 1.2.
        mZoom += (newDist-mDist)/mViewDia * mZoom * 2.f;
        if (mZoom > 4) {
            mZoom = 4;
        }
        mDist = newDist;
    }
    private void onTouchMoveDrag (MotionEvent event) {
        // Incremental pan: the center moves by the finger delta, then the reference point
        // advances.
        mCenter.x += event.getX() - mTouchDown.x;
        mCenter.y += event.getY() - mTouchDown.y;
        mTouchDown = new PointF(event.getX(), event.getY());
    }

    private void onTouchDown (MotionEvent event) {
        mMode = DRAG;
        mTouchDown = new PointF(event.getX(), event.getY());
    }

    /**
     * Asks the quad for each page's visible rect and the zoomed page size, and requests a crop for
     * every non-empty rect. The Rect comes back as the tag, so onPowerOfTwo can reject crops that
     * no longer match what is visible. Progress entries are keyed by page and rect and removed in
     * onLoadBitmap.
     */
    public void loadHd () {
        if (mQuad == null) return;
        try {
            Rect[] relativeZoomedPageRects = mQuad.getBitCoo();
            PointF zoomedPageSize = mQuad.getZoomedPageSize();
            if (zoomedPageSize.x > 0 && zoomedPageSize.y > 0) {
                for (int i = 0; i < relativeZoomedPageRects.length; i++) {
                    if (relativeZoomedPageRects[i].height() > 0
                            && relativeZoomedPageRects[i].width() > 0) {
                        if (mProgressBar != null) {

                            mProgressBar.addProgress(new MultiProgressbarId(
                                    mQuad.getPageNumber(i),
                                    relativeZoomedPageRects[i]));
                        }
                        mLoader.getBitmap(
                                mQuad.getPageNumber(i),
                                (int) zoomedPageSize.x,
                                (int) zoomedPageSize.y,
                                relativeZoomedPageRects[i],
                                relativeZoomedPageRects[i], this);
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    @Override
    public void draw(GL10 gl) {
        // Called each frame; init runs before draw every time.
        if (mQuad != null) {
            mQuad.init(gl);
            mQuad.draw(gl);
        }
    }

    /* canvas size:
     *
     *  ------------------------------
     * |                              |
     * |          -----------         |
     * |         |           |        |
     * |         |           |        |
     * |         |           |        |
     * |         |           |        |
     * |         |           |        |
     * |          -----------         |
     * |                              |
     *  ------------------------------
     *
     * zoom coords:
     * (0,0)          (width,0)
     *
     * (0,height)     (width, height)
     */
    public void create (
            int[] pageNumbers,
            Point canvasSize,
            Point bitmapSize,
            PointF sizeFactors,
            int basePosition) {

        // The listener gets the page numbers before the size check, so it hears about them even if
        // the early return below follows.
        if (mOnZoomListener != null) {
            mOnZoomListener.onPageNumbers(pageNumbers);
        }

        // On an empty size nothing else changes, so the previous quad and geometry stay in place.
        if (bitmapSize.x <= 0 || bitmapSize.y <= 0) return;

        if (pageNumbers.length == 1) {
            // The quad is kept if its type already fits; the 1x1 placeholders give it bitmaps to
            // draw until the real pages arrive.
            if (mQuad == null || !(mQuad instanceof SingleQuad)) {
                mQuad = new SingleQuad();
            }
            mQuad.setBitmap(0,
                            Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8),
                            new PointF(1, 1));
            mViewMode = PageProvider.SHOW_ONE_PAGE;
        } else {
            if (mQuad == null || !(mQuad instanceof DoubleQuad)) {
                mQuad = new DoubleQuad();
            }
            // dummy bitmaps are delivered first:
            mQuad.setBitmap(0,
                            Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8),
                            new PointF(1, 1));
            mQuad.setBitmap(1,
                            Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8),
                            new PointF(1, 1));
            mViewMode = PageProvider.SHOW_TWO_PAGES;
        }

        mWidth = canvasSize.x;
        mHeight = canvasSize.y;

        mPageBitmapWidth = bitmapSize.x;
        mPageBitmapHeight = bitmapSize.y;

        mViewDia = (float)Math.sqrt(
                mWidth*mWidth+
                        mHeight*mHeight);

        mQuad.setSizeFactors(sizeFactors.x, sizeFactors.y);
        // Centered on the origin, matching the center-origin coordinates moveCenter passes to the
        // quad.
        mQuad.setMaxSize(new Rect(
                        -mWidth/2,
                        -mHeight/2,
                        mWidth/2,
                        mHeight/2));
        mQuad.setPageBitmapSize(bitmapSize.x, bitmapSize.y);
        mQuad.setPageNumbers(pageNumbers);


        // Example: canvas width 1000 and page width 400 give base x 300 for left, 700 for right
        // and 500 for center.
        if (basePosition == BASE_POSITION_LEFT) {
            mBaseX = mWidth / 2 - mPageBitmapWidth / 2;
        } else if (basePosition == BASE_POSITION_RIGHT) {
            mBaseX = mWidth / 2 + mPageBitmapWidth / 2;
        } else {
            mBaseX = mWidth / 2;
        }
        mBaseY = mHeight / 2;


        // Full-page requests use a null tag; each result recenters in handleBitmap.
        try {
            for (int pn : pageNumbers) {
                mLoader.getBitmap(pn, bitmapSize.x, bitmapSize.y, null, this);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }
    private void requestRenderer () {
        RenderListener l = mListener.get();
        if (l != null) {
            l.requestRender();
        }
    }
    private void moveCenter (float centerX, float centerY) {
        if (mQuad != null) {
            // Any movement cancels a pending detail load, so crops are requested only for a view
            // that has stopped.
            mHdDelayHandler.stopTimer();
            // Flips y and moves the origin to the canvas center. Example: height 800, centerY 300
            // gives y 500, then 500 − 400 = 100.
            float y = mHeight - centerY;

            mQuad.setZoomAndCenter(
                    mZoom,
                    new PointF(
                            centerX - mWidth / 2,
                            y - mHeight / 2));

            requestRenderer();

            if (mOnZoomListener != null) {
                mOnZoomListener.onZoom(mQuad.getZoomedPageRects());
            }
        }
    }

    public static final int BASE_POSITION_CENTER = 0;
    public static final int BASE_POSITION_LEFT = 1;
    public static final int BASE_POSITION_RIGHT = 2;


    @Override
    public void onLoadBitmap(int pageNumber, Bitmap bitmap, Object tag) {
        // Only detail requests (non-null tag) added progress entries in loadHd.
        if (mProgressBar != null && tag != null) {
            mProgressBar.removeProgress(
                    new MultiProgressbarId(
                            pageNumber,
                            (Rect)tag));
        }
        handleBitmap(pageNumber, bitmap, tag);
    }

    @Override
    public void onLoadPreview(int pageNumber, Bitmap bitmap, Object tag) {
        handleBitmap(pageNumber, bitmap, tag);
    }

    private void handleBitmap(int pageNumber, Bitmap bitmap, Object tag) {

        if (bitmap != null) {
            createPowerOfTwoRequest(pageNumber, bitmap, tag);
            // A null tag marks a full-page load; the view returns to the base position, and the
            // zoom is left as it is.
            if (tag == null) {
                mCenter.x = mBaseX;
                mCenter.y = mBaseY;
                moveCenter(mCenter.x, mCenter.y);
            }
        }
    }

    private void createPowerOfTwoRequest(
            int pageNumber, Bitmap bitmap, Object tag) {
        // With NPOT support the bitmap is used directly with texture coordinates (1,1); otherwise
        // a new thread converts it and calls onPowerOfTwo from that thread.
        if (BitmapPowerOfTwoRequest.sSupportsNpot) {
            onPowerOfTwo(pageNumber, bitmap, new PointF(1, 1), tag, false);
        } else {
            (new Thread(
                    new BitmapPowerOfTwoRequest(
                            pageNumber, bitmap, this, tag, false))).start();
        }
    }

    @Override
    public void onPowerOfTwo(int pageNumber, Bitmap bitmap,
                             PointF texCoo, Object tag, boolean isPreview) {
        if (mQuad != null) {
            int index = mQuad.getIndexForPageNumber(pageNumber);
            // A negative index means the page is not in the current quad, so the bitmap is
            // dropped.
            if (index >= 0) {
                if (tag == null) {
                    mQuad.setBitmap(index, bitmap, texCoo);
                    requestRenderer();
                }
                else if (tag instanceof Rect && tag.equals(mQuad.getBitCoo()[index])) {
                    mQuad.setBitmapHd(index, bitmap, texCoo);
                    requestRenderer();
                }
            }
        }
    }

    public void reset () {
        mZoom = 1;
        mCenter.x = mBaseX;
        mCenter.y = mBaseY;
        moveCenter(mCenter.x, mCenter.y);
    }

    public float getZoom () {
        return mZoom;
    }

    /**
     * Clamps through checkBorders first; a result below 1 falls back to zoom 1 at the base
     * position.
     */
    public void setZoom (float zoom) {
        mZoom = zoom;

        checkBorders();

        if (mZoom < 1) {
            mZoom = 1;
            mCenter.x = mBaseX;
            mCenter.y = mBaseY;
        }
        moveCenter(mCenter.x, mCenter.y);
    }

    /**
     * Runs on the HandlerThread's looper, so loadHd runs off the UI thread; the weak reference
     * lets the canvas be collected while a message is pending.
     */
    static class HdDelayHandler extends Handler {

        private static final long HD_DELAY = 500;

        final WeakReference<ZoomCanvas> reference;



        HdDelayHandler(ZoomCanvas zoomCanvas, HandlerThread handlerThread) {
            super(handlerThread.getLooper());
            reference = new WeakReference<>(zoomCanvas);
        }

        public void startTimer () {
            // Removing the pending message first restarts the 500 ms delay instead of queuing a
            // second load.
            removeMessages(0);
            sendEmptyMessageDelayed(0, HD_DELAY);

        }

        public void stopTimer () {
            removeMessages(0);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ZoomCanvas zoomCanvas = reference.get();
            if (zoomCanvas != null) {
                zoomCanvas.loadHd();
            }
        }
    }

    /**
     * onZoom gets the quad's zoomed page rects after each center update; onPageNumbers gets the
     * pages given to create().
     */
    public interface OnZoomListener {
        void onZoom (RectF... rectFs);
        void onPageNumbers (int ... pageNumbers);
    }

    public interface RenderListener {
        void requestRender();
    }

}
