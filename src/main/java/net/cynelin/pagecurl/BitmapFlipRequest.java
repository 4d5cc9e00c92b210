/*
 * Mirrors a page bitmap horizontally on a worker thread and passes the result, with the request's
 * page number, tag and preview flag, to its OnFlipListener.
 */
package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapFlipRequest implements Runnable {
	private final int mPageNumber;
	private final Bitmap mToFlip;
	private final OnFlipListener mListener;
	private final boolean mIsPreview;
	private final Object mTag;

	public BitmapFlipRequest(int pageNumber, Bitmap toFlip, OnFlipListener listener, Object tag, boolean isPreview) {
		mPageNumber = pageNumber;
		mToFlip = toFlip;
		mListener = listener;
		mTag = tag;
		mIsPreview = isPreview;
	}

	@SuppressWarnings("SuspiciousNameCombination")
	@Deprecated
	public void run() {
		int divider = 1;
		Bitmap result = null;
		// Retry with smaller scales when creating the flipped bitmap fails; the whole page is
		// scaled by the matrix each time
		while ((result == null) && (divider < mToFlip.getWidth()) && (divider < mToFlip.getHeight())) {
			try {
				Matrix m = new Matrix();
				// The negative x scale mirrors the page; the divider doubles after each failure
				// while it stays below both sides, so a 600x400 bitmap tries divisors 1 through
				// 256.
				m.preScale(-1.0f / divider, 1.0f / divider);
				result = Bitmap.createBitmap(mToFlip, 0, 0, mToFlip.getWidth(), mToFlip.getHeight(), m, false);
			} catch (Throwable t) {
				t.printStackTrace();
				System.gc();
			}

			divider *= 2;
		}
		// Called on this worker thread, with null when every attempt failed.
		mListener.onFlip(mPageNumber, result, mTag, mIsPreview);
	}

	public interface OnFlipListener {
		void onFlip(int pageNumber, Bitmap flipped, Object tag, boolean isPreview);
	}
}
