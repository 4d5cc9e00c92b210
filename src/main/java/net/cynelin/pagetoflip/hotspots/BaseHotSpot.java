/*
 * Turns one parsed hotspot into a tappable image view laid over a page. It holds the touch,
 * drawing, sizing and autoplay behaviour the subclasses share, while each subclass supplies
 * onClick and an icon path suffix. createHotSpot picks the subclass from the action type; the
 * caller then wires in listeners and the path provider, and setZoom later sizes and places the
 * view from the hotspot's page coordinates. Polygon hotspots also keep a Path and a Region built
 * from their points at the current zoom, used both to draw and to limit taps to the shape.
 */
package net.cynelin.pagetoflip.hotspots;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.annotation.NonNull;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.squareup.picasso.Pablo;

import java.lang.ref.WeakReference;

import net.cynelin.pagecurl.ActivityProvider;
import net.cynelin.pagecurl.OnPageChangeClickListener;
import net.cynelin.pagetoflip.PageToFlipPageProvider;
import net.cynelin.pagetoflip.TrackingListener;
import net.cynelin.pagetoflip.content.xml.Action;
import net.cynelin.pagetoflip.content.xml.Hotspot;
import net.cynelin.pagetoflip.content.xml.Point;
import net.cynelin.pagetoflip.viewer.R;

/**
 * The Base hotspot contains the widget definition shared by all hotspots
 */
public abstract class BaseHotSpot extends ImageView implements View.OnClickListener {

    /**
     * Held weakly so a hotspot does not keep the listener, activity or page provider alive; each
     * may read back null once its target is collected.
     */
    protected WeakReference<OnPageChangeClickListener> mListener;
    protected WeakReference<ActivityProvider> mActivityProvider;
    protected WeakReference<PageToFlipPageProvider> mPathProvider;
    protected final Hotspot mHotspot;

    /**
     * mRegion, mPath and mPaint are created only for polygon hotspots and stay null otherwise;
     * onTouchEvent tests mRegion, while onDraw and setZoom test mPath, to choose the polygon
     * branch.
     */
    private Region mRegion;
    private Path mPath;
    private Paint mPaint;
    /**
     * Position of the last accepted press, compared with the release to tell a tap from a drag.
     */
    private PointF mDown = new PointF();
    private TrackingListener mTrackingListener;
    private int mPageNumber;

