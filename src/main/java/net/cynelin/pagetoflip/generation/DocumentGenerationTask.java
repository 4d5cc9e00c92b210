/*
 * Imports one PDF into a new document folder and records it through a content provider. execute
 * works on a new thread: it picks a free folder id, copies the source PDF into the folder's pdf
 * subfolder and hands it to PdfWrapperUtils.importPdf with this object as the parse listener. The
 * parse result comes back through onPdfToXmlParseSuccess, which writes mobile.xml, settings.xml
 * and optionally search.xml, inserts the database row and reports success. Failures along the way
 * are reported through the callback's onError.
 */
package net.cynelin.pagetoflip.generation;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.webkit.URLUtil;

import com.squareup.tape.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import net.cynelin.pagetoflip.OnPdfToXmlParseListener;
import net.cynelin.pagetoflip.PdfImportCallback;
import net.cynelin.pagetoflip.PdfWrapperUtils;
import net.cynelin.pagetoflip.content.xml.Data;
import net.cynelin.pagetoflip.content.xml.SearchPages;
import net.cynelin.pagetoflip.content.xml.Setting;
import net.cynelin.pagetoflip.network.ExternalLoadingTools;
import net.cynelin.pagetoflip.network.HeaderProvider;
import net.cynelin.pagetoflip.util.FileUtils;
import net.cynelin.pagetoflip.util.IOUtils;

import org.simpleframework.xml.core.Persister;

public class DocumentGenerationTask implements Task<PdfImportCallback>, OnPdfToXmlParseListener {
	private final Context mContext;
	private final String mSourceUri;
	private Data mData;
	private SearchPages mPages;
	private long mDocumentId;
	private String mFirstImageUri;
	private String mRelativeTargetPath;
	private String mRelativeTargetPdfUri;
	private File mTargetFolder;

	/**
	 * The activity is only used to set up the PDF wrapper; the task keeps the application context.
	 */
	public DocumentGenerationTask(Activity activity, String sourceUri) {
		PdfWrapperUtils.initPdfWrapper(activity);

		mContext = activity.getApplicationContext();
		mSourceUri = sourceUri;
	}

	/**
	 * Creates the id and folder
	 */
	protected void createIdAndFolder(int trials) {
		// Ids count downward from trials - 1. execute passes 0, so the first try is id -1 with
		// folder "/documents/-1"; if that folder exists, the call recurses with -1 and tries -2,
		// and so on until an unused folder is found, which is then created along with its pdf
		// subfolder.
		mDocumentId = trials - 1;
		mRelativeTargetPath = File.separator + "documents" + File.separator + mDocumentId;
		final String folder = mContext.getExternalFilesDir("").getPath() + mRelativeTargetPath;
		mTargetFolder = new File(folder);
		if (mTargetFolder.exists()) {
			createIdAndFolder(trials - 1);
		} else {
			mTargetFolder.mkdirs();
			(new File(mTargetFolder + "/pdf/")).mkdirs();
		}
	}

