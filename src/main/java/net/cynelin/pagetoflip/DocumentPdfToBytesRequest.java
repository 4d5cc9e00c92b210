/*
 * Supplies the PDF bytes for decoding from a Document: online requests load a single page, offline
 * ones load the whole document. In both cases this object is the file listener and the decode
 * listener travels as the request's tag, so onFileLoaded casts the tag back and forwards the bytes
 * to it.
 */
package net.cynelin.pagetoflip;

import android.content.Context;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.FileRequest;
import net.cynelin.pagetoflip.mupdf.AbstractPdfToBytesRequest;
import net.cynelin.pagetoflip.mupdf.OnDecodePdfListener;

public class DocumentPdfToBytesRequest extends AbstractPdfToBytesRequest implements FileRequest.Listener {
    private final Document mDocument;
    private final Context mContext;
    private final int mPageNumber;
    private final boolean mOnline;

    public DocumentPdfToBytesRequest(Context context, Document document, int pageNumber, boolean online) {
        mDocument   = document;
        mContext    = context;
        mPageNumber = pageNumber;
        mOnline     = online;
    }

    @Override
    protected void decodePdf(OnDecodePdfListener onDecodePdfListener) {
        if (mOnline) {
            mDocument.loadPage(mContext, mPageNumber, this, onDecodePdfListener);
        } else {
            mDocument.loadComplete(mContext, this, onDecodePdfListener);
        }
    }

    @Override
    public void onFileLoaded(byte[] bytes, Object tag) {
        OnDecodePdfListener onDecodePdfListener = (OnDecodePdfListener) tag;
        onDecodePdfListener.onDecodePdf(bytes);
    }
}
