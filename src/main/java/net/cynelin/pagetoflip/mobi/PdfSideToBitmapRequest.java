/*
 * Renders one region of one PDF page to a bitmap on the wrapper's worker thread. The result, or
 * null, goes to a listener along with the page index, rectangle and tag given at construction.
 * needsPDFDocument returns true, so the wrapper opens the PDF before calling doInBackground.
 * Equality and hashing cover the PDF id, page, rectangle, listener and tag, but not the path or
 * the password.
 */
package net.cynelin.pagetoflip.mobi;

import android.graphics.Bitmap;

import com.radaee.pdf.Document;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import net.cynelin.pagetoflip.mupdf.PdfSizeRect;

/**
 * Renders a region of one page of the PDF to a bitmap.
 */
public class PdfSideToBitmapRequest extends PdfRequest {

    /**
     * Zero-based page index; it is reported back to the listener as given, even when the draw
     * clamps it.
     */
    private final int mPageIndex;
    private final PdfSizeRect mPdfSizeRect;
    private final OnBitmapListener mOnBitmapListener;
    private final Object mTag;

    public PdfSideToBitmapRequest(int pdfId, String pdfPath, byte[] passBytes, int pageIndex, PdfSizeRect pdfSizeRect,
            OnBitmapListener onBitmapListener, Object tag) {
        super(pdfId, pdfPath, passBytes);
        mPageIndex = pageIndex;
        mPdfSizeRect = pdfSizeRect;
        mOnBitmapListener = onBitmapListener;
        mTag = tag;
    }

    @Override
    protected void doInBackground(Document document) {
        Bitmap bitmap = null;
        // Every size and offset is divided by this. With a 1000 x 800 extract it takes 1, 2, 4 …
        // 512, so at most ten draws are tried before the loop stops at 1024.
        int divider = 1;
        // Retries at half resolution after a failure such as running out of memory; the listener
        // gets null when every try failed or the PDF could not be opened.
        while (bitmap == null && document != null && divider < mPdfSizeRect.extractWidth && divider < mPdfSizeRect.extractHeight) {
            try {
                // Math.min keeps an index past the end on the last page. The sizes use integer
                // division, so a width of 1001 at divider 2 becomes 500.
                bitmap = document.drawPage(Math.min(mPageIndex, document.GetPageCount() - 1),
                        mPdfSizeRect.pdfWidth / divider, mPdfSizeRect.pdfHeight / divider,
                        mPdfSizeRect.extractPositionX / divider, mPdfSizeRect.extractPositionY / divider,
                        mPdfSizeRect.extractWidth / divider, mPdfSizeRect.extractHeight / divider);
            } catch (Throwable e) {
                e.printStackTrace();
                // Asks for a garbage collection before the next, smaller try.
                System.gc();
            }
            divider *= 2;
        }
        // Called exactly once per run, on the worker thread. It is also called with null when the
        // document is null and the loop never ran.
        mOnBitmapListener.onBitmap(bitmap, mPageIndex, mPdfSizeRect, mTag);
    }

    @Override
    public boolean needsPDFDocument() {
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PdfSideToBitmapRequest) {
            final PdfSideToBitmapRequest request = (PdfSideToBitmapRequest) o;
            return getPdfId() == request.getPdfId() && mPageIndex == request.mPageIndex
                    && ObjectUtils.equals(mPdfSizeRect, request.mPdfSizeRect)
                    && ObjectUtils.equals(mOnBitmapListener, request.mOnBitmapListener)
                    && ObjectUtils.equals(mTag, request.mTag);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same five values that equals compares, so equal requests share a hash.
        return new HashCodeBuilder().append(getPdfId()).append(mPageIndex).append(mPdfSizeRect).append(mOnBitmapListener).append(mTag).toHashCode();
    }

    public static interface OnBitmapListener {

        public void onBitmap(Bitmap bitmap, int index, PdfSizeRect pdfSizeRect, Object tag);

    }
}
