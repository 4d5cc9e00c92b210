/*
 * Draws one page as a single textured rectangle with a normal and an HD OpenGL texture. setBitmap
 * and setBitmapHd only store bitmaps, and draw, running with the GL context, uploads them into the
 * ids made by init, which must run first. setZoomAndCenter lays out and clips the rectangle and
 * selects the normal texture, and a later setBitmapHd switches to the HD one.
 */
package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import javax.microedition.khronos.opengles.GL10;

class SingleQuad extends Quad{
	private int[] mTextureIds;
	
	private Bitmap mBitmap;
	private Bitmap mBitmapHd;
	private int mBitmapWidth;
	private int mBitmapHeight;
	private RectF mTexCoo = new RectF();
	private RectF mZoomedPageRect = new RectF();
	private PointF mPotTexCoo = new PointF(1, 1);
	private final Square mSquare = new Square();
	private boolean mHd;

	@Override
	public void init(GL10 gl) {
		if (mTextureIds == null) {
			// Slot 0 holds the normal texture and slot 1 the HD one; the null check stops repeated
			// init calls from generating new ids.
			mTextureIds = new int[2];
			gl.glGenTextures(mTextureIds.length, mTextureIds, 0);
		}
	}

	@Override
	public void draw(GL10 gl) {
		if(mBitmap!=null){
			loadGLTexture(gl, mBitmap, mTextureIds[0]);
			// mBitmap is nulled after every upload so it is uploaded only once, but it is recycled
			// only on old platform levels or when mustRecycle is set.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1||AbstractCurlPage.mustRecycle){
				mBitmap.recycle();
			}
				mBitmap = null;
		}
		if(mBitmapHd!=null){
			loadGLTexture(gl, mBitmapHd, mTextureIds[1]);
			mBitmapHd.recycle();
			mBitmapHd = null;
			}
		if(mHd)
			mSquare.draw(gl, mTextureIds[1]);
		else
			mSquare.draw(gl, mTextureIds[0]);
	}


	@Override
	public RectF[] getZoomedPageRects() {
		return new RectF[]{mZoomedPageRect};
	}

	@Override
	public Rect[] getBitCoo() {
		// texCoo divided by pot is the visible fraction of the content; e.g. content width 768,
		// left 0.375 and pot 0.75 give 384 px at zoom 1.
		int left = (int)(mBitmapWidth*mTexCoo.left/mPotTexCoo.x*mZoom);
		int top = (int)(mBitmapHeight*mTexCoo.top/mPotTexCoo.y*mZoom);
		int right = (int)(mBitmapWidth*mTexCoo.right/mPotTexCoo.x*mZoom);
		int bottom = (int)(mBitmapHeight*mTexCoo.bottom/mPotTexCoo.y*mZoom);
		return new Rect[]{new Rect(left, top, right, bottom)};
	}

	@Override
	public int getIndexForPageNumber(int pageNumber) {
		if(mPageNumbers[0]!=pageNumber)
			return -1;
		else return 0;
	}

	@Override
	public void setBitmap(int index, Bitmap bitmap, PointF potTexCoo) {
		if(index == 0){
			mPotTexCoo = potTexCoo;
			mBitmap = bitmap;
			// The sizes cover only the content part given by potTexCoo, e.g. a 1024 px wide bitmap
			// with x 0.75 gives 768.
			mBitmapWidth = (int)(mBitmap.getWidth()*mPotTexCoo.x);
	        mBitmapHeight = (int)(mBitmap.getHeight()*mPotTexCoo.y);
		}
	}

	@Override
	public void setBitmapHd(int index, Bitmap bitmap, PointF potTexCoo) {
		if(index == 0){
			mBitmapHd = bitmap;
			mSquare.changeTextureCoordinates(new PointF(0, 0), potTexCoo);
			mHd = true;
		}
	}

	@Override
	public void setZoomAndCenter(float zoom, PointF pageCenter) {
		mZoom = zoom;
		float quadWidth = mPageBitmapWidth*zoom/2f;
		float quadHeight = mPageBitmapHeight*zoom/2f;
		
		mTexCoo = new RectF(0, 0, mPotTexCoo.x, mPotTexCoo.y);
		RectF zoomedPageRect = new RectF(pageCenter.x-quadWidth, 
				pageCenter.y-quadHeight, pageCenter.x+quadWidth, 
				pageCenter.y+quadHeight);
		// Kept relative to the frame's top-left corner, with y flipped against the frame height.
		mZoomedPageRect.set(zoomedPageRect.left-mMaxFrame.left,
                mMaxFrame.height()-(zoomedPageRect.bottom-mMaxFrame.top),
                zoomedPageRect.right-mMaxFrame.left,
                mMaxFrame.height()-(zoomedPageRect.top-mMaxFrame.top));
		
		// clip the quad to the frame and cut the texture coordinates accordingly
		if(zoomedPageRect.left<mMaxFrame.left){
			// ratio is screen units per texture unit: a width of 200 over 1 gives 200, so clipping
			// the quad to 150 sets left to 1 - 150/200 = 0.25.
			float ratio = zoomedPageRect.width()/mTexCoo.width();
			zoomedPageRect.left = mMaxFrame.left;
			mTexCoo.left = mTexCoo.right-zoomedPageRect.width()/ratio;
		}
		if(zoomedPageRect.top<mMaxFrame.top){
			float ratio = zoomedPageRect.height()/mTexCoo.height();
			zoomedPageRect.top = mMaxFrame.top;
			// A clipped top trims the texture's bottom edge, because Square maps min y to
			// texMax.y.
			mTexCoo.bottom = mTexCoo.top+zoomedPageRect.height()/ratio;
		}
		if(zoomedPageRect.right>mMaxFrame.right){
			float ratio = zoomedPageRect.width()/mTexCoo.width();
			zoomedPageRect.right = mMaxFrame.right;
			mTexCoo.right = mTexCoo.left+zoomedPageRect.width()/ratio;
		}
		if(zoomedPageRect.bottom>mMaxFrame.bottom){
			float ratio = zoomedPageRect.height()/mTexCoo.height();
			zoomedPageRect.bottom = mMaxFrame.bottom;
			mTexCoo.top = mTexCoo.bottom-zoomedPageRect.height()/ratio;
		}
			
		mSquare.changeTextureCoordinates(new PointF(mTexCoo.left, mTexCoo.top), 
				new PointF(mTexCoo.right, mTexCoo.bottom));
		mSquare.changeSquare(new PointF(zoomedPageRect.left, zoomedPageRect.top), 
				new PointF(zoomedPageRect.right, zoomedPageRect.bottom), mWidthFactor, mHeightFactor);
		// A new layout shows the normal texture until setBitmapHd runs again.
		mHd = false;
	}

}
