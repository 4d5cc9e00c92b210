/*
 * Sends a HEAD request through DocumentZipTask.run, which copies the X-SecurityKey response header
 * into the "password" value. onSuccess gives that key to the listener, or throws a 403
 * HttpResponseException if it is absent or empty. The base class catches that exception and calls
 * onError, which tells the listener and reports the error to PageToFlip. Both callbacks run on
 * whatever thread runs the task.
 */
package net.cynelin.pagetoflip.network.zip;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import net.cynelin.pagetoflip.PageToFlip;
import net.cynelin.pagetoflip.network.HttpResponseException;
import net.cynelin.pagetoflip.purchase.PurchaseWrapper;

/**
 * DocumentSinglePasswordUpdater:
 * requests the document's security key and on success passes it to
 * OnSinglePasswordUpdateListener.onSinglePasswordUpdate(DocumentSinglePasswordUpdater, String)
 */
public class DocumentSinglePasswordUpdater extends DocumentZipTask {

    /**
     * No main-thread handler is used, so the listener must handle being called from a background
     * thread.
     */
    private final OnSinglePasswordUpdateListener mListener;

    public DocumentSinglePasswordUpdater(long id, String url, ContentResolver contentResolver,
                                         String authority, String authorisation,
                                         OnSinglePasswordUpdateListener listener) {
        // The other way to sign the request is left null. For example, this constructor sends no
        // purchase headers.
        super(id, url, contentResolver, authority, authorisation);
        mListener = listener;

    }

    public DocumentSinglePasswordUpdater(long id, String url, ContentResolver contentResolver,
                                         String authority, PurchaseWrapper purchase,
                                         OnSinglePasswordUpdateListener listener) {
        super(id, url, contentResolver, authority, purchase);
        mListener = listener;

    }

    @Override
    protected String getRequestMethod() {
        return "HEAD";
    }

    @Override
    protected void onSuccess(HttpURLConnection urlConnection, ContentValues values)
            throws HttpResponseException {
        String password = values.getAsString("password");
        // Throwing here skips the base class's row update, so the stored password is kept.
        if (TextUtils.isEmpty(password)) {
            throw new HttpResponseException(
                    "no password: " + mMessage, HttpURLConnection.HTTP_FORBIDDEN);
        }
        // The listener runs before the base class writes the new password to the row.
        mListener.onSinglePasswordUpdate(this, password);
    }

    @Override
    protected void onError(Exception e) {
        // The listener is told of every error, but only HttpResponseException is also reported to
        // PageToFlip.
        mListener.onError(this, e);
        e.printStackTrace();
        if (e instanceof HttpResponseException) {
            PageToFlip.onError(e);
        }
    }

    /**
     * Interface that is used to notify when the password was received or an error occurred
     */
    public interface OnSinglePasswordUpdateListener {
        void onSinglePasswordUpdate(DocumentSinglePasswordUpdater updater, String password);
        void onError(DocumentSinglePasswordUpdater updater, Exception error);
    }

}
