package net.cynelin.pagetoflip.layout;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Fits a bitmap inside the given size like ResizeTransformation, leaving room for a drop shadow of
 * the given width below and to the right of it.
 */
public class ShadowTransformation extends ResizeTransformation {
    private final int mShadow;

    public ShadowTransformation(int width, int height, int shadow) {
        // The image is fitted to the box less the shadow: 200x300 with shadow 10 fits it into
        // 190x290, so the result stays within 200x300.
        super(width - shadow, height - shadow);
        mShadow = shadow;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap image = super.transform(source);
        // ARGB_8888 keeps the corners the shadow does not cover transparent.
        Bitmap result = Bitmap.createBitmap(image.getWidth() + mShadow, image.getHeight() + mShadow, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint shadowPaint = new Paint();
        shadowPaint.setColor(Color.argb(96, 0, 0, 0));
        // The shadow rect is offset by mShadow; the image drawn over it leaves only the right and
        // bottom strips visible.
        canvas.drawRect(mShadow, mShadow, result.getWidth(), result.getHeight(), shadowPaint);
        canvas.drawBitmap(image, 0, 0, null);
        // The image is no longer needed once drawn into the new result.
        image.recycle();
        return result;
    }

    @Override
    public String key() {
        // The shadow width is part of the key next to the size.
        return "shadow(" + mWidth + "x" + mHeight + "," + mShadow + ")";
    }
}
