/*
 * Draws two pages side by side in OpenGL ES 1.0 as two textured squares, each with a normal
 * texture and an Hd one. setBitmap and setBitmapHd only store bitmaps and flags. draw needs init
 * to have created the four texture ids first; it uploads each pending bitmap once, drops it, then
 * draws each square with its Hd texture when that side's flag is set. setZoomAndCenter lays out
 * both squares around a center, clips them to mMaxFrame, trims the texture coordinates to match
 * and clears the Hd flags. getBitCoo and getZoomedPageRects read back the geometry that
 * setZoomAndCenter left behind.
 */
package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import javax.microedition.khronos.opengles.GL10;

class DoubleQuad extends Quad{
	private Bitmap mLeftBitmap;
	private Bitmap mRightBitmap;
	private Bitmap mLeftBitmapHd;
	private Bitmap mRightBitmapHd;
	/**
	 * Texture coordinates currently shown per side; setZoomAndCenter resets them to the full
	 * potTexCoo range and then trims them where the frame is clipped.
	 */
	private RectF mLeftTexCoo = new RectF();
	private RectF mRightTexCoo = new RectF();
	/**
	 * Bitmap sizes already scaled by the potTexCoo passed to setBitmap; getBitCoo divides by that
	 * factor again.
	 */
	private int mLeftBitmapWidth;
	private int mRightBitmapWidth;
	private int mLeftBitmapHeight;
	private int mRightBitmapHeight;
	private RectF mLeftZoomedPageRect = new RectF();
	private RectF mRightZoomedPageRect = new RectF();
	/**
	 * Starting at (1,1) gives the divisions in getBitCoo and the texture range in setZoomAndCenter
	 * a non-zero value before any setBitmap call.
	 */
	private PointF mLeftPotTexCoo = new PointF(1,1);
	private PointF mRightPotTexCoo = new PointF(1,1);
	private final Square mLeftSquare = new Square();
	private final Square mRightSquare = new Square();
	/**
	 * Four ids in a fixed order: 0 left normal, 1 right normal, 2 left Hd, 3 right Hd.
	 */
	private int[] textureIds;
	private boolean mLeftHd;
	private boolean mRightHd;

	public DoubleQuad(){
	}

	@Override
	public void init(GL10 gl) {
	    // Ids are generated only once; later calls keep the existing ids and generate nothing.
	    if (textureIds == null)
	    {
	      textureIds = new int[4];
	      gl.glGenTextures(textureIds.length, textureIds, 0);
	    }
	}

