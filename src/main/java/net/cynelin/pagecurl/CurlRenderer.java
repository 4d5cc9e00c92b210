package net.cynelin.pagecurl;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * GL10 renderer of the curl view. It works in pixel units with the origin at the view centre and
 * y pointing up, so one GL unit is one pixel and the zoom layer's pixel coordinates land on screen
 * unchanged. It places the page rectangles (one page centred, or a spread split at the centre)
 * and draws either the curl meshes or, while the zoom switcher reports zooming, the zoom layer.
 * <p>
 * The renderer is also the lock of the curl view: its synchronized methods and the curl view's
 * blocks on it keep the UI thread and the GL thread apart.
 */
public class CurlRenderer implements GLSurfaceView.Renderer {

    /**
     * Both values select a page rectangle; in one-page mode the two rectangles are equal.
     */
    static final int PAGE_LEFT = 1;
    static final int PAGE_RIGHT = 2;

    private final Observer mObserver;
    private final ArrayList<CurlMesh> mMeshes = new ArrayList<CurlMesh>();
    private final RectF mPageRectLeft = new RectF();
    private final RectF mPageRectRight = new RectF();
    private int mBackgroundColor = Color.BLACK;
    private int mViewMode = PageProvider.SHOW_ONE_PAGE;
    private int mViewWidth;
    private int mViewHeight;
    private int mDocumentWidth;
    private int mDocumentHeight;
    private volatile ZoomSwitcher mZoomSwitcher;
    private volatile OnRenderListener mRenderListener;

