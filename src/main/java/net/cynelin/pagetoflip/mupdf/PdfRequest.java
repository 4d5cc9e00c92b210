/*
 * Bundles a PDF id with a loader for its bytes and an optional core request, and runs each of them
 * on a freshly started thread. equals and hashCode use only the id and the core request, not the
 * loader. Two requests for the same PDF with equal core work therefore compare equal even when
 * they load the bytes differently. isSimilar and merge hand the comparison and combining work to
 * the core request.
 */
package net.cynelin.pagetoflip.mupdf;

import com.artifex.mupdfdemo.MuPDFCore;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Pairs a PDF-to-bytes request with an optional core request
 */
public class PdfRequest {
    private final int mPdfId;
    private final AbstractPdfToBytesRequest mPdfToBytesRequest;
    private final AbstractCoreRequest mCoreRequest;

    public PdfRequest(int pdfId, AbstractPdfToBytesRequest pdfToBytesRequest, AbstractCoreRequest coreRequest) {
        this.mPdfId = pdfId;
        this.mPdfToBytesRequest = pdfToBytesRequest;
        this.mCoreRequest = coreRequest;
    }

    int getPdfId() {
        return this.mPdfId;
    }

    AbstractPdfToBytesRequest getPdfToBytesRequest() {
        return this.mPdfToBytesRequest;
    }

    void executePdfToBytesRequest() {
        new Thread(this.mPdfToBytesRequest).start();
    }

    boolean hasCoreRequest() {
        return this.mCoreRequest != null;
    }

    void executeCoreRequest(AbstractCoreRequest.OnCoreRequestFinishedListener listener, MuPDFCore core) {
        // The core and the listener are set before the thread starts, so the request sees both
        // when it runs. Callers check hasCoreRequest first, because mCoreRequest may be null.
        this.mCoreRequest.setCore(core);
        this.mCoreRequest.setListener(listener);
        new Thread(this.mCoreRequest).start();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if(o instanceof PdfRequest) {
            PdfRequest request = (PdfRequest)o;
            // ObjectUtils.equals treats two null core requests as equal, so plain byte requests
            // for the same id match.
            result = (this.mPdfId == request.mPdfId && ObjectUtils.equals(this.mCoreRequest, request.mCoreRequest));
        }

        return result;

    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder()
                .append(mPdfId)
                .append(mCoreRequest)
                .toHashCode();
    }

    boolean isSimilar(PdfRequest other) {
        // Returns false when this request has no core request, whatever the other request holds.
        return this.mCoreRequest != null && this.mCoreRequest.similar(other.mCoreRequest);
    }

    void merge(PdfRequest other) {
        // Intended to follow a true isSimilar, which guarantees that mCoreRequest is non-null
        // here.
        this.mCoreRequest.merge(other.mCoreRequest);
    }
}
