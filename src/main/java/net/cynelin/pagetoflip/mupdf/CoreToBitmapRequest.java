/*
 * Renders a rectangle of one PDF page into a bitmap, retrying at lower resolution after each
 * failure, and hands the result to its own listener and to every request merged into it. Requests
 * for the same page and rectangle are similar, so they can share one drawing.
 */
package net.cynelin.pagetoflip.mupdf;

import android.graphics.Bitmap;

import com.artifex.mupdfdemo.MuPDFCore;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.util.ArrayList;

public class CoreToBitmapRequest extends AbstractCoreRequest {

    private final int mPageNumber;
    private final PdfSizeRect mPdfSizeRect;
    private final OnBitmapListener mOnBitmapListener;
    private final Object mTag;
    /**
     * Similar requests merged into this one; each gets its own copy of the bitmap.
     */
    private final ArrayList<CoreToBitmapRequest> mOthers;

    public CoreToBitmapRequest(int pageNumber, PdfSizeRect pdfSizeRect, OnBitmapListener onBitmapListener, Object tag) {
        super();
        mPageNumber = pageNumber;
        mPdfSizeRect = pdfSizeRect;
        mOnBitmapListener = onBitmapListener;
        mTag = tag;
        mOthers = new ArrayList<CoreToBitmapRequest>();
    }

    protected void callListener(Bitmap bitmap) {
        mOnBitmapListener.onBitmap(bitmap, mPageNumber, mPdfSizeRect, mTag);
    }

    @Override
    protected void useCore(MuPDFCore core) {
        Bitmap bitmap = null;
        // Each failed attempt doubles the divider, which scales every size and offset down by
        // integer division. Example: an extract of 1000 by 600 tries dividers 1, 2, 4 up to 512,
        // the last at 1 by 1 pixels, and stops at 1024, which is not below 600.
        int divider = 1;
        while (bitmap == null && core != null && divider < mPdfSizeRect.extractWidth && divider < mPdfSizeRect.extractHeight) {
            try {
                // The page number is clamped to the last page, so page 7 of a five-page document
                // draws page 4.
                bitmap = core.drawPage(Math.min(mPageNumber, core.countPages() - 1),
                        mPdfSizeRect.pdfWidth / divider, mPdfSizeRect.pdfHeight / divider,
                        mPdfSizeRect.extractPositionX / divider, mPdfSizeRect.extractPositionY / divider,
                        mPdfSizeRect.extractWidth / divider, mPdfSizeRect.extractHeight / divider);
            } catch (Throwable e) {
                // Catching Throwable also covers OutOfMemoryError, after which a collection is
                // requested before the smaller retry.
                e.printStackTrace();
                System.gc();
            }
            divider *= 2;
        }
        for (int i = 0; i < mOthers.size(); i++) {
            try {
                // The copies are separate and immutable; if a copy throws, that listener is not
                // called.
                mOthers.get(i).callListener(bitmap == null ? null : bitmap.copy(bitmap.getConfig(), false));
            } catch (Throwable e) {
                e.printStackTrace();
                System.gc();
            }
        }
        // The original bitmap, or null if every attempt failed or there was no core, goes to this
        // request's own listener last.
        callListener(bitmap);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CoreToBitmapRequest) {
            final CoreToBitmapRequest request = (CoreToBitmapRequest) o;
            return mPageNumber == request.mPageNumber && ObjectUtils.equals(mPdfSizeRect, request.mPdfSizeRect) && ObjectUtils.equals(mOnBitmapListener, request.mOnBitmapListener) && ObjectUtils.equals(mTag, request.mTag);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(mPageNumber).append(mPdfSizeRect).append(mOnBitmapListener).append(mTag).toHashCode();
    }

    @Override
    protected boolean similar(AbstractCoreRequest o) {
        // Unlike equals, only page and rectangle count here, so requests with different listeners
        // or tags still match.
        if (o instanceof CoreToBitmapRequest) {
            final CoreToBitmapRequest request = (CoreToBitmapRequest) o;
            return mPageNumber == request.mPageNumber && ObjectUtils.equals(mPdfSizeRect, request.mPdfSizeRect);
        } else {
            return false;
        }
    }

    @Override
    protected void merge(AbstractCoreRequest request) {
        if (request instanceof CoreToBitmapRequest) {
            mOthers.add((CoreToBitmapRequest) request);
        }
    }

    public static interface OnBitmapListener {

        public void onBitmap(Bitmap bitmap, int pageNumber, PdfSizeRect pdfSizeRect, Object tag);

    }


}