    CurlRenderer(Observer observer) {
        mObserver = observer;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Depth testing is off, so meshes overlap in the order they are drawn.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glDisable(GL10.GL_DITHER);
        gl.glDisable(GL10.GL_BLEND);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
        // With full non-power-of-two support page bitmaps can be used as they are.
        String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
        if (extensions != null && extensions.contains("GL_OES_texture_npot")) {
            // Only ever set, never cleared, and read as a static by the bitmap requests.
            BitmapPowerOfTwoRequest.sSupportsNpot = true;
        }
        synchronized (this) {
            // Called under the lock, like every observer call made by the renderer.
            mObserver.onSurfaceCreated();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // One unit per pixel with the origin at the centre: width 1080 gives x from -540 to 540.
        gl.glOrthof(-width / 2f, width / 2f, -height / 2f, height / 2f, -1f, 1f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // The UI thread also reports the size from onSizeChanged; a second report of the same size
        // changes no rectangle.
        setViewSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Each volatile is read once, so the checks below and the draw use the same instances.
        OnRenderListener renderListener = mRenderListener;
        ZoomSwitcher zoomSwitcher = mZoomSwitcher;
        boolean zooming;
        synchronized (this) {
            mObserver.onDrawFrame();
            gl.glClearColor(Color.red(mBackgroundColor) / 255f, Color.green(mBackgroundColor) / 255f,
                    Color.blue(mBackgroundColor) / 255f, Color.alpha(mBackgroundColor) / 255f);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
            gl.glLoadIdentity();
            zooming = renderListener != null && zoomSwitcher != null && zoomSwitcher.isZooming();
            if (!zooming) {
                for (int i = 0; i < mMeshes.size(); i++) {
                    mMeshes.get(i).onDrawFrame(gl);
                }
            }
        }
        // Runs outside the lock, using only the copies read at the top.
        if (zooming) {
            // The zoom layer uploads its own bitmaps; white keeps its textures untinted.
            gl.glColor4f(1f, 1f, 1f, 1f);
            renderListener.draw(gl);
        }
    }

    synchronized void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    void setZoomSwitcher(ZoomSwitcher zoomSwitcher) {
        mZoomSwitcher = zoomSwitcher;
    }

    void setRenderListener(OnRenderListener renderListener) {
        mRenderListener = renderListener;
    }

    synchronized void setViewMode(int viewMode) {
        mViewMode = viewMode;
        updatePageRects();
    }

    synchronized void setViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        updatePageRects();
    }

    /** Size of a document page; the page rectangles keep its aspect ratio. */
    synchronized void setDocumentSize(int width, int height) {
        mDocumentWidth = width;
        mDocumentHeight = height;
        updatePageRects();
    }

    /** The live rectangle of the left or right page, GL units with top above bottom. */
    synchronized RectF getPageRect(int page) {
        // The object is live: later layouts change it in place, so a caller that keeps it sees the
        // new values.
        return page == PAGE_LEFT ? mPageRectLeft : mPageRectRight;
    }

    synchronized void addCurlMesh(CurlMesh mesh) {
        // A mesh is never listed twice, so it is drawn at most once per frame.
        if (!mMeshes.contains(mesh)) {
            mMeshes.add(mesh);
        }
    }

    synchronized void clearCurlMeshes() {
        mMeshes.clear();
    }

    /** Turns a view pixel position (origin top left, y down) into GL units. */
    synchronized void translate(PointF point) {
        // Example: in a 1080 x 1920 view the touch (0, 0) becomes (-540, 960).
        point.x = point.x - mViewWidth / 2f;
        point.y = mViewHeight / 2f - point.y;
    }

    private void updatePageRects() {
        // Before the first layout there is nothing to place and the observer is not called.
        if (mViewWidth <= 0 || mViewHeight <= 0) {
            return;
        }
        float spaceWidth = mViewMode == PageProvider.SHOW_TWO_PAGES ? mViewWidth / 2f : mViewWidth;
        int pageWidth;
        int pageHeight;
        if (mDocumentWidth > 0 && mDocumentHeight > 0) {
            // Fit inside the space keeping the ratio. Example: a 1080 x 1920 view in two-page mode
            // gives a space 540 wide; a 600 x 800 page scales by min(0.9, 2.4) = 0.9 to 540 x 720.
            float scale = Math.min(spaceWidth / mDocumentWidth, (float) mViewHeight / mDocumentHeight);
            // At least 1 pixel, so the observer and callers that skip non-positive sizes always
            // get a usable size.
            pageWidth = Math.max(1, (int) (mDocumentWidth * scale));
            pageHeight = Math.max(1, (int) (mDocumentHeight * scale));
        } else {
            // Without a document size the page fills its space.
            pageWidth = (int) spaceWidth;
            pageHeight = mViewHeight;
        }
        float top = pageHeight / 2f;
        float bottom = -pageHeight / 2f;
        if (mViewMode == PageProvider.SHOW_TWO_PAGES) {
            // The spread is split at the view centre.
            mPageRectLeft.set(-pageWidth, top, 0f, bottom);
            mPageRectRight.set(0f, top, pageWidth, bottom);
        } else {
            // In one-page mode both rectangles are the centred page.
            mPageRectRight.set(-pageWidth / 2f, top, pageWidth / 2f, bottom);
            mPageRectLeft.set(mPageRectRight);
        }
        // Reported also when only the placement changed, so the observer lays its pages out again.
        mObserver.onPageSizeChanged(pageWidth, pageHeight);
    }

    /**
     * Switches drawing between the curl meshes and the zoom layer.
     */
    public interface ZoomSwitcher {
        void setZooming(boolean isZooming);

        boolean isZooming();
    }

    /**
     * Draws the zoom layer in place of the curl meshes.
     */
    public interface OnRenderListener {
        void draw(GL10 gl);
    }

    /**
     * Callbacks of the renderer to its view. onDrawFrame runs on the GL thread before each frame,
     * onSurfaceCreated after a new GL context, onPageSizeChanged whenever the page rectangles are
     * laid out, in pixels of one page.
     */
    public interface Observer {
        void onDrawFrame();

        void onPageSizeChanged(int width, int height);

        void onSurfaceCreated();
    }
}
