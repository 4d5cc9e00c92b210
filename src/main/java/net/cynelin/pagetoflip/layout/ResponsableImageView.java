package net.cynelin.pagetoflip.layout;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that reports its size, so an image can be requested to fit it, and each new image,
 * so the layout can follow the image's size.
 */
public class ResponsableImageView extends ImageView {
    private OnNewImageListener mListener;
    private OnSizeListener mOnSizeListener;

    public ResponsableImageView(Context context) {
        super(context);
    }

    public ResponsableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResponsableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(OnNewImageListener listener) {
        mListener = listener;
    }

    /**
     * A view that already has its size reports it at once, so a reused view loads its new image
     * without waiting for a layout change.
     */
    public void setOnSizeListener(OnSizeListener listener) {
        mOnSizeListener = listener;
        // Sizes are reported only when both sides are above 0.
        if (listener != null && getWidth() > 0 && getHeight() > 0) {
            listener.onSizeChanged(getWidth(), getHeight());
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        OnSizeListener listener = mOnSizeListener;
        // A side of 0, as before layout, is not reported.
        if (listener != null && w > 0 && h > 0) {
            listener.onSizeChanged(w, h);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        OnNewImageListener listener = mListener;
        // A cleared image (null) is not reported. A drawable without an intrinsic size gives -1,
        // and the view size is 0 before layout.
        if (listener != null && drawable != null) {
            listener.onNewImage(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), getWidth(), getHeight());
        }
    }

    public interface OnNewImageListener {
        /**
         * Intrinsic size of the new drawable, then the view's current size.
         */
        void onNewImage(int bitmapWidth, int bitmapHeight, int viewWidth, int viewHeight);
    }

    public interface OnSizeListener {
        void onSizeChanged(int width, int height);
    }
}
