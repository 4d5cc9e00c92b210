/*
 * A callback that receives either the parsed output directory with search pages and data, or the
 * error, each with its import callback.
 */
package net.cynelin.pagetoflip;

import net.cynelin.pagetoflip.content.xml.Data;
import net.cynelin.pagetoflip.content.xml.SearchPages;

public interface OnPdfToXmlParseListener {
	void onPdfToXmlParseSuccess(String outputDir, SearchPages searchPages, Data data, PdfImportCallback pdfImportCallback);
	void onPdfToXmlParseError(Throwable throwable, PdfImportCallback pdfImportCallback);
}
