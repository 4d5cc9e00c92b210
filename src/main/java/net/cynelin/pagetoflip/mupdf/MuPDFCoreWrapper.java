/*
 * Runs PDF requests one at a time through a single process-wide instance that owns one MuPDFCore.
 * addRequest drops duplicates, folds similar requests into a queued one, and startNext takes the
 * next request when none is running. A request for the document whose core is open runs at once;
 * otherwise its bytes request starts, onBytes swaps in a core built from the bytes, and the core
 * request runs then. Its completion calls onRequestFinished, which unblocks and starts the next
 * request.
 */
package net.cynelin.pagetoflip.mupdf;

import android.content.Context;

import com.artifex.mupdfdemo.MuPDFCore;

import org.apache.commons.lang3.ObjectUtils;

import java.util.ArrayList;

public class MuPDFCoreWrapper implements AbstractPdfToBytesRequest.OnBytesListener, AbstractCoreRequest.OnCoreRequestFinishedListener {

    /**
     * Which end of the queue startNext takes from: with [A, B, C] queued, FIRST runs A and LAST
     * runs C, the newest.
     */
    public static final int LOAD_ORDER_FIRST = 0;
    public static final int LOAD_ORDER_LAST = 1;

    /**
     * Path-based calls identify the document by the path's hashCode, so the open core is reused
     * for any request whose path hashes alike.
     */
    public static void getBitmap(Context context, String path, int pageNumber, PdfSizeRect pdfSizeRect, CoreToBitmapRequest.OnBitmapListener listener, Object tag) {
        CoreToBitmapRequest coreRequest = new CoreToBitmapRequest(pageNumber, pdfSizeRect, listener, tag);
        PdfFileToBytesRequest pdfToBytesRequest = new PdfFileToBytesRequest(context, path);
        addRequest(new PdfRequest(path.hashCode(), pdfToBytesRequest, coreRequest));
    }

    public static void getBitmap(int pdfId, AbstractPdfToBytesRequest pdfToBytesRequest, int pageNumber, PdfSizeRect pdfSizeRect, CoreToBitmapRequest.OnBitmapListener listener, Object tag) {
        CoreToBitmapRequest coreRequest = new CoreToBitmapRequest(pageNumber, pdfSizeRect, listener, tag);
        addRequest(new PdfRequest(pdfId, pdfToBytesRequest, coreRequest));
    }

    public static void getText(Context context, String path, int pageNumber, ExtractTextRequest.OnTextExtractedListener listener, Object tag) {
        PdfFileToBytesRequest pdfToBytesRequest = new PdfFileToBytesRequest(context, path);
        ExtractTextRequest coreRequest = new ExtractTextRequest(pageNumber, listener, tag);
        addRequest(new PdfRequest(path.hashCode(), pdfToBytesRequest, coreRequest));
    }

    public static void getText(int pdfId, AbstractPdfToBytesRequest pdfToBytesRequest, int pageNumber, ExtractTextRequest.OnTextExtractedListener listener, Object tag) {
        ExtractTextRequest coreRequest = new ExtractTextRequest(pageNumber, listener, tag);
        addRequest(new PdfRequest(pdfId, pdfToBytesRequest, coreRequest));
    }

    public static void getPageCount(Context context, String path, PageCountRequest.OnPageCountListener listener, Object tag) {
        PdfFileToBytesRequest pdfToBytesRequest = new PdfFileToBytesRequest(context, path);
        PageCountRequest coreRequest = new PageCountRequest(listener, tag);
        addRequest(new PdfRequest(path.hashCode(), pdfToBytesRequest, coreRequest));
    }

    public static void getPageCount(int pdfId, AbstractPdfToBytesRequest pdfToBytesRequest, PageCountRequest.OnPageCountListener listener, Object tag) {
        PageCountRequest coreRequest = new PageCountRequest(listener, tag);
        addRequest(new PdfRequest(pdfId, pdfToBytesRequest, coreRequest));
    }

    public static void getPageSize(Context context, String path, int pageNumber, PageSizeRequest.OnPageSizeListener listener, Object tag) {
        PdfFileToBytesRequest pdfToBytesRequest = new PdfFileToBytesRequest(context, path);
        PageSizeRequest coreRequest = new PageSizeRequest(pageNumber, listener, tag);
        addRequest(new PdfRequest(path.hashCode(), pdfToBytesRequest, coreRequest));
    }

