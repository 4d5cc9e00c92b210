/*
 * Renders document pages to bitmaps through MuPDFCoreWrapper and returns each one asynchronously
 * to a per-call listener. The getBitmap overloads fill in default sizes and a full-page area, then
 * validate their arguments. They wrap the page in a DocumentPdfToBytesRequest and pass the
 * caller's page, listener and tag in a WrapperTag, which onBitmap unpacks. onDestroy releases the
 * wrapper through a static call.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.webkit.URLUtil;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.mupdf.CoreToBitmapRequest;
import net.cynelin.pagetoflip.mupdf.MuPDFCoreWrapper;
import net.cynelin.pagetoflip.mupdf.PdfSizeRect;

public class MuPDFBitmapProvider implements BitmapProviderInterface, CoreToBitmapRequest.OnBitmapListener {
	/**
	 * The two-argument constructor sets both sizes to zero, so with it only the overloads that
	 * take explicit sizes pass validation.
	 */
	private final int mDefaultWidth;
	private final int mDefaultHeight;
	private final Document mDocument;
	private final Context mContext;

	public MuPDFBitmapProvider(Activity activity, Document document) {
		this(activity, document, 0, 0);
	}

	public MuPDFBitmapProvider(Activity activity, Document document, int defaultWidth, int defaultHeight) {
		mDefaultWidth = defaultWidth;
		mDefaultHeight = defaultHeight;
		mDocument = document;
		mContext = activity.getApplicationContext();

		// Sets the wrapper's static load order to 1 each time a provider is built.
		MuPDFCoreWrapper.setLoadOrder(1);
	}

	@Override
	public void getBitmap(int pageNumber, Object tag, OnBitmapProviderListener listener) {
		getBitmap(pageNumber, mDefaultWidth, mDefaultHeight, new Rect(0, 0, mDefaultWidth, mDefaultHeight), tag, listener);
	}

	@Override
	public void getBitmap(final int pageNumber, int width, int height, Object tag, OnBitmapProviderListener listener) {
		getBitmap(pageNumber, width, height, new Rect(0, 0, width, height), tag, listener);
	}

	@Override
	public void getBitmap(final int pageNumber, int width, int height, Rect part, Object tag, OnBitmapProviderListener listener) {
		// Needs a zero-based page below the count, positive sizes and a non-empty area; otherwise
		// IllegalArgumentException is thrown before any work is queued.
		if (pageNumber < 0 || pageNumber >= mDocument.getPageCount()) {
			throw new IllegalArgumentException("pageNumber:" + pageNumber);
		}

		if (width <= 0) {
			throw new IllegalArgumentException("width:" + width);
		}

		if (height <= 0) {
			throw new IllegalArgumentException("height:" + height);
		}

		if (part.width() <= 0 || part.height() <= 0) {
			throw new IllegalArgumentException("part:" + part);
		}

		// Whether the base URI is a network URL sets the bytes request's mode and also the first
		// argument below.
		final boolean isOnline = URLUtil.isNetworkUrl(mDocument.getBaseUri(mContext));

		final DocumentPdfToBytesRequest documentPdfToBytesRequest = new DocumentPdfToBytesRequest(mContext, mDocument, pageNumber, isOnline);
		final PdfSizeRect pdfSizeRect = new PdfSizeRect(width, height, part.left, part.top, part.width(), part.height());

		// Online, the page number is the first argument; locally it is -1, so every local page
		// passes the same value there.
		MuPDFCoreWrapper.getBitmap(isOnline ? pageNumber : -1, documentPdfToBytesRequest, pageNumber, pdfSizeRect, this, new WrapperTag(pageNumber, listener, tag));
	}

	@Override
	@Deprecated
	public void onBitmap(Bitmap bitmap, int index, PdfSizeRect pdfSizeRect, Object tag) {
		// Unpacks the WrapperTag built in getBitmap and reports the caller's page number rather
		// than the renderer's index.
		WrapperTag wrapperTag = (WrapperTag) tag;
		wrapperTag.listener.onBitmap(wrapperTag.pageNumber, bitmap, wrapperTag.tag);
	}

	@Override
	public void onDestroy() {
		MuPDFCoreWrapper.destroy();
	}
}
