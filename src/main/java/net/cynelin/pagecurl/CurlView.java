package net.cynelin.pagecurl;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;

/**
 * OpenGL ES 1.x view that shows the pages of a {@link PageProvider} and turns them with a curl
 * that follows the finger.
 * <p>
 * Index model: in one-page mode (1) the index is the image index. In two-page mode (2) the
 * provider hands out sheets, sheet n carrying image 2n on its front and image 2n+1 on its back;
 * index i is the spread with sheet i on the right and the back of sheet i-1 on the left, so it
 * shows image 2i-1 left and image 2i right. Valid indices run from 0 to
 * {@link PageProvider#getMaxPageIndex()}.
 * <p>
 * Placement: in mode 1 the page is centred in the view, in mode 2 the left page ends and the
 * right page starts at the view centre; both keep the document page's aspect ratio
 * ({@link #setMarginsFor(int, int)}). The zoom layer relies on this placement.
 * <p>
 * Threads: touches and setters come from the UI thread, frames from the GL thread; the renderer
 * is the lock of both. Observers are called on the main thread.
 */
public class CurlView extends GLSurfaceView implements View.OnTouchListener, ZoomCanvas.RenderListener,
        CurlRenderer.Observer {

    /**
     * CURL_NONE: no sheet is lifted and mPageCurl is the spare mesh.
     */
    private static final int CURL_NONE = 0;
    /** The left page (previous sheet) is pulled back to the right. */
    private static final int CURL_LEFT = 1;
    /** The right page (current sheet) is turned over to the left. */
    private static final int CURL_RIGHT = 2;

    /**
     * Length of the release animation in milliseconds.
     */
    private static final long ANIMATION_DURATION = 300;
    /** A swipe released within this time turns the page by its direction, not its position. */
    private static final long FLING_TIME = 250;

    /**
     * Whether the view may render. Cleared while its window is hidden; requestRender() does
     * nothing then.
     */
    public volatile boolean visible = true;

    private final CurlRenderer mRenderer;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mTouchSlop;
    private boolean mGlStarted;

    private CurlMesh mPageLeft;
    private CurlMesh mPageRight;
    private CurlMesh mPageCurl;

    private PageProvider mPageProvider;
    private int mViewMode = PageProvider.SHOW_ONE_PAGE;
    private int mCurrentIndex;
    private boolean mAllowLastPageCurl;
    /**
     * Volatile because the getters read them without the lock.
     */
    private volatile int mPageBitmapWidth = -1;
    private volatile int mPageBitmapHeight = -1;
    /** Changes with the page size; meshes loaded under another stamp are loaded again. */
    private int mLoadStamp;
    /**
     * At most one load runnable is queued at a time.
     */
    private boolean mLoadPosted;
    private boolean mSurfaceCreated;
    private boolean mReadyNotified;

    private boolean mTouchActive;
    private final PointF mDownPos = new PointF();
    private long mDownTime;
    private int mCurlState = CURL_NONE;
    /** Grabbed point of the curled sheet's free edge at home, GL units. */
    private final PointF mDragStart = new PointF();
    private final PointF mPointer = new PointF();
    private final PointF mCurlPos = new PointF();
    private final PointF mCurlDir = new PointF();
    private boolean mAnimate;
    private boolean mAnimationToRight;
    private long mAnimationStartTime;
    private final PointF mAnimationSource = new PointF();
    private final PointF mAnimationTarget = new PointF();
    private boolean mAnimatingNotified;

    private volatile PageChangedObserver mPageChangedObserver;
    private volatile OpenGLReadyObserver mOpenGLReadyObserver;
    private volatile SizeChangedObserver mSizeChangedObserver;
    private volatile AnimationObserver mAnimationObserver;

    private final Runnable mLoadRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (mRenderer) {
                // Cleared under the same lock scheduleLoad checks, so a change made after this
                // point posts a new load.
                mLoadPosted = false;
                loadPages();
            }
            // Outside the lock, like every requestRender in this view.
            requestRender();
        }
    };

    public CurlView(Context context) {
        super(context);
        mRenderer = new CurlRenderer(this);
        init(context);
    }

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderer = new CurlRenderer(this);
        init(context);
    }

    private void init(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mPageLeft = new CurlMesh();
        mPageRight = new CurlMesh();
        mPageCurl = new CurlMesh();
        // The layout editor has no GL thread; mGlStarted stays false, so requestRender and
        // visibility changes do nothing there.
        if (!isInEditMode()) {
            // The zoom layer creates its texture ids only once, so the context is kept over pauses.
            setPreserveEGLContextOnPause(true);
            setRenderer(mRenderer);
            setRenderMode(RENDERMODE_WHEN_DIRTY);
            mGlStarted = true;
        }
    }

    public void setPageChangedObserver(PageChangedObserver observer) {
        mPageChangedObserver = observer;
    }

    /**
     * The observer hears once that the GL surface exists and the page size is known.
     */
    public void setOpenGLReadyObserver(OpenGLReadyObserver observer) {
        synchronized (mRenderer) {
            mOpenGLReadyObserver = observer;
            // A new observer hears again even if an earlier one was already told.
            mReadyNotified = false;
            checkReady();
        }
    }

    public void setSizeChangedObserver(SizeChangedObserver observer) {
        mSizeChangedObserver = observer;
    }

    public void setAnimationObserver(AnimationObserver observer) {
        mAnimationObserver = observer;
    }

    public void setZoomSwitcher(CurlRenderer.ZoomSwitcher zoomSwitcher) {
        mRenderer.setZoomSwitcher(zoomSwitcher);
    }

    public void setRenderListener(CurlRenderer.OnRenderListener renderListener) {
        mRenderer.setRenderListener(renderListener);
        requestRender();
    }

    public void setPageProvider(PageProvider pageProvider) {
        synchronized (mRenderer) {
            // The curl ends under the old provider before the swap; resetPages then sends late
            // bitmaps of the old provider to discarded pages.
            abortCurl();
            mPageProvider = pageProvider;
            if (pageProvider != null) {
                pageProvider.setViewMode(mViewMode);
            }
            resetPages();
            // Clamped against the new provider's maximum.
            clampIndex();
            updatePages();
        }
        requestRender();
    }

    public int getCurrentIndex() {
        synchronized (mRenderer) {
            return mCurrentIndex;
        }
    }

    public void setCurrentIndex(int index) {
        synchronized (mRenderer) {
            // No page-changed call is made here; only a finished curl reports one.
            mCurrentIndex = index;
            clampIndex();
            updatePages();
        }
        requestRender();
    }

    public int getViewMode() {
        synchronized (mRenderer) {
            return mViewMode;
        }
    }

    /**
     * Switches between {@link PageProvider#SHOW_ONE_PAGE} and {@link PageProvider#SHOW_TWO_PAGES}
     * and tells the provider. The index moves to the spread or page of the same image.
     */
    public void setViewMode(int viewMode) {
        if (viewMode != PageProvider.SHOW_ONE_PAGE && viewMode != PageProvider.SHOW_TWO_PAGES) {
            return;
        }
        synchronized (mRenderer) {
            if (viewMode != mViewMode) {
                abortCurl();
                // One to two pages: image 3 or image 4 goes to spread 2, which shows images 3 and
                // 4. Two to one: spread 2 goes to image 4, its right page.
                mCurrentIndex = viewMode == PageProvider.SHOW_TWO_PAGES ? (mCurrentIndex + 1) / 2
                        : mCurrentIndex * 2;
                mViewMode = viewMode;
                // Sheet numbers mean other images now.
                resetPages();
            }
            // The provider is told even when the mode did not change.
            if (mPageProvider != null) {
                mPageProvider.setViewMode(viewMode);
            }
            clampIndex();
            // Lays out the page rectangles again, which places the meshes (onPageSizeChanged).
            mRenderer.setViewMode(viewMode);
        }
        requestRender();
    }

    /**
     * Allows turning the last sheet in two-page mode, so its back shows alone on the left.
     */
    public void setAllowLastPageCurl(boolean allowLastPageCurl) {
        synchronized (mRenderer) {
            mAllowLastPageCurl = allowLastPageCurl;
        }
    }

    /**
     * Fits the pages to the aspect ratio of a document page of the given size, centred in the view.
     */
    public void setMarginsFor(int pageWidth, int pageHeight) {
        // The renderer calls back onPageSizeChanged on this thread, re-entering the lock, so the
        // pages are placed before this returns.
        mRenderer.setDocumentSize(pageWidth, pageHeight);
        requestRender();
    }

    /** Pixel width of one page as drawn, -1 before the view was laid out. */
    public int getPageBitmapWidth() {
        return mPageBitmapWidth;
    }

    /** Pixel height of one page as drawn, -1 before the view was laid out. */
    public int getPageBitmapHeight() {
        return mPageBitmapHeight;
    }

    /**
     * GL units per pixel in x, for coordinates with the origin at the view centre and y up. The
     * renderer works in pixels, so this is 1.
     */
    public float widthFactor() {
        return 1f;
    }

    /** GL units per pixel in y, see {@link #widthFactor()}. */
    public float heightFactor() {
        return 1f;
    }

    /**
     * Sets the clear colour of the renderer; a View background would hide the GL surface.
     */
    @Override
    public void setBackgroundColor(int color) {
        // mRenderer is still null if this runs before the constructor has assigned it.
        if (mRenderer != null) {
            mRenderer.setBackgroundColor(color);
            requestRender();
        }
    }

    @Override
    public void requestRender() {
        // While hidden or without GL, no frame is requested.
        if (visible && mGlStarted) {
            super.requestRender();
        }
    }

    /**
     * Cancels a drag or a running curl animation and lays the pages flat where they were.
     */
    public void interruptCurl() {
        synchronized (mRenderer) {
            mTouchActive = false;
            abortCurl();
        }
        requestRender();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted before the new layout schedules its loads, so the observer's setup (e.g. another
        // view mode) comes first and the pages load once.
        final SizeChangedObserver observer = mSizeChangedObserver;
        if (observer != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dropped if the observer was replaced meanwhile.
                    if (observer == mSizeChangedObserver) {
                        observer.onSizeChanged(w, h);
                    }
                }
            });
        }
        // Lays out the page rectangles, which calls onPageSizeChanged and so places and loads the
        // pages.
        mRenderer.setViewSize(w, h);
        requestRender();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (!mGlStarted) {
            return;
        }
        // Nobody else pauses the GL thread, so the view follows its window.
        if (visibility == VISIBLE) {
            // Resumed before visible is set, so the render request below reaches a running GL
            // thread.
            onResume();
            visible = true;
            requestRender();
        } else {
            // Cleared before pausing, so no frame is requested into a paused thread.
            visible = false;
            onPause();
        }
    }

    /*
     * CurlRenderer.Observer implementation
     */

    /**
     * Advances the curl animation; called by the renderer before each frame and by callers that
     * want a pending step done at once. Ends the curl when its time is up.
     */
    @Override
    public void onDrawFrame() {
        synchronized (mRenderer) {
            if (!mAnimate) {
                return;
            }
            long elapsed = SystemClock.uptimeMillis() - mAnimationStartTime;
            if (elapsed >= ANIMATION_DURATION) {
                // At or past 300 ms the sheet lands at once, even if frames came late.
                finishCurl(mAnimationToRight);
            } else {
                float t = (float) elapsed / ANIMATION_DURATION;
                // eases out
                float rest = 1f - t;
                // Cubic ease-out: halfway in time, t = 0.5 gives 1 - 0.125 = 0.875 of the way.
                t = 1f - rest * rest * rest;
                mPointer.set(mAnimationSource.x + (mAnimationTarget.x - mAnimationSource.x) * t,
                        mAnimationSource.y + (mAnimationTarget.y - mAnimationSource.y) * t);
                updateCurlPos(mPointer);
            }
        }
        // Keeps frames coming while animating; after finishCurl one more frame draws the landed
        // sheet, and later calls return early without requesting.
        requestRender();
    }

    @Override
    public void onPageSizeChanged(int width, int height) {
        synchronized (mRenderer) {
            // The stamp changes only on a real size change, e.g. a rotation, and then every mesh
            // loads again at the new size.
            if (width != mPageBitmapWidth || height != mPageBitmapHeight) {
                mPageBitmapWidth = width;
                mPageBitmapHeight = height;
                mLoadStamp++;
            }
            // The ready call goes first, so the pages load after its setup.
            checkReady();
            updatePages();
        }
        requestRender();
    }

    @Override
    public void onSurfaceCreated() {
        synchronized (mRenderer) {
            mSurfaceCreated = true;
            // A new context has none of the old textures.
            mPageLeft.resetTexture();
            mPageRight.resetTexture();
            mPageCurl.resetTexture();
            checkReady();
            // Loads that waited for the surface can run now.
            scheduleLoad();
        }
    }

    /*
     * Touch handling
     */

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean render = false;
        synchronized (mRenderer) {
            // No gestures before a provider and a laid-out page exist.
            if (mPageProvider == null || mPageBitmapWidth <= 0 || mPageBitmapHeight <= 0) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Touches during the release animation are ignored; a drag whose release
                    // never came is dropped.
                    if (mAnimate) {
                        mTouchActive = false;
                        return false;
                    }
                    if (mCurlState != CURL_NONE) {
                        abortCurl();
                        render = true;
                    }
                    mTouchActive = true;
                    mDownPos.set(event.getX(), event.getY());
                    mDownTime = event.getEventTime();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mAnimate) {
                        return false;
                    }
                    if (mCurlState == CURL_NONE) {
                        if (!mTouchActive) {
                            return false;
                        }
                        // A tap does not curl; the curl starts once the finger really moves.
                        float dx = event.getX() - mDownPos.x;
                        float dy = event.getY() - mDownPos.y;
                        // Compared squared to avoid a square root.
                        if (dx * dx + dy * dy < mTouchSlop * mTouchSlop) {
                            return true;
                        }
                        if (!startCurl()) {
                            mTouchActive = false;
                            return false;
                        }
                    }
                    setPointer(event);
                    updateCurlPos(mPointer);
                    render = true;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mTouchActive = false;
                    if (mCurlState != CURL_NONE && !mAnimate) {
                        setPointer(event);
                        // The release point is used, not the last move.
                        startAnimation(releasesToRight(event));
                        render = true;
                    }
                    break;
                default:
                    return false;
            }
        }
        if (render) {
            requestRender();
        }
        // The gesture is consumed so that its later events arrive here too.
        return true;
    }

    private void setPointer(MotionEvent event) {
        mPointer.set(event.getX(), event.getY());
        mRenderer.translate(mPointer);
    }

    /** Starts curling from the touch-down position; false if there is no page to turn there. */
    private boolean startCurl() {
        PointF down = new PointF(mDownPos.x, mDownPos.y);
        mRenderer.translate(down);
        RectF rightRect = mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT);
        RectF leftRect = mRenderer.getPageRect(CurlRenderer.PAGE_LEFT);
        // The grab height is clamped to the page, so the grabbed point lies on the sheet's edge.
        float y = Math.max(rightRect.bottom, Math.min(rightRect.top, down.y));
        boolean twoPages = mViewMode == PageProvider.SHOW_TWO_PAGES;
        // Backwards means a touch left of the spread's centre in mode 2, or in the page's left
        // half in mode 1.
        boolean backwards = twoPages ? down.x < rightRect.left : down.x < (rightRect.left + rightRect.right) / 2f;

        if (backwards) {
            // Needs an index above 0 and a previous sheet.
            if (mCurrentIndex <= 0 || validSheet(mCurrentIndex - 1) < 0) {
                return false;
            }
            // The previous sheet becomes the curl, the spare mesh takes the one before it.
            CurlMesh curl = mPageLeft;
            mPageLeft = mPageCurl;
            mPageCurl = curl;
            // The left page now shows sheet i-2, or nothing when i is 1.
            mPageLeft.setSheet(validSheet(mCurrentIndex - 2));
            placeLeft(mPageLeft);
            placeLeft(mPageCurl);
            // Mode 2 grabs the left page's outer edge; in mode 1 the sheet comes back over the
            // page from its right edge.
            mDragStart.set(twoPages ? leftRect.left : rightRect.right, y);
            mCurlState = CURL_LEFT;
        } else {
            if (!canCurlForward()) {
                return false;
            }
            // The current sheet becomes the curl, the spare mesh shows the next one below it.
            CurlMesh curl = mPageRight;
            mPageRight = mPageCurl;
            mPageCurl = curl;
            mPageRight.setSheet(validSheet(mCurrentIndex + 1));
            // Both sheets start unflipped on the right rectangle; the curl mesh lies on top
            // because it is drawn last.
            mPageRight.setRect(rightRect, false);
            mPageCurl.setRect(rightRect, false);
            mDragStart.set(rightRect.right, y);
            mCurlState = CURL_RIGHT;
        }
        updateRenderList();
        // The sheet newly given to the spare mesh may still need loading.
        scheduleLoad();
        notifyAnimating();
        return true;
    }

    private boolean canCurlForward() {
        int pageCount = mPageProvider.getPageCount();
        // Needs a next index within the provider's maximum.
        if (mCurrentIndex >= pageCount || mCurrentIndex + 1 > mPageProvider.getMaxPageIndex()) {
            return false;
        }
        // Without mAllowLastPageCurl the last sheet stays on the right.
        return mAllowLastPageCurl || mCurrentIndex < pageCount - 1;
    }

    /** Where a released curl goes: a quick swipe by its direction, otherwise by the finger's side. */
    private boolean releasesToRight(MotionEvent event) {
        float dx = event.getX() - mDownPos.x;
        // Example with a 16 px slop: a 40 px swipe to the left within 200 ms turns left even if
        // the finger stays on the right.
        if (event.getEventTime() - mDownTime < FLING_TIME && Math.abs(dx) > 2 * mTouchSlop) {
            return dx > 0;
        }
        RectF rightRect = mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT);
        if (mViewMode == PageProvider.SHOW_TWO_PAGES) {
            // Otherwise the release side decides: right of the spread's centre in mode 2, right of
            // the page's middle in mode 1.
            return mPointer.x > rightRect.left;
        }
        return mPointer.x > (rightRect.left + rightRect.right) / 2f;
    }

    private void startAnimation(boolean toRight) {
        RectF rightRect = mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT);
        RectF leftRect = mRenderer.getPageRect(CurlRenderer.PAGE_LEFT);
        mAnimationSource.set(mPointer);
        // The grabbed edge goes to the outer edge of the side the sheet ends on.
        mAnimationTarget.set(toRight ? rightRect.right : leftRect.left, mDragStart.y);
        mAnimationToRight = toRight;
        mAnimationStartTime = SystemClock.uptimeMillis();
        mAnimate = true;
    }

    /**
     * Curls the sheet for a pointer position in GL units. Two-page mode folds the sheet so that the
     * grabbed edge point lies under the finger; one-page mode rolls the sheet at the finger.
     */
    private void updateCurlPos(PointF pointer) {
        boolean twoPages = mViewMode == PageProvider.SHOW_TWO_PAGES;
        // Only a left page pulled back in mode 2 has its free edge on the left.
        boolean freeEdgeRight = !(twoPages && mCurlState == CURL_LEFT);
        RectF home = mRenderer.getPageRect(freeEdgeRight ? CurlRenderer.PAGE_RIGHT : CurlRenderer.PAGE_LEFT);
        float sign = freeEdgeRight ? 1f : -1f;
        float fixedX = freeEdgeRight ? home.left : home.right;
        float width = home.right - home.left;
        // A roll of a third of the page: width 540 gives radius 180.
        float radius = width / 3f;

        float dx = mDragStart.x - pointer.x;
        float dy = mDragStart.y - pointer.y;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        if (twoPages) {
            // A tiny move, or one away from the free edge, lays the sheet flat.
            if (dist < 0.5f || dx * sign <= 0f) {
                mPageCurl.reset();
                return;
            }
            mCurlDir.set(dx / dist, dy / dist);
            // Near the end of the turn the roll flattens so the sheet can lie flat on the other side.
            radius = Math.min(radius, Math.max(2f * width - dist, 0f) / (float) Math.PI);
            float shift;
            if (dist >= Math.PI * radius) {
                // The grabbed point lies on the turned-over flat part.
                shift = (dist - (float) Math.PI * radius) / 2f;
            } else {
                // The grabbed point lies on the roll.
                shift = -radius * (float) Math.sin(rollAngle(dist / radius));
            }
            mCurlPos.set(pointer.x + shift * mCurlDir.x, pointer.y + shift * mCurlDir.y);
        } else {
            if (dist < 0.5f || dx * sign <= 0f) {
                mCurlDir.set(sign, 0f);
            } else {
                mCurlDir.set(dx / dist, dy / dist);
            }
            mCurlPos.set(pointer);
            // The roll shrinks near the bound edge, so the sheet can leave the page entirely.
            radius = Math.max(0f, Math.min(radius, sign * (pointer.x - fixedX)));
        }
        setCurlPos(home, fixedX, sign, radius);
    }

    /** Angle a on a roll with a - sin(a) = q, for 0 <= q < PI. */
    private static double rollAngle(double q) {
        double low = 0;
        double high = Math.PI;
        for (int i = 0; i < 30; i++) {
            double mid = (low + high) / 2;
            if (mid - Math.sin(mid) < q) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return (low + high) / 2;
    }

    /**
     * Applies mCurlPos/mCurlDir to the curl mesh, first keeping the bound edge flat: the axis may
     * not pass the bound edge, and a tilted axis is turned to run through the bound edge's corner.
     */
    private void setCurlPos(RectF home, float fixedX, float sign, float radius) {
        float width = home.right - home.left;
        // Works in a frame where the bound edge is x = 0 and the free edge x = width.
        float px = sign * (mCurlPos.x - fixedX);
        float py = mCurlPos.y;
        float dx = sign * mCurlDir.x;
        float dy = mCurlDir.y;
        // An axis at or past the free edge leaves nothing to curl.
        if (px >= width) {
            mPageCurl.reset();
            return;
        }
        if (px < 0f) {
            px = 0f;
        }
        // The axis meets the top edge at x = px - (top - py) * dy / dx, below 0 exactly when this
        // holds. The new direction is perpendicular to the line from (px, py) to the corner (0,
        // top).
        if (dy > 0f && (home.top - py) * dy > px * dx) {
            dx = home.top - py;
            dy = px;
        } else if (dy < 0f && (home.bottom - py) * dy > px * dx) {
            dx = py - home.bottom;
            dy = -px;
        }
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // A direction pointing away from the free edge, or too short, falls back to straight
        // across.
        if (length < 1e-4f || dx <= 0f) {
            dx = 1f;
            dy = 0f;
        } else {
            dx /= length;
            dy /= length;
        }
        mCurlPos.set(fixedX + sign * px, py);
        mCurlDir.set(sign * dx, dy);
        mPageCurl.curl(mCurlPos, mCurlDir, radius);
    }

    /**
     * Lays the curled sheet down on the right or the left and moves the index if the sheet was
     * turned. The mesh it replaces becomes the spare curl mesh.
     */
    private void finishCurl(boolean toRight) {
        int oldIndex = mCurrentIndex;
        // A sheet landing right becomes the right page and the old right mesh becomes the spare.
        // The index drops only when a left curl was pulled over.
        if (toRight) {
            CurlMesh right = mPageCurl;
            mPageCurl = mPageRight;
            mPageRight = right;
            right.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT), false);
            if (mCurlState == CURL_LEFT) {
                mCurrentIndex--;
            }
        } else {
            // A sheet landing left becomes the left page; the index grows only when the current
            // sheet was turned.
            CurlMesh left = mPageCurl;
            mPageCurl = mPageLeft;
            mPageLeft = left;
            placeLeft(left);
            if (mCurlState == CURL_RIGHT) {
                mCurrentIndex++;
            }
        }
        // The spare shows nothing until the next curl gives it a sheet.
        mPageCurl.setSheet(-1);
        mCurlState = CURL_NONE;
        mAnimate = false;
        updateRenderList();
        // The end of the curl is reported before the page change.
        notifyAnimatingEnd();
        if (mCurrentIndex != oldIndex) {
            notifyPageChanged(mCurrentIndex);
        }
    }

    /** Puts a running curl back where it started, without turning the page. */
    private void abortCurl() {
        if (mCurlState != CURL_NONE) {
            // Each curl lands back on its own side, so the index does not change.
            finishCurl(mCurlState == CURL_RIGHT);
        }
        mAnimate = false;
    }

    /** The left mesh: the back of a sheet on the left page in mode 2, the page itself in mode 1. */
    private void placeLeft(CurlMesh mesh) {
        if (mViewMode == PageProvider.SHOW_TWO_PAGES) {
            mesh.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_LEFT), true);
        } else {
            mesh.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT), false);
        }
    }

    /**
     * Gives the meshes the sheets of the current index (right: sheet i, left: sheet i-1), reusing
     * meshes that already hold them, and lays them flat.
     */
    private void updatePages() {
        // The curl ends first, so the meshes hold their home roles before they are reassigned.
        abortCurl();
        if (mPageProvider == null || mPageBitmapWidth <= 0 || mPageBitmapHeight <= 0) {
            mPageLeft.setSheet(-1);
            mPageRight.setSheet(-1);
            mPageCurl.setSheet(-1);
            updateRenderList();
            return;
        }
        int rightSheet = validSheet(mCurrentIndex);
        int leftSheet = validSheet(mCurrentIndex - 1);
        ArrayList<CurlMesh> free = new ArrayList<CurlMesh>(3);
        free.add(mPageRight);
        free.add(mPageLeft);
        free.add(mPageCurl);
        // The right sheet is matched first. A mesh already holding a sheet at this stamp is reused
        // without a new load, and sheet -1 never matches.
        CurlMesh right = takeHolding(free, rightSheet);
        CurlMesh left = takeHolding(free, leftSheet);
        if (right == null) {
            right = free.remove(0);
        }
        if (left == null) {
            left = free.remove(0);
        }
        mPageRight = right;
        mPageLeft = left;
        // Three meshes and at most two taken, so one always remains as the spare.
        mPageCurl = free.remove(0);

        mPageRight.setSheet(rightSheet);
        mPageRight.setRect(mRenderer.getPageRect(CurlRenderer.PAGE_RIGHT), false);
        mPageLeft.setSheet(leftSheet);
        placeLeft(mPageLeft);
        mPageCurl.setSheet(-1);
        updateRenderList();
        scheduleLoad();
    }

    private CurlMesh takeHolding(ArrayList<CurlMesh> meshes, int sheet) {
        for (int i = 0; i < meshes.size(); i++) {
            if (meshes.get(i).holds(sheet, mLoadStamp)) {
                return meshes.remove(i);
            }
        }
        return null;
    }

    /** The sheet if the provider has it, else -1. */
    private int validSheet(int sheet) {
        if (mPageProvider == null || sheet < 0 || sheet >= mPageProvider.getPageCount()) {
            return -1;
        }
        return sheet;
    }

    private void clampIndex() {
        if (mCurrentIndex < 0) {
            mCurrentIndex = 0;
        }
        if (mPageProvider != null) {
            // A negative maximum leaves the index at 0.
            int max = Math.max(0, mPageProvider.getMaxPageIndex());
            if (mCurrentIndex > max) {
                mCurrentIndex = max;
            }
        }
    }

    /** Fresh pages for all meshes, after the provider or the meaning of sheet numbers changed. */
    private void resetPages() {
        mPageLeft.resetPage();
        mPageRight.resetPage();
        mPageCurl.resetPage();
    }

    private void updateRenderList() {
        mRenderer.clearCurlMeshes();
        // The left mesh is drawn only in mode 2; in mode 1 it lies on the right rectangle under
        // the page.
        if (mViewMode == PageProvider.SHOW_TWO_PAGES && mPageLeft.getSheet() >= 0) {
            mRenderer.addCurlMesh(mPageLeft);
        }
        if (mPageRight.getSheet() >= 0) {
            mRenderer.addCurlMesh(mPageRight);
        }
        // Added last so it is drawn on top, since depth testing is off.
        if (mCurlState != CURL_NONE && mPageCurl.getSheet() >= 0) {
            mRenderer.addCurlMesh(mPageCurl);
        }
    }

    /**
     * Asks the provider for the sheets on the next main-loop turn, so a run of changes (mode, size,
     * index) loads each page once at its final size. Loading waits for the GL surface.
     */
    private void scheduleLoad() {
        if (!mLoadPosted) {
            mLoadPosted = true;
            mMainHandler.post(mLoadRunnable);
        }
    }

    private void loadPages() {
        // Nothing can be shown before the surface exists, and by then the page size is final.
        if (!mSurfaceCreated || mPageProvider == null || mPageBitmapWidth <= 0 || mPageBitmapHeight <= 0) {
            return;
        }
        // The page in view goes last: the loader preloads around the last requested page.
        CurlMesh[] meshes = { mPageCurl, mPageLeft, mPageRight };
        for (CurlMesh mesh : meshes) {
            if (mesh.needsLoad(mLoadStamp)) {
                // Marked before the request, so holds() matches while the bitmaps are still
                // coming.
                mesh.markLoaded(mLoadStamp);
                mPageProvider.updatePage(mesh.getPage(), mPageBitmapWidth, mPageBitmapHeight, mesh.getSheet());
            }
        }
    }

    private void checkReady() {
        final OpenGLReadyObserver observer = mOpenGLReadyObserver;
        if (observer == null || mReadyNotified || !mSurfaceCreated || mPageBitmapWidth <= 0
                || mPageBitmapHeight <= 0) {
            return;
        }
        // Set before posting, so at most one ready call is posted per observer.
        mReadyNotified = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Dropped if the observer was replaced meanwhile.
                if (observer == mOpenGLReadyObserver) {
                    observer.onReady();
                }
            }
        });
    }

    private void notifyAnimating() {
        // Paired with notifyAnimatingEnd: one start call per end call.
        if (mAnimatingNotified) {
            return;
        }
        mAnimatingNotified = true;
        final AnimationObserver observer = mAnimationObserver;
        if (observer != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onAnimating();
                }
            });
        }
    }

    private void notifyAnimatingEnd() {
        if (!mAnimatingNotified) {
            return;
        }
        mAnimatingNotified = false;
        final AnimationObserver observer = mAnimationObserver;
        if (observer != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    observer.onAnimatingEnd();
                }
            });
        }
    }

    private void notifyPageChanged(final int index) {
        final PageChangedObserver observer = mPageChangedObserver;
        if (observer != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A jump made meanwhile was reported by whoever made it.
                    if (getCurrentIndex() == index) {
                        observer.onPageChanged(index);
                    }
                }
            });
        }
    }

    /**
     * Hears about view size changes, on the main thread.
     */
    public interface SizeChangedObserver {
        void onSizeChanged(int width, int height);
    }

    /**
     * Hears once that the GL surface exists and the page size is known, on the main thread.
     */
    public interface OpenGLReadyObserver {
        void onReady();
    }

    /**
     * Hears about a page turned by a curl, with the new index, on the main thread.
     */
    public interface PageChangedObserver {
        void onPageChanged(int pageIndex);
    }

    /**
     * Hears when a curl starts and when it has ended, on the main thread.
     */
    public interface AnimationObserver {
        void onAnimating();

        void onAnimatingEnd();
    }
}
