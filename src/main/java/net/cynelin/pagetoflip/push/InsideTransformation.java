package net.cynelin.pagetoflip.push;

import android.graphics.Bitmap;

import net.cynelin.pagetoflip.layout.ResizeTransformation;

/**
 * Scales a bitmap down to fit inside the given size, keeping its aspect ratio. Smaller bitmaps
 * are left as they are.
 */
public class InsideTransformation extends ResizeTransformation {

    public InsideTransformation(int maxWidth, int maxHeight) {
        super(maxWidth, maxHeight);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A bitmap within both bounds is returned as it is; it is never scaled up.
        if (source.getWidth() <= mWidth && source.getHeight() <= mHeight) {
            return source;
        }
        return super.transform(source);
    }

    @Override
    public String key() {
        // The key carries both bounds, so results for different sizes are told apart.
        return "inside(" + mWidth + "x" + mHeight + ")";
    }
}
