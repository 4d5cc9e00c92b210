package net.cynelin.pagetoflip.mobi;

import android.app.Activity;
import android.net.Uri;
import android.webkit.URLUtil;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

import org.apache.commons.lang3.ObjectUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import net.cynelin.pagetoflip.mupdf.PdfSizeRect;
import net.cynelin.pagetoflip.network.ExternalLoadingTools;
import net.cynelin.pagetoflip.util.IOUtils;

/**
 * Process-wide queue that serializes all PDF work of the licensed renderer through one open
 * Document, reopening it only when the pdf id changes. Works only after init found a valid licence;
 * until then every request is refused, so callers fall back to MuPDF.
 */
public class MobiWrapper {

    /**
     * The path's hash serves as the document id, so identical paths reuse an open document.
     */
    public static void getBitmap(int pdfId, String pdfUri, byte[] passBytes, int pageIndex, PdfSizeRect pdfSizeRect,
            PdfSideToBitmapRequest.OnBitmapListener listener, Object tag) {
        addRequest(new PdfSideToBitmapRequest(pdfId, pdfUri, passBytes, pageIndex, pdfSizeRect, listener, tag));
    }

    /**
     * @throws IllegalStateException if the renderer is not activated
     */
    public static void addRequest(PdfRequest request) {
        sInstance.addRequestInternal(request);
    }

    public static void setDecrypter(MobiDecrypter decrypter) {
        sInstance.mDecrypter = decrypter;
    }

    /**
     * Activates the renderer's licence.
     *
     * @throws IllegalStateException if no valid licence is found
     */
    public static void init(Activity activity) {
        sInstance.initInternal(activity);
    }

    public static void destroy() {
        sInstance.destroyInternal();
    }

    /**
     * The only instance; every public static method hands its call to it, so all PDF work shares
     * one queue and one open document.
     */
    private static final MobiWrapper sInstance = new MobiWrapper();

    /**
     * Volatile because setDecrypter may run on any thread, while readPdf reads the field on a
     * worker thread without the lock.
     */
    private volatile MobiDecrypter mDecrypter;
    private boolean mActivated;
    /**
     * Used only inside execute, and at most one execute runs at a time, so these two fields need
     * no lock of their own.
     */
    private Document mDocument;
    private int mCurrentId;
    /**
     * True from the start of a request until onRequestFinished; while it is set, startNext starts
     * no other worker.
     */
    private boolean mBlocked;
    private final ArrayList<PdfRequest> mRequests = new ArrayList<PdfRequest>();
    private PdfRequest mCurrentRequest;

    private MobiWrapper() {
    }

    private synchronized void initInternal(Activity activity) {
        if (!mActivated) {
            if (!Global.Init(activity)) {
                throw new IllegalStateException("PDF renderer licence not activated");
            }
            mActivated = true;
        }
    }

    private synchronized void addRequestInternal(PdfRequest request) {
        if (!mActivated) {
            throw new IllegalStateException("PDF renderer not initialised");
        }
        enqueue(request);
    }

    /**
     * Drops pending work, then queues a request without document work, which closes the open
     * document after the current request.
     */
    private synchronized void destroyInternal() {
        // Pending requests are dropped, but a request already running finishes first.
        mRequests.clear();
        if (mActivated) {
            // A plain PdfRequest needs no document, so running it makes execute close the open
            // one. Its id and null path match no real request.
            enqueue(new PdfRequest(Integer.MIN_VALUE, null, null));
        }
    }

    private synchronized void enqueue(PdfRequest request) {
        // Exact duplicates of queued or running requests are dropped.
        if (!mRequests.contains(request) && !ObjectUtils.equals(request, mCurrentRequest)) {
            mRequests.add(request);
        }
        startNext();
    }

    private synchronized void startNext() {
        // Only one request runs at a time, the newest first, as the viewer wants the page it shows
        // now before the ones it asked for earlier.
        if (!mBlocked && mRequests.size() > 0) {
            mBlocked = true;
            // Takes the last added (LIFO). Older requests run only once no newer one is waiting.
            final PdfRequest request = mRequests.remove(mRequests.size() - 1);
            mCurrentRequest = request;
            // Each request gets a fresh thread; mBlocked keeps it to one at a time.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    execute(request);
                }
            }, "MobiWrapper").start();
        }
    }

    private void execute(PdfRequest request) {
        try {
            Document document = null;
            if (request.needsPDFDocument()) {
                document = openDocument(request);
            } else {
                closeDocument();
            }
            request.doInBackground(document);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            onRequestFinished();
        }
    }

    /**
     * Clears the running request, so an equal request arriving later is queued again instead of
     * being dropped as a duplicate.
     */
    private synchronized void onRequestFinished() {
        mCurrentRequest = null;
        mBlocked = false;
        startNext();
    }

    /**
     * @return the open document of the request's PDF, or null if it could not be opened
     */
    private Document openDocument(PdfRequest request) {
        // Reopens when no document is open or the id differs. A request for the id already open
        // reuses the document without reading the file again.
        if (mDocument == null || mCurrentId != request.getPdfId()) {
            closeDocument();
            try {
                final Document document = new Document();
                // The whole PDF is read into memory first. Decryption has already happened in
                // readPdf, so no password is passed here. Any nonzero result is a failure.
                final int result = document.OpenMem(readPdf(request), null);
                if (result != 0) {
                    throw new IOException("cannot open " + request.getPdfPath() + ": " + result);
                }
                mDocument = document;
                mCurrentId = request.getPdfId();
            } catch (Throwable e) {
                e.printStackTrace();
                System.gc();
            }
        }
        return mDocument;
    }

    private void closeDocument() {
        if (mDocument != null) {
            mDocument.Close();
            mDocument = null;
        }
    }

    private byte[] readPdf(PdfRequest request) throws IOException {
        final String path = request.getPdfPath();
        final byte[] passBytes = request.getPassBytes();
        // Read once, so the null check and the call below use the same decrypter even if
        // setDecrypter runs meanwhile.
        final MobiDecrypter decrypter = mDecrypter;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            // Network URLs go through the token connection, file: URLs are turned into paths, and
            // anything else is opened as a plain file path.
            if (URLUtil.isNetworkUrl(path)) {
                connection = ExternalLoadingTools.openGetTokenConnection(path);
                if (connection == null) {
                    throw new IOException("no connection to " + path);
                }
                inputStream = ExternalLoadingTools.getHttpUrlConnectionInputStream(connection);
            } else {
                inputStream = new FileInputStream(URLUtil.isFileUrl(path) ? Uri.parse(path).getPath() : path);
            }

            final byte[] bytes;
            // Without passBytes the stream is taken as plain. With passBytes but no decrypter the
            // read fails rather than handing encrypted bytes to the renderer.
            if (passBytes == null) {
                bytes = IOUtils.toByteArray(inputStream);
            } else if (decrypter != null) {
                bytes = decrypter.toByteArray(inputStream, passBytes);
            } else {
                throw new IOException("no decrypter for " + path);
            }
            if (bytes == null) {
                throw new IOException("cannot read " + path);
            }
            return bytes;
        } finally {
            // Both are closed whichever branch opened them; closeQuietly skips the one that stayed
            // null.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(connection);
        }
    }
}
