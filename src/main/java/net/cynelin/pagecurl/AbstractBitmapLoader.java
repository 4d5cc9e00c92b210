package net.cynelin.pagecurl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Loads page bitmaps asynchronously and delivers them, with the caller's tag, to a listener.
 */
public abstract class AbstractBitmapLoader {
	protected final Context mContext;
	protected final OnLoadBitmapListener mListener;

	/**
	 * Initialize bitmap loader
	 *
	 * @param context  the applications context
	 * @param listener who should return the original bitmap
	 */
	protected AbstractBitmapLoader(Context context, OnLoadBitmapListener listener) {
		mContext = context;
		mListener = listener;
	}

	/**
	 * loads a bitmap page and returns it to listener.onLoad
	 *
	 * @param page the number of the bitmap
	 */
	public abstract void getBitmap(int page, int viewWidth, int viewHeight, Object tag);

	/**
	 * loads a bitmap page and returns it to listener.onLoad
	 *
	 * @param page     the number of the bitmap
	 * @param listener who should return the original bitmap
	 */
	public abstract void getBitmap(int page, int viewWidth, int viewHeight, Object tag, OnLoadBitmapListener listener);

	/**
	 * Loads a rectangle from a bitmap page
	 *
	 * @param page     the number of the bitmap
	 * @param rect     the rectangle to be loaded
	 * @param tag      a tag for later identification
	 * @param listener who should return the original bitmap
	 */
	public abstract void getBitmap(int page, int viewWidth, int viewHeight, Rect rect, Object tag, OnLoadBitmapListener listener);

	public abstract void onDestroy();

	/**
	 * Observer whose methods are called when the requested bitmap was loaded
	 */
	public interface OnLoadBitmapListener {

		/**
		 * returns the requested bitmap
		 */
		void onLoadBitmap(int page, Bitmap bitmap, Object tag);

		/**
		 * returns a bitmap for a preview
		 */
		void onLoadPreview(int page, Bitmap preview, Object tag);
	}
}
