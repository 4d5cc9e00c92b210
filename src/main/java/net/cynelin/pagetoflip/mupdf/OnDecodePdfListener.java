/*
 * Receives a PDF's bytes, or null when a request yields none.
 */
package net.cynelin.pagetoflip.mupdf;

public interface OnDecodePdfListener {

    public void onDecodePdf(byte[] bytes);
}