    public static void getPageSize(int pdfId, AbstractPdfToBytesRequest pdfToBytesRequest, int pageNumber, PageSizeRequest.OnPageSizeListener listener, Object tag) {
        PageSizeRequest coreRequest = new PageSizeRequest(pageNumber, listener, tag);
        addRequest(new PdfRequest(pdfId, pdfToBytesRequest, coreRequest));
    }

    public static void addRequest(PdfRequest request) {
        sInstance.addRequestInternal(request);
    }

    private MuPDFCore mCore;
    /**
     * Id of the document the current core was built from; -1 until the first bytes arrive.
     */
    private int mCurrentId = -1;

    public static void setLoadOrder(int loadOrder) {
        sInstance.mLoadOrder = loadOrder;
    }

    private int mLoadOrder = LOAD_ORDER_FIRST;
    /**
     * True while a request runs; it keeps startNext from starting a second one.
     */
    private boolean mBlocked;
    private ArrayList<PdfRequest> mRequests = new ArrayList<PdfRequest>();
    private PdfRequest mCurrentRequest;

    private static MuPDFCoreWrapper sInstance = new MuPDFCoreWrapper();

    private MuPDFCoreWrapper() {
    }

    private synchronized void addRequestInternal(PdfRequest request) {
        // A request equal to a queued or the running one is dropped; otherwise the first similar
        // queued request absorbs it, and only failing that is it appended.
        if (!mRequests.contains(request) && !ObjectUtils.equals(request, mCurrentRequest)) {
            boolean merged = false;
            for (int i = 0; i < mRequests.size() && !merged; i++) {
                PdfRequest queuedRequest = mRequests.get(i);
                if (request.isSimilar(queuedRequest)) {
                    queuedRequest.merge(request);
                    merged = true;
                }
            }
            if (!merged) {
                mRequests.add(request);
            }
        }
        // Called even when the request was dropped or merged, so an idle wrapper still starts
        // work.
        startNext();
    }

    private synchronized void startNext() {
        if (!mBlocked && mRequests.size() > 0) {
            mBlocked = true;
            mCurrentRequest = mRequests.remove(mLoadOrder == LOAD_ORDER_FIRST ? 0 : mRequests.size() - 1);
            if (mCurrentRequest.getPdfId() == mCurrentId && mCore != null) {
                onCore(mCurrentRequest);
            } else {
                // The listener is registered before execution starts, so bytes delivered during
                // the execute call still reach onBytes, with the request itself as the tag.
                mCurrentRequest.getPdfToBytesRequest().getBytes(this, mCurrentRequest);
                mCurrentRequest.executePdfToBytesRequest();
            }
        }
    }

    @Deprecated
    @Override
    public void onBytes(byte[] bytes, Object tag) {
        try {
            if (mCore != null) {
                mCore.onDestroy();
                mCore = null;
            }
            if (bytes != null) {
                mCore = new MuPDFCore(bytes);
                // Start parsing the PDF file.
                mCore.countPages();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Goes on without a core when the bytes could not be opened, so the request still
        // answers (e.g. with a null bitmap) and the queue moves on.
        PdfRequest request = (PdfRequest) tag;
        // Set even when no core could be built; a later request for this id then still takes the
        // bytes path, as startNext also needs a core.
        mCurrentId = request.getPdfId();
        onCore(request);
    }

    private void onCore(PdfRequest request) {
        // A request without a core request, as the destroy request, closes the current core and
        // finishes at once.
        if (request.hasCoreRequest()) {
            request.executeCoreRequest(this, mCore);
        } else {
            if (mCore != null) {
                mCore.onDestroy();
                mCore = null;
            }
            onRequestFinished();
        }
    }

    @Deprecated
    @Override
    public void onRequestFinished() {
        mBlocked = false;
        startNext();
    }

    public static void destroy() {
        sInstance.destroyInternal();
    }

    /**
     * Pending requests are discarded while the running one finishes; the destroy request then
     * closes the core, with Integer.MIN_VALUE as the current id.
     */
    private synchronized void destroyInternal() {
        mRequests.clear();
        addRequestInternal(new PdfRequest(Integer.MIN_VALUE, new DestroyRequest(), null));
    }
}
