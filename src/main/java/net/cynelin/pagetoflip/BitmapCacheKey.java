/*
 * Identifies a cached bitmap by page index, width and height. Equality and hash use all three, so
 * the same page at another size is a separate cache entry.
 */
package net.cynelin.pagetoflip;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BitmapCacheKey {

	final int index, width, height;

	public BitmapCacheKey(int index, int width, int height) {
		this.index = index;
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object object) {
		boolean equal = false;
		if (object != null && object instanceof BitmapCacheKey) {
			BitmapCacheKey key = (BitmapCacheKey) object;
			if (index == key.index) {
				if (width == key.width) {
					if (height == key.height) {
						equal = true;
					}
				}
			}
		}
		return equal;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder hb = new HashCodeBuilder();
		hb.append(getClass().getSimpleName()).append(index).append(width).append(height);
		return hb.toHashCode();
	}

	public boolean isCloserThan(int center, BitmapCacheKey key) {
		// Distance is measured by index only; for example, with center 5, this index 4 and the
		// other index 8, 1 < 3 gives true.
		return Math.abs(center - index) < Math.abs(center - key.index);
	}

	public int getSize() {
		// Three 4-byte ints give 12 bytes per key toward the cache size.
		return Integer.SIZE / 8 * 3;
	}
}
