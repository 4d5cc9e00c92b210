/*
 * Passes the open core's page count with the tag to the listener, which may be null. It is never
 * similar to another request and has nothing to merge; equality compares only listener and tag,
 * the request's only state.
 */
package net.cynelin.pagetoflip.mupdf;

import com.artifex.mupdfdemo.MuPDFCore;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PageCountRequest extends AbstractCoreRequest {

    private final OnPageCountListener mListener;
    private final Object mTag;

    public PageCountRequest(OnPageCountListener listener, Object tag) {
        super();
        mListener = listener;
        mTag = tag;
    }

    @Override
    protected void useCore(MuPDFCore core) {
        if (mListener != null) {
            // countPages is called on the core directly, so a core must be present.
            mListener.onPageCount(core.countPages(), mTag);
        }
    }

    @Override
    protected boolean similar(AbstractCoreRequest o) {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PageCountRequest) {
            final PageCountRequest request = (PageCountRequest) o;
            return ObjectUtils.equals(mListener, request.mListener) && ObjectUtils.equals(mTag, request.mTag);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(mListener).append(mTag).toHashCode();
    }

    @Override
    protected void merge(AbstractCoreRequest request) {
    }

    public static interface OnPageCountListener {

        public void onPageCount(int count, Object tag);

    }

}
