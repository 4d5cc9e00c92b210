/*
 * Keeps page bitmaps in memory, keyed by page index and pixel size, within a byte budget of one
 * third of the app's memory class. When a new bitmap would exceed the budget, add evicts the
 * cached entry whose index lies farthest from the priority center. If the new bitmap is itself the
 * farthest, add drops it instead. setPriorityCenter should therefore be updated before adding.
 */
package net.cynelin.pagetoflip;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import java.util.Set;

public class BitmapCache extends LruCache<BitmapCacheKey, Bitmap> {

	private int mPriorityCenter;

	public BitmapCache(Context context) {
		super(getSize(context));
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static int getSize(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		int size;
		// getLargeMemoryClass needs API 11. On any failure the standard memory class is used and
		// the error is reported.
		try {
			size = activityManager.getLargeMemoryClass();
		} catch (Throwable t) {
			size = activityManager.getMemoryClass();
			PageToFlip.onError(t);
		}
		// The memory class is in megabytes; for example, 96 MB gives 1024*1024*96/3 = 33,554,432
		// bytes of cache.
		return 1024 * 1024 * size / 3;
	}

	@Override
	protected int sizeOf(BitmapCacheKey key, Bitmap value) {
		// The size counts the key's 12 bytes plus row bytes times height, which is the same byte
		// unit as maxSize.
		int size = key.getSize();
		int bitmapSize = value.getRowBytes() * value.getHeight();
		size += bitmapSize;
		return size;
	}

	public void add(int index, Bitmap bitmap) {
		if (bitmap != null) {
			BitmapCacheKey cacheKey = new BitmapCacheKey(index, bitmap.getWidth(), bitmap.getHeight());
			int size = sizeOf(cacheKey, bitmap);

			// check whether bitmap is to big
			if (size() + size > maxSize()) {
				// cache is full, so look whether another entry is farther away from priority center
				BitmapCacheKey removeKey = cacheKey;
				Set<BitmapCacheKey> keys = snapshot().keySet();
				for (BitmapCacheKey key : keys) {
					// A key replaces the candidate only when it is strictly farther from the
					// center. On ties the new bitmap stays the candidate and is dropped.
					if (removeKey.isCloserThan(mPriorityCenter, key)) {
						removeKey = key;
					}
				}

				// check whether this item is farthest away
				if (removeKey == cacheKey) {
					return;
				}
				remove(removeKey);
			}

			// Only one entry was removed, so if the new bitmap is larger than it, put's own
			// trimming evicts further entries in least-recently-used order rather than by
			// distance.
			put(cacheKey, bitmap);
		}
	}

	/**
	 * Width and height are part of the key, so they must match the bitmap's size exactly as it was
	 * added.
	 */
	public Bitmap get(int index, int width, int height) {
		BitmapCacheKey cacheKey = new BitmapCacheKey(index, width, height);
		return get(cacheKey);
	}

	public void setPriorityCenter(int priorityCenter) {
		mPriorityCenter = priorityCenter;
	}

}
