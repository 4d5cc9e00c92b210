/*
 * Renders document pages to bitmaps through MobiWrapper and hands each result back asynchronously
 * to a per-call listener. The constructor installs a decrypter and initialises the wrapper, so it
 * must run before any request; onDestroy tears the wrapper down. Each getBitmap overload fills in
 * default sizes and a full-page area, checks its arguments and picks the PDF file and the page
 * index inside it. It passes the caller's page, listener and tag in a WrapperTag, and onBitmap
 * unpacks that tag to forward the bitmap.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.webkit.URLUtil;

import java.io.InputStream;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.mobi.MobiDecrypter;
import net.cynelin.pagetoflip.mobi.MobiWrapper;
import net.cynelin.pagetoflip.mobi.PdfSideToBitmapRequest;
import net.cynelin.pagetoflip.mupdf.PdfSizeRect;
import net.cynelin.pagetoflip.util.Converter;

public class MobiBitmapProvider implements BitmapProviderInterface, PdfSideToBitmapRequest.OnBitmapListener {

    /**
     * The two-argument constructor sets both sizes to zero, so with it only the overloads that
     * take explicit sizes pass validation.
     */
    private final int mDefaultWidth;
    private final int mDefaultHeight;
    private final Document mDocument;
    private final Context mContext;

    public MobiBitmapProvider(Activity activity, Document document) {
        this(activity, document, 0, 0);
    }

    public MobiBitmapProvider(Activity activity, Document document, int defaultWidth, int defaultHeight) {
        mDefaultWidth = defaultWidth;
        mDefaultHeight = defaultHeight;
        mDocument = document;
        mContext = activity.getApplicationContext();

        // Set through a static call before init. Decryption of the stream with the given pass
        // bytes is left to Converter.
        MobiWrapper.setDecrypter(new MobiDecrypter() {
            @Override
            public byte[] toByteArray(InputStream inputStream, final byte[] passBytes) {
                return Converter.toByteArray(inputStream, passBytes);
            }
        });

        MobiWrapper.init(activity);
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
        String pdfUri;
        int innerPageNumber;

        // Page numbers are zero-based and must be below the page count. Sizes and the area must be
        // positive, otherwise IllegalArgumentException is thrown before anything is queued.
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

        // A network base URI means each page has its own PDF, rendered as that file's page 0.
        // Otherwise one full PDF holds all pages, indexed by page number; online, page 3 becomes
        // page 0 of page 3's file.
        final boolean isOnline = URLUtil.isNetworkUrl(mDocument.getBaseUri(mContext));

        if (isOnline) {
            pdfUri = mDocument.getBaseUri(mContext) + "/" + mDocument.getPage(pageNumber).getPdfUri();
            innerPageNumber = 0;
        } else {
            pdfUri = mDocument.getBaseUri(mContext) + "/" + mDocument.getFullPdfUri();
            innerPageNumber = pageNumber;
        }

        // Carries the target size and the crop area together to the renderer.
        final PdfSizeRect pdfSizeRect = new PdfSizeRect(width, height, part.left, part.top, part.width(), part.height());

        // The URI's hash is the first argument, so calls for the same PDF file pass the same
        // value. The caller's data travels in the WrapperTag because the renderer reports back to
        // this object.
        MobiWrapper.getBitmap(pdfUri.hashCode(), pdfUri, CryptUtils.getDocumentPassBytes(mContext, mDocument), innerPageNumber, pdfSizeRect, this,
                new WrapperTag(pageNumber, listener, tag));
    }

    @Override
    @Deprecated
    public void onBitmap(Bitmap bitmap, int index, PdfSizeRect pdfSizeRect, Object tag) {
        // The tag is the WrapperTag built in getBitmap. Its stored page number replaces the
        // renderer's index, which online is always 0.
        WrapperTag wrapperTag = (WrapperTag) tag;
        wrapperTag.listener.onBitmap(wrapperTag.pageNumber, bitmap, wrapperTag.tag);

    }

    @Override
    public void onDestroy() {
        // Counterpart to the static init call made in the constructor.
        MobiWrapper.destroy();
    }
}
