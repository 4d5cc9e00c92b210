package net.cynelin.pagetoflip.layout;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales a bitmap to the given width, keeping its aspect ratio.
 */
public class FixWidthTransformation implements Transformation {
    private final int mWidth;

    public FixWidthTransformation(int width) {
        mWidth = width;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (mWidth <= 0 || source.getWidth() == mWidth) {
            return source;
        }
        int height = Math.max(1, Math.round(source.getHeight() * (float) mWidth / source.getWidth()));
        Bitmap result = Bitmap.createScaledBitmap(source, mWidth, height, true);
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "fixWidth(" + mWidth + ")";
    }
}
