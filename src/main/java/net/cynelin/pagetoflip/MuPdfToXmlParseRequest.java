/*
 * Builds a PDF request for one file: the file is read into bytes from
 * targetFolder/relativeTargetPdfUri, and those bytes are parsed by MuPdfToXmlParseCoreRequest.
 */
package net.cynelin.pagetoflip;

import android.content.Context;

import java.io.File;

import net.cynelin.pagetoflip.mupdf.PdfFileToBytesRequest;
import net.cynelin.pagetoflip.mupdf.PdfRequest;

public class MuPdfToXmlParseRequest extends PdfRequest {

	public MuPdfToXmlParseRequest(Context context, File targetFolder, String relativeTargetPdfUri, OnPdfToXmlParseListener listener, PdfImportCallback pdfImportCallback) {
        // The request key is the hash code of the joined path, so two requests for the same PDF
        // share a key.
        super((targetFolder + "/" + relativeTargetPdfUri).hashCode(), new PdfFileToBytesRequest(context, targetFolder + "/" + relativeTargetPdfUri),
				new MuPdfToXmlParseCoreRequest(relativeTargetPdfUri, targetFolder, listener, pdfImportCallback));
    }
}
