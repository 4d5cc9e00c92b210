/*
 * Picasso transformation that scales a bitmap by a single factor so it fits inside the width and
 * height box; subclasses reuse the protected sizes.
 */
package net.cynelin.pagetoflip.layout;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales a bitmap to fit inside the given size, keeping its aspect ratio.
 */
public class ResizeTransformation implements Transformation {
    protected final int mWidth;
    protected final int mHeight;

    public ResizeTransformation(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // The smaller ratio wins: 1000x500 into 300x300 gives 0.3 and 0.6, so 0.3 is used and the
        // result is 300x150.
        float scale = Math.min((float) mWidth / source.getWidth(), (float) mHeight / source.getHeight());
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        if (width == source.getWidth() && height == source.getHeight()) {
            return source;
        }
        Bitmap result = Bitmap.createScaledBitmap(source, width, height, true);
        // The source is recycled only when a new bitmap was made.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "resize(" + mWidth + "x" + mHeight + ")";
    }
}