	@Override
	public void draw(GL10 gl) {
		if(mLeftBitmap!=null){
			loadGLTexture(gl, mLeftBitmap, textureIds[0]);
			// The normal bitmap is recycled only on API levels below ICE_CREAM_SANDWICH_MR1 or
			// when AbstractCurlPage.mustRecycle is set; otherwise it stays usable and only this
			// reference is dropped.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1  || AbstractCurlPage.mustRecycle)
				mLeftBitmap.recycle();
			// Clearing the field makes each bitmap upload only once; later frames draw from the
			// texture already on the GPU.
			mLeftBitmap = null;
		}
		if(mRightBitmap!=null){
			loadGLTexture(gl, mRightBitmap, textureIds[1]);
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1  || AbstractCurlPage.mustRecycle)
				mRightBitmap.recycle();
			mRightBitmap = null;
		}
		if(mLeftBitmapHd!=null){
			loadGLTexture(gl, mLeftBitmapHd, textureIds[2]);
			// Hd bitmaps are always recycled after upload, whatever the API level.
			mLeftBitmapHd.recycle();
			mLeftBitmapHd=null;
		}
		if(mRightBitmapHd!=null){
			loadGLTexture(gl, mRightBitmapHd, textureIds[3]);
			mRightBitmapHd.recycle();
			mRightBitmapHd=null;
		}
		// The Hd flag, not the presence of a bitmap, picks the texture, so an uploaded Hd texture
		// is reused until setZoomAndCenter clears the flag.
		if(mLeftHd){
			mLeftSquare.draw(gl, textureIds[2]);
		}else{
		    mLeftSquare.draw(gl, textureIds[0]);
		}
		if(mRightHd){
		    mRightSquare.draw(gl, textureIds[3]);
		}else{
			mRightSquare.draw(gl, textureIds[1]);
		}
	}

	@Override
	public RectF[] getZoomedPageRects() {
		return new RectF[]{mLeftZoomedPageRect,mRightZoomedPageRect};
	}

	public Rect[] getBitCoo(){
		// Maps the shown texture range back to pixels of the zoomed bitmap as width * texLeft /
		// pot.x * zoom. Example: mLeftBitmapWidth 500, left 0.2, pot.x 0.5, zoom 2 gives 500 * 0.2
		// / 0.5 * 2 = 400. The int cast truncates any fraction.
		int leftX = (int)((mLeftBitmapWidth*mLeftTexCoo.left/mLeftPotTexCoo.x)*mZoom);
		int leftY = (int)((mLeftBitmapHeight*mLeftTexCoo.top/mLeftPotTexCoo.y)*mZoom);
		int leftEndX = (int)((mLeftBitmapWidth*mLeftTexCoo.right/mLeftPotTexCoo.x)*mZoom);
		int leftEndY = (int)((mLeftBitmapHeight*mLeftTexCoo.bottom/mLeftPotTexCoo.y)*mZoom);
		int rightX = (int)((mRightBitmapWidth*mRightTexCoo.left/mRightPotTexCoo.x)*mZoom);
		int rightY = (int)((mRightBitmapHeight*mRightTexCoo.top/mRightPotTexCoo.y)*mZoom);
		int rightEndX = (int)((mRightBitmapWidth*mRightTexCoo.right/mRightPotTexCoo.x)*mZoom);
		int rightEndY = (int)((mRightBitmapHeight*mRightTexCoo.bottom/mRightPotTexCoo.y)*mZoom);
		return new Rect[]{
			new Rect(leftX, leftY, leftEndX, leftEndY),
			new Rect(rightX, rightY, rightEndX, rightEndY)
			};
	}

	/**
	 * Only index 0 or 1 has an effect; for those the bitmap must be non-null, since its size is
	 * read at once. The Hd flag is left as it is.
	 */
	public void setBitmap(int index, Bitmap bitmap, PointF potTexCoo) {
		if(index==0){
			mLeftPotTexCoo = potTexCoo;
			mLeftBitmap = bitmap;
			// Example: a 1024-pixel-wide bitmap with potTexCoo.x 0.75 stores a width of 768.
			mLeftBitmapWidth = (int)(mLeftBitmap.getWidth()*mLeftPotTexCoo.x);
			mLeftBitmapHeight = (int)(mLeftBitmap.getHeight()*mLeftPotTexCoo.y);
		}
		if(index==1){
			mRightPotTexCoo = potTexCoo;
			mRightBitmap = bitmap;
			mRightBitmapWidth = (int)(mRightBitmap.getWidth()*mRightPotTexCoo.x);
			mRightBitmapHeight = (int)(mRightBitmap.getHeight()*mRightPotTexCoo.y);
		}
	}

	/**
	 * Sets the square's texture range to the full (0,0)-potTexCoo area but leaves its corners
	 * where the last setZoomAndCenter placed them; indexes other than 0 and 1 are ignored.
	 */
	public void setBitmapHd(int index, Bitmap bitmap, PointF potTexCoo) {
		if(index==0){
			mLeftBitmapHd = bitmap;
			mLeftSquare.changeTextureCoordinates(new PointF(0,0), potTexCoo);
			mLeftHd = true;
		}
		if(index==1){
			mRightBitmapHd = bitmap;
			mRightSquare.changeTextureCoordinates(new PointF(0,0), potTexCoo);
			mRightHd = true;
		}
	}

	public void setZoomAndCenter(float zoom, PointF center) {
		mZoom = zoom;
	    // The half-width is a whole page width because the frame holds two pages; the half-height
	    // is half a page. Example: page 300x400, zoom 2, center (500,400) gives a frame from
	    // (-100,0) to (1100,800).
	    float newDx = zoom* mPageBitmapWidth;
	    float newDy = zoom*mPageBitmapHeight/2;
	    RectF zoomFrame = new RectF(
	        center.x - newDx,
	        center.y - newDy,
	        center.x + newDx,
	        center.y + newDy
	    );
	    // Starting from the full range on every call keeps trims from earlier calls from piling
	    // up.
	    mLeftTexCoo = new RectF(0,0,mLeftPotTexCoo.x,mLeftPotTexCoo.y);
	    mRightTexCoo = new RectF(0,0,mRightPotTexCoo.x,mRightPotTexCoo.y);
	    RectF zoomFrameLeft = new RectF(
		        zoomFrame.left,
		        zoomFrame.top,
		        center.x,
		        zoomFrame.bottom
		    );RectF zoomFrameRight = new RectF(
		        center.x,
		        zoomFrame.top,
		        zoomFrame.right,
		        zoomFrame.bottom
		    );
	    // Page rects are relative to mMaxFrame with the y axis flipped, and are taken before
	    // clipping, so they can reach past mMaxFrame. With mMaxFrame (0,0,1000,800) the left half
	    // above gives (-100,0,500,800).
	    mLeftZoomedPageRect.set(zoomFrameLeft.left - mMaxFrame.left,
	                   mMaxFrame.height() - (zoomFrameLeft.bottom - mMaxFrame.top),
	                   zoomFrameLeft.right - mMaxFrame.left,
	                   mMaxFrame.height() - (zoomFrameLeft.top - mMaxFrame.top));
	    mRightZoomedPageRect.set(zoomFrameRight.left - mMaxFrame.left,
                mMaxFrame.height() - (zoomFrameRight.bottom - mMaxFrame.top),
                zoomFrameRight.right - mMaxFrame.left,
                mMaxFrame.height() - (zoomFrameRight.top - mMaxFrame.top));
	    // When the frame is clipped, the texture is cut by the same share so the image is not
	    // stretched. Example: a frame 200 wide with texture width 0.5 gives a ratio of 400.
	    // Clipping the frame to 120 gives a new texture width of 0.3, measured from the fixed
	    // right edge. Only the outer edges are clipped, because the inner edges sit at the center.
	    if (zoomFrameLeft.left < mMaxFrame.left)
	    {
	        float potWidth = mLeftTexCoo.width();
	        float ratio = zoomFrameLeft.width() / potWidth;
	        zoomFrameLeft.left = mMaxFrame.left;
	        float potWidthNew = zoomFrameLeft.width() / ratio;
	        mLeftTexCoo.left = mLeftTexCoo.right - potWidthNew;
	    }
	    // Clipping the frame top trims the texture bottom, and clipping the frame bottom trims the
	    // texture top, so the frame's y axis runs opposite to the texture's.
	    if (zoomFrameLeft.top < mMaxFrame.top)
	    {
	        float potHeight = mLeftTexCoo.height();
	        float ratio = zoomFrameLeft.height() / potHeight;
	        zoomFrameLeft.top = mMaxFrame.top;
	        float potHeightNew = zoomFrameLeft.height() / ratio;
	        mLeftTexCoo.bottom = mLeftTexCoo.top + potHeightNew;
	    }

	    if (zoomFrameLeft.bottom > mMaxFrame.bottom)
	    {
	        float potHeight = mLeftTexCoo.height();
	        float ratio = zoomFrameLeft.height() / potHeight;
	        zoomFrameLeft.bottom = mMaxFrame.bottom;
	        float potHeightNew = zoomFrameLeft.height() / ratio;
	        mLeftTexCoo.top = mLeftTexCoo.bottom - potHeightNew;
	    }
	    // The right half is clipped only on its outer right edge; its texture left edge stays
	    // fixed at the center.
	    if (zoomFrameRight.right > mMaxFrame.right)
	    {
	        float potWidth = mRightTexCoo.width();
	        float ratio = zoomFrameRight.width() / potWidth;
	        zoomFrameRight.right = mMaxFrame.right;
	        float potWidthNew = zoomFrameRight.width() / ratio;
	        mRightTexCoo.right = mRightTexCoo.left + potWidthNew;
	    }
	    if (zoomFrameRight.top < mMaxFrame.top)
	    {
	        float potHeight = mRightTexCoo.height();
	        float ratio = zoomFrameRight.height() / potHeight;
	        zoomFrameRight.top = mMaxFrame.top;
	        float potHeightNew = zoomFrameRight.height() / ratio;
	        mRightTexCoo.bottom = mRightTexCoo.top + potHeightNew;
	    }
	    if (zoomFrameRight.bottom > mMaxFrame.bottom)
	    {
	        float potHeight = mRightTexCoo.height();
	        float ratio = zoomFrameRight.height() / potHeight;
	        zoomFrameRight.bottom = mMaxFrame.bottom;
	        float potHeightNew = zoomFrameRight.height() / ratio;
	        mRightTexCoo.top = mRightTexCoo.bottom - potHeightNew;
	    }

	    // Texture ranges and corners are pushed into both squares only after all clipping, so each
	    // square gets one consistent update.
	    mLeftSquare.changeTextureCoordinates(new PointF(mLeftTexCoo.left,mLeftTexCoo.top), new PointF(mLeftTexCoo.right,mLeftTexCoo.bottom));
	    mRightSquare.changeTextureCoordinates(new PointF(mRightTexCoo.left,mRightTexCoo.top), new PointF(mRightTexCoo.right,mRightTexCoo.bottom));
	    mLeftSquare.changeSquare(new PointF(zoomFrameLeft.left,zoomFrameLeft.top), new PointF(zoomFrameLeft.right,zoomFrameLeft.bottom), mWidthFactor, mHeightFactor);
	    mRightSquare.changeSquare(new PointF(zoomFrameRight.left,zoomFrameRight.top), new PointF(zoomFrameRight.right,zoomFrameRight.bottom), mWidthFactor, mHeightFactor);
	    // Clearing both flags makes draw use the normal textures, which now carry the trimmed
	    // ranges, until setBitmapHd runs again.
	    mLeftHd = false;
	    mRightHd = false;
	}

	/**
	 * Returns 0 or 1 for the slot showing that page and -1 if neither does; if both slots hold the
	 * same number, 0 wins. Needs mPageNumbers with at least two entries unless the first one
	 * matches.
	 */
	public int getIndexForPageNumber(int value) {
		int index = -1;
		if(mPageNumbers[0] == value)
			index =0;
		else if(mPageNumbers[1] == value)
			index = 1;
		return index;
	}
}
