package net.cynelin.pagetoflip;

/**
 * Result of a PDF import, identified by the path that was passed in.
 */
public interface PdfImportCallback {
	void onSuccess(String path, long modificationDate);
	void onError(String path, Throwable t);
}
