/*
 * Delivers null bytes, which makes the wrapper close its core.
 */
package net.cynelin.pagetoflip.mupdf;

public class DestroyRequest extends AbstractPdfToBytesRequest {

    @Override
    protected void decodePdf(OnDecodePdfListener listener) {
        listener.onDecodePdf(null);
    }

}
