/*
 * A callback that receives a page number, its bitmap and the caller's tag.
 */
package net.cynelin.pagetoflip;

import android.graphics.Bitmap;

public interface OnBitmapProviderListener{
	void onBitmap(int pageNumber, Bitmap bitmap, Object tag);
}
