/*
 * Holds one curl page's state for the renderer: front and back textures with their texture
 * coordinate extents, colours, page indices and a changed flag. Subclasses chosen by
 * createCurlPage implement setTexture. setIndex clears a side's texture whenever its index
 * changes, and recycle clears the changed flag once the renderer reports the current bitmaps.
 */
package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;

/**
 * Base class for the rendering thread to access one page of a visual
 * book (curl view).
 */
public abstract class AbstractCurlPage {
	public final static int SIDE_FRONT = 1;
	public final static int SIDE_BACK = 2;
	public final static int SIDE_BOTH = 3;

	/**
	 * Forces the use of RecycleCurlPage even on Android versions that would use NoRecycleCurlPage.
	 */
	public static boolean mustRecycle = false;

	protected int mFrontIndex;
	protected int mBackIndex;
	protected int mColorFront;
	protected int mColorBack;
	protected Bitmap mTextureFront;
	protected Bitmap mTextureBack;
	protected PointF mFrontTexCoo = new PointF(1f, 1f);
	protected PointF mBackTexCoo = new PointF(1f, 1f);
	protected boolean mTexturesChanged;

	public AbstractCurlPage() {
		mTextureFront = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		// Runs before reset(), so both colour fields still hold the default 0 here.
		mTextureFront.eraseColor(mColorFront);
		mTextureBack = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
		mTextureBack.eraseColor(mColorBack);
		reset();
	}

	public static AbstractCurlPage createCurlPage() {
		// mustRecycle is read only here, so set it before pages are created.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && !mustRecycle) {
			return new NoRecycleCurlPage();
		} else {
			return new RecycleCurlPage();
		}
	}

	public int getColor(int side) {
		switch (side) {
			case SIDE_FRONT:
				return mColorFront;
			default:
				return mColorBack;
		}
	}

	/**
	 * texRect is an out parameter set to the used texture area; any side other than SIDE_FRONT,
	 * SIDE_BOTH included, yields the back texture.
	 */
	public Bitmap getTexture(RectF texRect, int side) {
		switch (side) {
			case SIDE_FRONT:
				texRect.set(0f, 0f, mFrontTexCoo.x, mFrontTexCoo.y);
				return mTextureFront;
			default:
				texRect.set(0f, 0f, mBackTexCoo.x, mBackTexCoo.y);
				return mTextureBack;
		}
	}

	public boolean getTexturesChanged() {
		return mTexturesChanged;
	}

	public boolean hasBackTexture() {
		return !mTextureFront.equals(mTextureBack);
	}

	/**
	 * Marks the textures as unchanged if the given bitmaps are the current front and back textures.
	 *
	 * @param textureFront
	 * @param textureBack
	 */
	public void recycle(Bitmap textureFront, Bitmap textureBack) {
		// Compares by reference; reset passes nulls, which clears the flag only when both textures
		// are null.
		if ((textureFront == mTextureFront) && (textureBack == mTextureBack)) {
			mTexturesChanged = false;
		}
	}

	public void reset() {
		mColorBack = Color.WHITE;
		mColorFront = Color.WHITE;
		recycle(null, null);
	}

	public void setColor(int color, int side) {
		switch (side) {
			case SIDE_FRONT:
				mColorFront = color;
				break;
			case SIDE_BACK:
				mColorBack = color;
				break;
			default:
				mColorFront = mColorBack = color;
				break;
		}
	}

	public void setIndex(int front, int back) {
		// Unchanged indices keep their textures; for example, moving from spread 2 to spread 3 in
		// two-page mode changes indices 4/5 to 6/7 and clears both sides.
		if (mFrontIndex != front) {
			mFrontIndex = front;
			setTexture(front, null, new PointF(1f, 1f), SIDE_FRONT);
		}
		if (mBackIndex != back) {
			mBackIndex = back;
			setTexture(back, null, new PointF(1f, 1f), SIDE_BACK);
		}
	}

	public abstract void setTexture(int index, Bitmap texture, PointF texCoo, int side);
}
