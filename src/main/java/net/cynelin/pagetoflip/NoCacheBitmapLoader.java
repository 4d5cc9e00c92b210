/*
 * Loads document pages as bitmaps without keeping them, asking a bitmap provider for each page on
 * request. The full-page methods first start a thread that makes a preview, hand on any non-null
 * preview, then ask the provider for the full bitmap. Page numbers outside 0 to page count minus 1
 * throw at once; with 10 pages, page 10 throws.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;

import net.cynelin.pagecurl.AbstractBitmapLoader;
import net.cynelin.pagetoflip.content.Document;

public class NoCacheBitmapLoader extends AbstractPageToFlipBitmapLoader {


	protected NoCacheBitmapLoader(Activity context, Document document, AbstractBitmapLoader.OnLoadBitmapListener listener) {
		super(context, document, listener);
	}


	/**
	 * The full bitmap comes back through onBitmap below, which hands it to the listener given at
	 * construction.
	 */
	@Override
	public void getBitmap(final int pageNumber, final int width, final int height, final Object tag) {
		if (pageNumber < 0 || pageNumber >= mDocument.getPageCount()) {
			throw new IndexOutOfBoundsException("pageNumber: " + pageNumber);
		}		
		new Thread(new PreViewRequest(mContext, mDocument, pageNumber, width, height,
		new PreViewRequest.OnPreViewListener() {
			@Override
			public void onPreView(Bitmap bitmap) {
				if (bitmap != null) {
					mListener.onLoadPreview(pageNumber, bitmap, tag);
				}
				// The provider is asked even when no preview was made, so the full page still
				// loads.
				mBitmapProvider.getBitmap(pageNumber, width, height, tag, NoCacheBitmapLoader.this);
			}
		})).start();
	}

	/**
	 * Both the preview and the full bitmap go to the listener given here, not to the one given at
	 * construction.
	 */
	@Override
	public void getBitmap(final int pageNumber, final int width, final int height, final Object tag,
			final AbstractBitmapLoader.OnLoadBitmapListener listener) {
		if (pageNumber < 0 || pageNumber >= mDocument.getPageCount()) {
			throw new IndexOutOfBoundsException("pageNumber: " + pageNumber);
		}		
		new Thread(new PreViewRequest(mContext, mDocument, pageNumber, width, height,
		new PreViewRequest.OnPreViewListener() {
			@Override
			public void onPreView(Bitmap bitmap) {
				if (bitmap != null) {
					listener.onLoadPreview(pageNumber, bitmap, tag);
				}
				mBitmapProvider.getBitmap(pageNumber, width, height, tag, new OnBitmapProviderListener() {
					@Override
					public void onBitmap(int pNumber, Bitmap bitmap, Object subTag) {
						listener.onLoadBitmap(pNumber, bitmap, subTag);
						
					}
				});
			}
		})).start();
	}
	
	/**
	 * Asks the provider for the full page on the calling thread, with no preview step.
	 */
	@Override
	public void getBitmap(final int pageNumber, final int width, final int height, Rect part, 
	Object tag, final AbstractBitmapLoader.OnLoadBitmapListener listener) {
		if (pageNumber < 0 || pageNumber >= mDocument.getPageCount()) {
			throw new IndexOutOfBoundsException("pageNumber: " + pageNumber);
		}		
		mBitmapProvider.getBitmap(pageNumber, width, height, tag, new OnBitmapProviderListener() {
			@Override
			public void onBitmap(int pNumber, Bitmap bitmap, Object subTag) {
				listener.onLoadBitmap(pNumber, bitmap, subTag);
			}
		});
	}	

	/**
	 * Receives full bitmaps for the first getBitmap and passes them to the constructor's listener.
	 */
	@Override
	public void onBitmap(int pageNumber, Bitmap bitmap, Object tag) {
		mListener.onLoadBitmap(pageNumber, bitmap, tag);
	}
}
