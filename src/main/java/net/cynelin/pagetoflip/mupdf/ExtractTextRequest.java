/*
 * Collects the words of one page into a single string for a listener, with the page number and
 * tag; it is never similar to another request, so it is never merged.
 */
package net.cynelin.pagetoflip.mupdf;

import com.artifex.mupdfdemo.MuPDFCore;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.artifex.mupdfdemo.TextWord;

public class ExtractTextRequest extends AbstractCoreRequest {

    private final int mPageNumber;
    private final OnTextExtractedListener mListener;
    private final Object mTag;

    public ExtractTextRequest(int pageNumber, OnTextExtractedListener listener, Object tag) {
        super();
        mPageNumber = pageNumber;
        mListener = listener;
        mTag = tag;
    }

    @Override
    protected void useCore(MuPDFCore core) {
        // Every word is prefixed with a space and lines get no other separator, so lines [a, b]
        // and [c] give " a b c", and a page without words gives "".
        String text = "";
        TextWord[][] textLines = core.textLines(mPageNumber);
        for (TextWord[] textWords : textLines) {
            for (TextWord textWord : textWords) {
                text += " " + textWord.w;
            }
        }
        // A null listener is allowed; the text is then built and dropped.
        if (mListener != null) {
            mListener.onTextExtracted(text, mPageNumber, mTag);
        }
    }

    @Override
    protected boolean similar(AbstractCoreRequest o) {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ExtractTextRequest) {
            final ExtractTextRequest request = (ExtractTextRequest) o;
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

    public static interface OnTextExtractedListener {

        public void onTextExtracted(String text, int pageNumber, Object tag);

    }


}
