package net.cynelin.pagetoflip.mobi;

import com.radaee.pdf.Document;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * One unit of work for MobiWrapper on the PDF at pdfPath (a file path or URL, decrypted with
 * passBytes when they are set). A request that needs no PDF document makes the wrapper close the
 * open one; the plain class serves as such a destroy request.
 */
public class PdfRequest {
    private final int mPdfId;
    private final String mPdfPath;
    private final byte[] mPassBytes;

    public PdfRequest(int pdfId, String pdfPath, byte[] passBytes) {
        this.mPdfId = pdfId;
        this.mPdfPath = pdfPath;
        this.mPassBytes = passBytes;
    }

    int getPdfId() {
        return this.mPdfId;
    }

    String getPdfPath() {
        return this.mPdfPath;
    }

    byte[] getPassBytes() {
        return this.mPassBytes;
    }

    /**
     * Runs on the wrapper's worker thread, one request at a time. The document is the open PDF,
     * or null when the request needs none or the PDF could not be opened.
     */
    protected void doInBackground(Document document) {
    }

    /**
     * @return whether the wrapper must open the PDF of this request before doInBackground
     */
    public boolean needsPDFDocument() {
        // False here, which is what lets the plain class act as the destroy request.
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing classes keeps a plain request from ever equalling a subclass. Only id and path
        // count; passBytes are ignored.
        if (o != null && o.getClass() == getClass()) {
            PdfRequest request = (PdfRequest) o;
            return this.mPdfId == request.mPdfId && ObjectUtils.equals(this.mPdfPath, request.mPdfPath);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal requests hash alike.
        return new HashCodeBuilder()
                .append(mPdfId)
                .append(mPdfPath)
                .toHashCode();
    }
}
