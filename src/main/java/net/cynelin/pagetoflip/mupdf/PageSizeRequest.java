/*
 * Reads one page's size from the open core and hands width and height with the tag to the
 * listener; it is never similar to another request and has nothing to merge.
 */
package net.cynelin.pagetoflip.mupdf;

import android.graphics.PointF;

import com.artifex.mupdfdemo.MuPDFCore;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PageSizeRequest extends AbstractCoreRequest {

    private final int mPageNumber;
    private final OnPageSizeListener mListener;
    private final Object mTag;

    public PageSizeRequest(int pageNumber, OnPageSizeListener listener, Object tag) {
        super();
        mPageNumber = pageNumber;
        mListener = listener;
        mTag = tag;
    }

    @Override
    protected void useCore(MuPDFCore core) {
        // The PointF carries width in x and height in y, in the units the core returns.
        PointF point = core.getPageSize(mPageNumber);
        // Unlike the count and text requests, the listener is called without a null check, so it
        // must be set.
        mListener.onPageSize(point.x, point.y, mTag);
    }

    @Override
    protected boolean similar(AbstractCoreRequest o) {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PageSizeRequest) {
            final PageSizeRequest request = (PageSizeRequest) o;
            // Equality covers page, listener and tag.
            return mPageNumber == request.mPageNumber && ObjectUtils.equals(mListener, request.mListener) && ObjectUtils.equals(mTag, request.mTag);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(mPageNumber).append(mListener).append(mTag).toHashCode();
    }

    @Override
    protected void merge(AbstractCoreRequest request) {
    }

    public static interface OnPageSizeListener {

        public void onPageSize(float width, float height, Object tag);

    }
}
