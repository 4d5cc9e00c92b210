package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.PointF;

class NoRecycleCurlPage extends AbstractCurlPage {

	public NoRecycleCurlPage() {
	}

	/**
	 * A null texture is replaced by a 1x1 bitmap filled with the back color for the back side and
	 * the front color otherwise. A texture whose index does not match the page, or an unknown side,
	 * leaves mTexturesChanged unset.
	 */
	@SuppressWarnings("deprecation")
	public void setTexture(int imageIndex,Bitmap texture, PointF texCoo, int side) {
		if(texture==null){
			texture = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
			if(side==SIDE_BACK)
				texture.eraseColor(mColorBack);
			else
				texture.eraseColor(mColorFront);
		}
		switch(side){
		case SIDE_FRONT:
			if(imageIndex==mFrontIndex){
				mTextureFront = texture;
				mFrontTexCoo = texCoo;
			}else{
				return;
			}
			break;
		case SIDE_BACK:
			if(imageIndex==mBackIndex){
				mTextureBack = texture;
				mBackTexCoo = texCoo;
			}else{
				return;
			}
			break;
		case SIDE_BOTH:
			if(imageIndex==mFrontIndex||imageIndex==mBackIndex){
				mTextureFront = texture;
				mTextureBack = texture;
				mFrontTexCoo = texCoo;
				mBackTexCoo =texCoo;
			}else{
				return;
			}
			break;
		}
		mTexturesChanged = true;
	}

}
