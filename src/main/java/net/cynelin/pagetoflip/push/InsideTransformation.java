package net.cynelin.pagetoflip.push;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Scales a bitmap down to fit inside the given size, keeping its aspect ratio. Smaller bitmaps
 * are left as they are.
 */
public class InsideTransformation implements Transformation {
    private final int mMaxWidth;
    private final int mMaxHeight;

    public InsideTransformation(int maxWidth, int maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        float scale = Math.min((float) mMaxWidth / source.getWidth(), (float) mMaxHeight / source.getHeight());
        if (scale >= 1) {
            return source;
        }
        int width = Math.max(1, Math.round(source.getWidth() * scale));
        int height = Math.max(1, Math.round(source.getHeight() * scale));
        Bitmap result = Bitmap.createScaledBitmap(source, width, height, true);
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "inside(" + mMaxWidth + "x" + mMaxHeight + ")";
    }
}
