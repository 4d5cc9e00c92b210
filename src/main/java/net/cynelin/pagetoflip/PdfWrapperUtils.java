/*
 * Chooses a PDF backend at run time by probing for classes, trying MobiWrapper first and
 * MuPDFCoreWrapper second. Bitmap provider lookup and PDF import both follow that order and throw
 * IllegalArgumentException when neither works.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.content.Context;

import java.io.File;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.mobi.MobiWrapper;
import net.cynelin.pagetoflip.mupdf.MuPDFCoreWrapper;

public class PdfWrapperUtils {

	public static BitmapProviderInterface findBitmapProvider(Activity activity, Document document){
		BitmapProviderInterface bitmapProviderInterface = null;
		try{
			// Throws when the class is absent, which sends control to the MuPDF branch.
			Class.forName("net.cynelin.pagetoflip.mobi.MobiWrapper");
			bitmapProviderInterface = new MobiBitmapProvider(activity, document);
		}catch (Throwable throwable){
			try{
				Class.forName("net.cynelin.pagetoflip.mupdf.MuPDFCoreWrapper");
				bitmapProviderInterface = new MuPDFBitmapProvider(activity, document);
			}catch (Throwable throwableAgain){
				throw new IllegalArgumentException("no BitmapProvider found");
			}
		}
		return bitmapProviderInterface;
	}

	public static void initPdfWrapper(Activity activity){
		try{
			// Any failure is ignored, so without the Mobi backend this call has no effect.
			MobiWrapper.init(activity);
		}catch (Throwable throwable){
			//ignore
		}
	}

	public static void importPdf(Context context, String relativeTargetPdfUri, File targetFolder, OnPdfToXmlParseListener pdfToXmlParseListener, PdfImportCallback callback){
		try{
			// Any Throwable here, not only a missing class, falls back to MuPDF. The two request
			// constructors take the target folder and the relative URI in different orders.
			MobiWrapper.addRequest(new MobiPdfToXmlParseRequest(relativeTargetPdfUri, targetFolder, pdfToXmlParseListener, callback));
		}catch (Throwable throwable){
			try{
				MuPDFCoreWrapper.addRequest(new MuPdfToXmlParseRequest(context, targetFolder, relativeTargetPdfUri, pdfToXmlParseListener, callback));
			}catch (Throwable secondThrowable){
				throw new IllegalArgumentException("no PdfWrapper found");
			}
		}
	}
}