    public BaseHotSpot(Context context, Hotspot hotspot) {
        super(context);
        mHotspot = hotspot;
        if (FORM_POLYGON.equals(mHotspot.form)) {
            mPaint = new Paint();
            mPath = new Path();
            mRegion = new Region();
            mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            // A hidden polygon is filled with a transparent colour, so it stays tappable while
            // nothing shows.
            mPaint.setColor(VIEW_TYPE_HIDDEN.equals(mHotspot.viewtype) ? Color.TRANSPARENT : getResources().getColor(R.color.hotspot_color));
            mPaint.setStrokeWidth(1.f);
            // Builds the shape at zoom 1 so the region can be hit-tested before setZoom is first
            // called.
            fillPath(1.f);
        }
        // Starts at zero size; setZoom gives the real size and position once the page frame is
        // known.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams) {
            layoutParams.width = 0;
            layoutParams.height = 0;
        } else {
            layoutParams = new ViewGroup.MarginLayoutParams(0, 0);
        }
        setLayoutParams(layoutParams);
    }

    public static final String FORMAT_YOUTUBE = "youtube";

    // all position definitions
    public static final String POSITION_INLINE = "inline";

    // all form definitions
    public static final String FORM_POLYGON = "polygon";

    // all views types
    public static final String VIEW_TYPE_ICON = "icon";
    public static final String VIEW_TYPE_HIDDEN = "hidden";

    // all types of actions
    public static final String TYPE_IFRAME = "iFrame";
    public static final String TYPE_INTERNAL_LINK = "Interner Link";
    public static final String TYPE_VIDEO = "Video";
    public static final String TYPE_AUDIO = "Audio";
    public static final String TYPE_EXTERNAL_LINK = "Externer Link";
    public static final String TYPE_INFO = "Info";
    public static final String TYPE_ARTICLE = "article";

    // all keys for intents to dialogs
    public static final String HOT_SPOT_URL_KEY = "HOT_SPOT_URL_KEY";
    public static final String HOT_SPOT_DESCRIPTION_KEY = "HOT_SPOT_DESCRIPTION_KEY";
    public static final String HOT_SPOT_TITLE_KEY = "HOT_SPOT_TITLE_KEY";
    public static final String HOT_SPOT_TARGET_RECT_KEY = "HOT_SPOT_TARGET_RECT_KEY";

    /**
     * Chooses the subclass from the action's type string, and for videos also from the video
     * format; unknown types get UnsupportedHotSpot rather than null, so callers can add the result
     * directly. The type must not be null, since a switch on a null String throws
     * NullPointerException.
     */
    public static BaseHotSpot createHotSpot(Context context, final Hotspot hotspot) {
        final Action action = hotspot.action;
        BaseHotSpot hotSpot = null;
        switch (action.typeAttribute) {
            case TYPE_INTERNAL_LINK:
                hotSpot = new InternalLinkHotSpot(context, hotspot);
                break;
            case TYPE_VIDEO:
                hotSpot = FORMAT_YOUTUBE.equals(action.videoformat) ?
                        new YoutubeHotSpot(context, hotspot) : new VideoHotSpot(context, hotspot);
                break;
            case TYPE_IFRAME:
                hotSpot = new IFrameHotSpot(context, hotspot);
                break;
            case TYPE_EXTERNAL_LINK:
                hotSpot = new ExternalLinkHotSpot(context, hotspot);
                break;
            case TYPE_INFO:
                hotSpot = new InfoHotSpot(context, hotspot);
                break;
            case TYPE_ARTICLE:
                hotSpot = new ArticleHotSpot(context, hotspot);
                break;
            case TYPE_AUDIO:
                hotSpot = new AudioHotspot(context, hotspot);
                break;
            default:
                hotSpot = new UnsupportedHotSpot(context, hotspot);
                break;
        }
        return hotSpot;
    }

    /**
     * Suffix appended to the provider's base path to find this hotspot's icon image.
     */
    protected abstract String getLastPathSegments();

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                if (mRegion != null) {
                    if (mRegion.contains((int) event.getX(), (int) event.getY())) {
                        mDown.set(event.getX(), event.getY());
                    }
                } else {
                    mDown.set(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                // For polygons both the press and the release must fall inside the shape; a press
                // outside leaves mDown at its earlier value.
                if (mRegion != null) {
                    if (mRegion.contains((int) event.getX(), (int) event.getY())) {
                        // A squared distance under 100 means press and release lie within 10
                        // pixels: down at (20,20) and up at (26,27) give 36+49=85, a click, while
                        // up at (28,28) gives 128 and is ignored as a drag.
                        if (((mDown.x - event.getX()) * (mDown.x - event.getX()) + (mDown.y - event.getY()) * (mDown.y - event.getY())) < 100) {
                            onClick(this);
                            if (mTrackingListener != null) mTrackingListener.onHotspotClicked(mPageNumber, mHotspot.id, mHotspot.action.title);
                        }
                    }
                } else {
                    if (((mDown.x - event.getX()) * (mDown.x - event.getX()) + (mDown.y - event.getY()) * (mDown.y - event.getY())) < 100) {
                        onClick(this);
                        if (mTrackingListener != null) mTrackingListener.onHotspotClicked(mPageNumber, mHotspot.id, mHotspot.action.title);
                    }
                }
        }
        // Returns true for every event so that this view keeps receiving the rest of the gesture
        // after ACTION_DOWN.
        return true;
    }

    /**
     * Sizes the view to the rectangle and places it inside the parent page layout through the
     * rectangle's left and top margins.
     */
    private void setValues(Rect rect) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if (layoutParams != null && layoutParams instanceof ViewGroup.MarginLayoutParams) {
            layoutParams.width = rect.width();
            layoutParams.height = rect.height();
        } else {
            layoutParams = new ViewGroup.MarginLayoutParams(rect.width(), rect.height());
        }
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
        marginLayoutParams.setMargins(rect.left, rect.top, rect.right, rect.bottom);
        setLayoutParams(layoutParams);
    }

    /**
     * The last two Rect values are the right and bottom edges, not sizes: xpos 100, ypos 50, width
     * 200, height 80 at zoom 1.5 give the rect (150,75,450,195), which is 300 by 120.
     */
    public void setZoom(float zoom) {
        int x = (int) (mHotspot.xpos * zoom);
        int y = (int) (mHotspot.ypos * zoom);
        int width = (int) ((mHotspot.xpos + mHotspot.width) * zoom);
        int height = (int) ((mHotspot.ypos + mHotspot.height) * zoom);
        Rect rect = new Rect(x, y, width, height);
        // The polygon is rebuilt at the same zoom so that drawing and hit testing match the new
        // size.
        if (mPath != null) {
            fillPath(zoom);
        }
        setValues(rect);
    }

    public void setListener(WeakReference<OnPageChangeClickListener> listener) {
        mListener = listener;
    }

    public void setActivityProvider(WeakReference<ActivityProvider> activityProvider) {
        mActivityProvider = activityProvider;
    }

    /**
     * Icon hotspots load their image from the provider's path plus the subclass suffix, using the
     * provider's password bytes. Hidden ones show no image, and all others show the stock hotspot
     * drawable. With no provider or path, an icon hotspot stays without an image.
     */
    public void setPathProvider(WeakReference<PageToFlipPageProvider> pathProvider) {
        mPathProvider = pathProvider;
        if (VIEW_TYPE_ICON.equals(mHotspot.viewtype)) {
            PageToFlipPageProvider provider = (pathProvider != null) ? pathProvider.get() : null;
            String path = (provider != null) ? provider.getPath() : null;
            byte[] password = provider != null ? provider.getPassBytes() : null;
            if (path != null) {
                path += getLastPathSegments();
                // A path that is not already a URL is treated as a local file and given a file
                // scheme.
                if (!URLUtil.isValidUrl(path)) {
                    path = "file:///" + path;
                }
                Pablo.with(getContext(), password).load(path).into(BaseHotSpot.this);
            }
        } else if (!VIEW_TYPE_HIDDEN.equals(mHotspot.viewtype)) {
            setImageResource(R.drawable.hotspot_drawable);
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Polygon hotspots draw only their filled shape in place of the image.
        if (mPath == null) {
            super.onDraw(canvas);
        } else {
            canvas.drawPath(mPath, mPaint);
        }
    }

    /**
     * Rebuilds mPath from the hotspot's points scaled by zoom, closing it back to the first point,
     * and sets mRegion to the filled shape. It reads points.get(0), so the point list must hold at
     * least one point. Points are used in this view's own coordinates, while xpos and ypos place
     * the view.
     */
    private void fillPath(float zoom) {
        mPath.reset();
        Point p = mHotspot.additionalInformation.points.points.get(0);
        mPath.moveTo(p.x * zoom, p.y * zoom);
        // Even-odd filling treats areas where the outline overlaps itself an even number of times
        // as outside.
        mPath.setFillType(Path.FillType.EVEN_ODD);
        for (int i = 1; i < mHotspot.additionalInformation.points.points.size(); i++) {
            p = mHotspot.additionalInformation.points.points.get(i);
            mPath.lineTo(p.x * zoom, p.y * zoom);
        }
        p = mHotspot.additionalInformation.points.points.get(0);
        mPath.lineTo(p.x * zoom, p.y * zoom);
        mPath.setLastPoint(p.x * zoom, p.y * zoom);
        mPath.close();
        RectF rectF = new RectF();
        mPath.computeBounds(rectF, true);
        // The clip region is the path's bounds, so it covers the whole shape and setPath keeps all
        // of it.
        mRegion.setPath(mPath, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Autoplay waits for a non-empty size, then clicks on the next draw; the listener removes
        // itself so it fires once, though every later change to a non-empty size queues another.
        if (w * h > 0) {
            if ("true".equals(mHotspot.action.autoplay)) {
                ViewTreeObserver viewTreeObserver = getViewTreeObserver();
                viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(this);
                        onClick(BaseHotSpot.this);
                        if (mTrackingListener != null) mTrackingListener.onHotspotClicked(mPageNumber, mHotspot.id, mHotspot.action.title);
                        return true;
                    }
                });
            }
        }
    }

    public void setTrackingListener(TrackingListener trackingListener) {
        mTrackingListener = trackingListener;
    }

    public void setPageNumber(int pageNumber) {
        mPageNumber = pageNumber;
    }
}