	/**
	 * copies the pdf file to the folder
	 *
	 * @throws Throwable
	 */
	protected void copyPdf() throws Throwable {
		InputStream is = null;
		HttpURLConnection c = null;
		FileOutputStream fos = null;
		String fileSrc = mSourceUri;

		// Target name is the file name of the source's last path segment, e.g. ".../files/report.pdf"
		// or a provider's ".../raw%3A%2Fstorage%2FDownload%2Freport.pdf" becomes "pdf/report.pdf", so
		// the copy stays in the target folder.
		mRelativeTargetPdfUri = "pdf/" + new File(Uri.parse(fileSrc).getLastPathSegment()).getName();

		try {
			// Network URLs are fetched over an HTTP GET connection after clearing the shared
			// header fields; any other source is read through the content resolver.
			if (URLUtil.isNetworkUrl(fileSrc)) {
				// Building connection and retrieving remote inputstream
				HeaderProvider.removeAllHeaderFields();
				c = ExternalLoadingTools.openGetTokenConnection(fileSrc);
				is = ExternalLoadingTools.getHttpUrlConnectionInputStream(c);
			} else {
				if (!URLUtil.isValidUrl(fileSrc)) {
					fileSrc = "file://" + fileSrc;
				}
				final Uri sourceUri = Uri.parse(fileSrc);
				// File sources that resolve inside the app's own data directory are refused before
				// any stream is opened.
				if ("file".equalsIgnoreCase(sourceUri.getScheme()) && sourceUri.getPath() != null
					&& isInsidePrivateDataDir(new File(sourceUri.getPath()))) {
					throw new SecurityException("Source file is not accessible: " + fileSrc);
				}
				is = mContext.getContentResolver().openInputStream(sourceUri);
			}

			// Saving PDF document to the filesystem
			File targetFile = new File(mTargetFolder + "/" + mRelativeTargetPdfUri);

			fos = new FileOutputStream(targetFile);
			IOUtils.copyLarge(is, fos);
		} catch (Throwable t) {
			throw t;
		} finally {
			IOUtils.closeQuietly(is);
			IOUtils.closeQuietly(c);
			IOUtils.closeQuietly(fos);
		}
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first; requiring
	 * the separator after the base keeps a sibling such as ".../app2" from matching a base of
	 * ".../app".
	 */
	private boolean isInsidePrivateDataDir(File file) throws IOException {
		final String base = new File(mContext.getApplicationInfo().dataDir).getCanonicalPath();
		final String path = file.getCanonicalPath();
		return path.equals(base) || path.startsWith(base + File.separator);
	}

	/**
	 * Create the XML files
	 *
	 * @throws Throwable
	 */
	protected void parseXml(PdfImportCallback callback) throws Throwable {
		// The outcome arrives through onPdfToXmlParseSuccess or onPdfToXmlParseError, which
		// receive the same callback, not through this method's return.
		PdfWrapperUtils.importPdf(mContext, mRelativeTargetPdfUri, mTargetFolder, this, callback);
	}

	/**
	 * Write the XML files to the folder
	 *
	 * @throws Exception
	 */
	protected void writeXml() throws Exception {
		final File mobileXml = new File(mTargetFolder + "/mobile.xml");
		final Persister persister = new Persister();

		persister.write(mData, mobileXml);

		/** write settings.xml */
		final File settingsXml = new File(mTargetFolder + "/settings.xml");
		persister.write(new Setting(), settingsXml);

		if (mPages != null) {
			final File searchXml = new File(mTargetFolder + "/search.xml");
			persister.write(mPages, searchXml);
		}
	}

	/**
	 * insert the document info into the database
	 */
	protected void insertIntoDatabase() {
		final String authority = mContext.getPackageName() + ".documents";
		final Uri uri = new Uri.Builder().scheme("content").authority(authority).appendPath(
			"documents").build();
		final ContentValues values = new ContentValues();

		// The id chosen by createIdAndFolder becomes the row's id, so it matches the folder named
		// in sd_url.
		values.put("_id", mDocumentId);
		values.put("title", Uri.parse(mSourceUri).getLastPathSegment());
		values.put("sd_url", mRelativeTargetPath);
		values.put("category_id", -1);
		// Like the import category, no language, so that the browser's language filter keeps it.
		values.put("language", "");
		values.put("downloaded", true);
		values.put("access_level", "PRIVATE");
		values.put("server_deleted", true);
		values.put("version_client", 1);
		values.put("version_server", 1);
		values.put("version_notify", 1);
		// Measured after writeXml, so the size counts everything in the folder at this point,
		// including the copied PDF and the XML files.
		values.put("filesize", FileUtils.sizeOfDirectory(mTargetFolder));
		values.put("logo", mFirstImageUri);
		values.put("lastupdate", System.currentTimeMillis());

		mContext.getContentResolver().insert(uri, values);
	}

	@Override
	public void execute(final PdfImportCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Order matters: copyPdf needs the folder and its pdf subfolder, and parseXml
					// needs the relative PDF path that copyPdf sets.
					createIdAndFolder(0);
					copyPdf();

					parseXml(callback);
				} catch (Throwable t) {
					callback.onError(mSourceUri, t);
				}
			}
		}).start();
	}

	@Override
	public void onPdfToXmlParseSuccess(String firstImageUri, SearchPages searchPages, Data data,
									   PdfImportCallback callback) {
		mFirstImageUri = firstImageUri;
		mPages = searchPages;
		mData = data;

		try {
			writeXml();
			insertIntoDatabase();

			callback.onSuccess(mSourceUri, mDocumentId);
		} catch (Throwable t) {
			callback.onError(mSourceUri, t);
		}
	}

	@Override
	public void onPdfToXmlParseError(Throwable t, PdfImportCallback callback) {
		callback.onError(mSourceUri, t);
	}
}
