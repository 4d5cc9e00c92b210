package net.cynelin.pagetoflip;

/**
 * Result of a PDF import, identified by the source URI that was passed in.
 */
public interface PdfImportCallback {
	void onSuccess(String sourceUri, long documentId);
	void onError(String sourceUri, Throwable t);
}
