/*
 * Sends a HEAD request through DocumentZipTask.run and posts the Content-Length, which the base
 * class stored as "filesize", to an OnFileSizeListener on the main thread. After onSuccess the
 * base class still writes its values to the document row: filesize, access_way and the password if
 * one was sent. Errors are only printed, and the listener never hears of them.
 */
package net.cynelin.pagetoflip.network.zip;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;

import net.cynelin.pagetoflip.network.HttpResponseException;
import net.cynelin.pagetoflip.purchase.PurchaseWrapper;

public class DocumentFileSizeTask extends DocumentZipTask {

    protected final OnFileSizeListener mOnFileSizeListener;
    private final Handler mMainThreadHandler;

    public DocumentFileSizeTask(long id,
                                String url,
                                ContentResolver contentResolver,
                                String authority,
                                String authorisation,
                                OnFileSizeListener onFileSizeListener){
        // With no purchase, the base class sends the Authorization header if authorisation is not
        // null.
        this(id, url, contentResolver, authority, authorisation, null, onFileSizeListener);
    }

    public DocumentFileSizeTask(long id,
                                String url,
                                ContentResolver contentResolver,
                                String authority,
                                PurchaseWrapper purchase,
                                OnFileSizeListener onFileSizeListener){
        this(id, url, contentResolver, authority, null, purchase, onFileSizeListener);
    }

    public DocumentFileSizeTask(long id,
                                String url,
                                ContentResolver contentResolver,
                                String authority,
                                String authorisation,
                                PurchaseWrapper purchase,
                                OnFileSizeListener onFileSizeListener) {
        super(id, url, contentResolver, authority, authorisation, purchase);
        mOnFileSizeListener = onFileSizeListener;
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected String getRequestMethod() {
        // HEAD fetches only headers, so the size is known without downloading the archive.
        return "HEAD";
    }

    @Override
    protected void onSuccess(HttpURLConnection urlConnection, ContentValues values)
            throws HttpResponseException {
        // The base class always puts "filesize" before onSuccess, so unboxing cannot hit null. The
        // value is -1 when the server sends no length.
        final int size = values.getAsInteger("filesize");
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // This runs later on the main thread, so it may run before or after the base class
                // updates the row.
                mOnFileSizeListener.onFileSize(size);
            }
        });
    }

    @Override
    protected void onError(Exception e) {
        // The listener gets no callback on failure, so a caller waiting for a size gets nothing.
        e.printStackTrace();
    }

    public interface OnFileSizeListener {
        void onFileSize(int fileSize);
    }
}
