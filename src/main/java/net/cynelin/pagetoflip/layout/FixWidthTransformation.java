package net.cynelin.pagetoflip.layout;

import android.graphics.Bitmap;

/**
 * Scales a bitmap to the given width, keeping its aspect ratio.
 */
public class FixWidthTransformation extends ResizeTransformation {

    public FixWidthTransformation(int width) {
        // Integer.MAX_VALUE as height lets the width alone set the scale: an 800x600 image at
        // width 200 becomes 200x150.
        super(width, Integer.MAX_VALUE);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // A width of 0 comes from a view that has no size yet.
        return mWidth > 0 ? super.transform(source) : source;
    }

    @Override
    public String key() {
        // The width is part of the key, so each width is cached on its own.
        return "fixWidth(" + mWidth + ")";
    }
}
