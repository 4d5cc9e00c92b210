/*
 * Supplies the bitmap for a page position through a listener, optionally at a requested size and
 * crop rectangle, passing a caller tag along.
 */
package net.cynelin.pagetoflip;

import android.graphics.Rect;

public interface BitmapProviderInterface {
	void getBitmap(int position, int width, int height, Rect cropRect, Object tag, OnBitmapProviderListener listener);

	void getBitmap(int position, int width, int height, Object tag, OnBitmapProviderListener listener);

	void getBitmap(int position, Object tag, OnBitmapProviderListener listener);

	void onDestroy();
}
