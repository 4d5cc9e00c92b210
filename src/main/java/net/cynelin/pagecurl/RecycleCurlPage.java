package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.PointF;

class RecycleCurlPage extends AbstractCurlPage{

	public RecycleCurlPage() {}

	@Override
	public void setTexture(int index, Bitmap texture, PointF texCoo,
			int side) {
		// A missing bitmap is replaced by a 1x1 bitmap filled with the back color for the back side and
		// the front color otherwise, so the page still shows its side color.
		if(texture==null){
			texture = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
			if(side==SIDE_BACK)
				texture.eraseColor(mColorBack);
			else
				texture.eraseColor(mColorFront);
		}
		switch (side) {
		
		case SIDE_FRONT:
			if(index==mFrontIndex){
				if(mTextureFront!=null)
					mTextureFront.recycle();
				mTextureFront = texture;
				mFrontTexCoo = texCoo;
				}
			else return;
			break;
		case SIDE_BACK:
			if(index==mBackIndex){
				if(mTextureBack!=null)
					mTextureBack.recycle();
				mTextureBack = texture;
				mBackTexCoo = texCoo;
			}
			else return;
			break;
		case SIDE_BOTH:
			// SIDE_BOTH puts one bitmap on both sides, and it is accepted if the index matches either
			// the front or the back index.
			if(index==mFrontIndex||index==mBackIndex){
				if(mTextureFront!=null)
					mTextureFront.recycle();
				mTextureFront = texture;
				if(mTextureBack!=null)
					mTextureBack.recycle();
				mTextureBack = texture;
				mFrontTexCoo = texCoo;
				mBackTexCoo = texCoo;
				}
			else return;
			break;
		}
		mTexturesChanged = true;
	}

}
