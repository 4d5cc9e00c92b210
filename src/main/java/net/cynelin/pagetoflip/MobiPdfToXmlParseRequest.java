/*
 * Turns an opened PDF into page data. For each page it records the original size and writes a
 * thumbnail PNG, and it writes a larger cover image from the first page it reaches. The work runs
 * in doInBackground on a Document handed in by the PdfRequest base, and needsPDFDocument returns
 * true. Images go to an img folder under the target folder, and page entries refer to them by
 * relative path. Success and per-page errors go to the listener along with the import callback.
 */
package net.cynelin.pagetoflip;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.webkit.URLUtil;

import com.radaee.pdf.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.cynelin.pagetoflip.content.xml.Data;
import net.cynelin.pagetoflip.content.xml.Page;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.ObjectUtils;
import net.cynelin.pagetoflip.mobi.PdfRequest;

public class MobiPdfToXmlParseRequest extends PdfRequest {
	private final String mRelativeTargetPdfUri;
	private final File mTargetFolder;
	private final OnPdfToXmlParseListener mListener;
	private final PdfImportCallback mPdfImportCallback;

	public MobiPdfToXmlParseRequest(String relativeTargetPdfUri, File targetFolder, OnPdfToXmlParseListener listener,
			PdfImportCallback pdfImportCallback) {
		// The base request gets the absolute path and its hash; folder /data/x with target a.pdf
		// gives /data/x/a.pdf.
		super((targetFolder + "/" + relativeTargetPdfUri).hashCode(), targetFolder + "/" + relativeTargetPdfUri, null);

		mRelativeTargetPdfUri = relativeTargetPdfUri;
		mTargetFolder = targetFolder;
		mListener = listener;
		mPdfImportCallback = pdfImportCallback;
	}

	@Override
	protected void doInBackground(Document document) {
		final Data data = new Data();
		data.setFullPdfUri(mRelativeTargetPdfUri);

		String coverUri = null;
		final ArrayList<Page> pages = new ArrayList<Page>();
		Page page;
		// Thumbnails are 120 pixels tall and the cover 512 pixels tall, with widths following each
		// page's aspect ratio.
		final int thumbHeight = 120;
		final int coverHeight = 512;

		final int pageCount = document.GetPageCount();
		final File imgFolder = new File(mTargetFolder + "/img");
		// If the folder can't be created, opening the output stream throws and the page takes the
		// error path.
		imgFolder.mkdirs();

		for (int i = 0; i < pageCount; i++) {
			Bitmap bitmap = null, coverBitmap = null;
			FileOutputStream out = null, coverOut = null;
			page = new Page();
			page.id = i;
			final PointF size = new PointF(document.GetPageWidth(i), document.GetPageHeight(i));
			page.org_width = size.x;
			page.org_height = size.y;
			try {
				// Float math, truncated to int: a 600 by 800 page gives a 90 by 120 thumbnail.
				final int thumbWidth = (int) (size.x * thumbHeight / size.y);
				final String imageFileUri = imgFolder + "/" + i + ".png";

				// draw the page thumbnail; the first page is also drawn as the larger cover
				bitmap = document.drawPage(i, thumbWidth, thumbHeight, 0, 0, thumbWidth, thumbHeight);
				out = new FileOutputStream(imageFileUri);
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
				// Stored relative to the target folder, unlike the cover URI, which is absolute.
				page.thumbnail = "img/" + i + ".png";

				// coverUri stays null until a page gets this far, so if page 0 fails while drawing
				// its thumbnail, the next page becomes the cover.
				if (coverUri == null) {
					final String coverFileUri = imgFolder + "/cover.png";
					coverUri = URLUtil.isValidUrl(coverFileUri) ? coverFileUri : "file://" + coverFileUri;

					// Same aspect rule at 512 pixels: a 600 by 800 page gives a 384 by 512 cover.
					final int coverWidth = (int) (size.x * coverHeight / size.y);
					coverBitmap = document.drawPage(i, coverWidth, coverHeight, 0, 0, coverWidth, coverHeight);
					coverOut = new FileOutputStream(coverFileUri);
					coverBitmap.compress(Bitmap.CompressFormat.PNG, 90, coverOut);
				}
			} catch (Throwable e) {
				mListener.onPdfToXmlParseError(e, mPdfImportCallback);
			} finally {
				if (bitmap != null) {
					bitmap.recycle();
				}
				if (coverBitmap != null) {
					coverBitmap.recycle();
				}

				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (coverOut != null) {
					try {
						coverOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			pages.add(page);
		}

		data.setPages(pages);
		// Reported even when some pages failed. The cover URI is null if no page reached the cover
		// step.
		mListener.onPdfToXmlParseSuccess(coverUri, null, data, mPdfImportCallback);
	}

	@Override
	@SuppressWarnings("SimplifiableIfStatement")
	public boolean equals(Object o) {
		// Equal when all four fields match; ObjectUtils compares them and accepts nulls.
		if (o instanceof MobiPdfToXmlParseRequest) {
			final MobiPdfToXmlParseRequest request = (MobiPdfToXmlParseRequest) o;
			return ObjectUtils.equals(mRelativeTargetPdfUri, request.mRelativeTargetPdfUri)
					&& ObjectUtils.equals(mTargetFolder, request.mTargetFolder)
					&& ObjectUtils.equals(mListener, request.mListener)
					&& ObjectUtils.equals(mPdfImportCallback, request.mPdfImportCallback);
		}

		return false;
	}

	@Override
	public int hashCode() {
		// Built from the same four fields as equals, so equal requests hash alike.
		return new HashCodeBuilder().append(mRelativeTargetPdfUri).append(mTargetFolder).append(mListener).append(mPdfImportCallback).toHashCode();
	}

	@Override
	public boolean needsPDFDocument() {
		return true;
	}
}
