/*
 * Base for OpenGL page quads, holding the max frame, size factors, zoom, page bitmap size and page
 * numbers that callers set before a subclass lays out geometry in setZoomAndCenter. loadGLTexture
 * is a shared helper that uploads a bitmap into a given texture id.
 */
package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

abstract class Quad {
    protected Rect mMaxFrame;
    protected float mHeightFactor;
    protected float mWidthFactor;
    protected float mZoom;
    protected int mPageBitmapWidth;
    protected int mPageBitmapHeight;
    protected int[] mPageNumbers;

    public abstract void draw(GL10 gl);
    public void setPageNumbers(int[] pageNumbers){
        mPageNumbers = pageNumbers;
    }
    public int getPageNumber(int index){
        // An index at or past the array's end returns -1 rather than throwing.
        return mPageNumbers.length>index?mPageNumbers[index]:-1;
    }
    public abstract RectF[] getZoomedPageRects();

    public PointF getZoomedPageSize(){
        // Example: a 300x400 page at zoom 2 gives 600x800; mZoom is set by subclasses.
        return new PointF(mPageBitmapWidth*mZoom,mPageBitmapHeight*mZoom);
    }
    public abstract Rect[] getBitCoo();

    public void setSizeFactors(float widthFactor, float heightFactor) {
        mWidthFactor = widthFactor;
        mHeightFactor = heightFactor;
    }

    public void setMaxSize(Rect frame) {
        mMaxFrame = frame;
    }

    public abstract void init(GL10 gl);

    public void setPageBitmapSize(int bitmapWidth, int bitmapHeight) {
        mPageBitmapWidth = bitmapWidth;
        mPageBitmapHeight = bitmapHeight;
    }
    /**
     * Must run on the thread holding the GL context; the texture is bound first because the
     * parameter and upload calls act on the bound texture.
     */
    public static void loadGLTexture(GL10 gl, Bitmap texture, int textureId)
    {
        // bind the texture id
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);

        // nearest-neighbour filtering for minification and magnification
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
        // GL_NEAREST for minification needs no mipmaps, so uploading level 0 alone gives a
        // complete texture.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);

        // upload the bitmap into the bound texture
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texture, 0);
    }

    public abstract void setBitmap(int index, Bitmap texture, PointF potTexCoo);

    public abstract void setBitmapHd(int index, Bitmap texture, PointF potTexCoo);

    public abstract void setZoomAndCenter(float zoom, PointF center);

    public abstract int getIndexForPageNumber(int value);
}
