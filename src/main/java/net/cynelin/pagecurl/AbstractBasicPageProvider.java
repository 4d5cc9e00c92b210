package net.cynelin.pagecurl;

import android.graphics.Bitmap;
import android.graphics.PointF;

/**
 * Page provider for the curl view, providing two pages for each sheet (front and back).
 * This provider can be used in single or double page mode.
 */
public abstract class AbstractBasicPageProvider implements PageProvider, BitmapPowerOfTwoRequest.OnPowerOfTwoListener, BitmapFlipRequest.OnFlipListener, AbstractBitmapLoader.OnLoadBitmapListener {
	private final PageProvider.RequestRendererListener mListener;
	private int mViewMode;
	private MultiProgressbar mMultiProgressbar;

	/**
	 * Initialize bitmap provider.
	 */
	protected AbstractBasicPageProvider(PageProvider.RequestRendererListener listener) {
		mListener = listener;
	}

	/**
	 * Get the page count
	 *
	 * @return the count for PageCurl
	 */
	public int getPageCount() {
		// Mode 1 shows one image per page; mode 2 shows two per sheet, rounding up, so 5 images
		// give 3 pages. Any other mode gives 0.
		switch (mViewMode) {
			case SHOW_ONE_PAGE:
				return getImageCount();
			case SHOW_TWO_PAGES:
				return getImageCount() / 2 + (getImageCount() % 2);
		}
		return 0;
	}

	/**
	 * Returns the maximal index for the given viewMode
	 *
	 * @return maximal page index for the viewMode handed to setViewMode()
	 */
	public int getMaxPageIndex() {
		switch (mViewMode) {
			case SHOW_ONE_PAGE:
				return getPageCount() - 1;
			case SHOW_TWO_PAGES:
				// In mode 2 spread i shows images 2i-1 and 2i, so the last image is on spread
				// imageCount / 2.
				return getImageCount() / 2;
		}
		return 0;
	}

	public void setViewMode(int viewMode) {
		mViewMode = viewMode;
	}

	public void updatePage(AbstractCurlPage page, int width, int height, int index) {
		try {
			AbstractBitmapLoader bitmapLoader = getBitmapLoader();
			if (mViewMode == SHOW_ONE_PAGE) {
				page.setIndex(index, index);
				if (mMultiProgressbar != null) {
					mMultiProgressbar.addProgress(new MultiProgressbarId(index, null));
				}
				bitmapLoader.getBitmap(index, width, height, page);
			} else {
				// In mode 2 page index n shows images 2n and 2n+1; the right image is only loaded
				// if it exists.
				int leftIndex = (index * 2);
				int rightIndex = (index * 2) + 1;
				page.setIndex(leftIndex, rightIndex);
				if (mMultiProgressbar != null) {
					mMultiProgressbar.addProgress(new MultiProgressbarId(leftIndex, null));
				}
				bitmapLoader.getBitmap(leftIndex, width, height, page);
				if (rightIndex < getImageCount()) {
					if (mMultiProgressbar != null) {
						mMultiProgressbar.addProgress(new MultiProgressbarId(rightIndex, null));
					}
					bitmapLoader.getBitmap(rightIndex, width, height, page);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			mListener.onError();
		}
	}

	public boolean isLandscapeFormat() {
		return getWidth() > getHeight();
	}

	@Override
	public void onLoadBitmap(int pageNumber, Bitmap source, Object tag) {
		handleBitmap(pageNumber, source, tag, false);
	}

	@Override
	public void onLoadPreview(int pageNumber, Bitmap preview, Object tag) {
		handleBitmap(pageNumber, preview, tag, true);
	}

	private void handleBitmap(int pageNumber, Bitmap original, Object tag, boolean isPreview) {
		// A failed background preload (no page as tag) is no error of a page on screen.
		if (original == null && tag != null) {
			mListener.onError();
		} else if (tag != null) {
			if (mViewMode == SHOW_ONE_PAGE) {
				createPowerOfTwoRequest(pageNumber, original, tag, isPreview);
			} else if (pageNumber % 2 == 0) {
				createPowerOfTwoRequest(pageNumber, original, tag, isPreview);
			} else {
				// Odd images in two-page mode become the back side and are mirrored on a worker
				// thread first.
				new Thread(new BitmapFlipRequest(pageNumber, original, this, tag, isPreview)).start();
			}
		}
	}

	@Override
	public void onFlip(int pageNumber, Bitmap flipped, Object tag, boolean isPreview) {
		createPowerOfTwoRequest(pageNumber, flipped, tag, isPreview);
	}

	private void createPowerOfTwoRequest(int pageNumber, Bitmap original, Object tag, boolean isPreview) {
		// When non-power-of-two textures are supported, no resize is needed and the full texture
		// area (1,1) is used.
		if (BitmapPowerOfTwoRequest.sSupportsNpot) {
			onPowerOfTwo(pageNumber, original, new PointF(1f, 1f), tag, isPreview);
		} else {
			new Thread(new BitmapPowerOfTwoRequest(pageNumber, original, this, tag, isPreview)).start();
		}
	}

	@Override
	public void onPowerOfTwo(int pageNumber, Bitmap bitmap, PointF texCoo, Object tag, boolean isPreview) {
		// The tag must be the AbstractCurlPage passed to getBitmap.
		AbstractCurlPage page = (AbstractCurlPage) tag;
		if (mViewMode == SHOW_ONE_PAGE) {
			page.setTexture(pageNumber, bitmap, texCoo, AbstractCurlPage.SIDE_BOTH);
		} else {
			if (pageNumber % 2 == 0) {
				page.setTexture(pageNumber, bitmap, texCoo, AbstractCurlPage.SIDE_FRONT);
			} else {
				page.setTexture(pageNumber, bitmap, texCoo, AbstractCurlPage.SIDE_BACK);
			}
		}
		mListener.requestRenderer();
		// Previews do not clear progress; only the final bitmap does.
		if (!isPreview && (mMultiProgressbar != null)) {
			mMultiProgressbar.removeProgress(new MultiProgressbarId(pageNumber, null));
		}
	}

	@Override
	public void onDestroy() {
		getBitmapLoader().onDestroy();
	}

	@Override
	public void setMultiProgressbar(MultiProgressbar multiProgressbar) {
		mMultiProgressbar = multiProgressbar;
	}
}
