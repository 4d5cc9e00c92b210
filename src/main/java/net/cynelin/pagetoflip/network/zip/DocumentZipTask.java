package net.cynelin.pagetoflip.network.zip;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import java.net.HttpURLConnection;

import net.cynelin.pagetoflip.network.ExternalLoadingTools;
import net.cynelin.pagetoflip.network.HttpResponseException;
import net.cynelin.pagetoflip.purchase.PurchaseWrapper;
import net.cynelin.pagetoflip.util.IOUtils;

public abstract class DocumentZipTask implements Runnable {
    private static final String BASIC_AUTHORISATION = "Authorization";
    private static final String X_OS = "X-OS";
    private static final String X_OS_ANDROID = "Android";
    private static final String X_PURCHASE_SIGNATURE = "X-PurchaseSignature";
    private static final String X_PURCHASE_DATA = "X-PurchaseData";
    private static final String X_SECURITY_KEY = "X-SecurityKey";
    protected final long mId;
    protected final String mUrl;
    protected final ContentResolver mContentResolver;
    protected final String mAuthority;
    /**
     * This is sent as the raw value of the Authorization header.
     */
    protected final String mAuthorisation;
    protected final PurchaseWrapper mPurchase;
    /**
     * Each run appends to this message, so running the same task twice repeats the header lines.
     */
    protected String mMessage;

    public DocumentZipTask(long id, String url, ContentResolver contentResolver,
                           String authority, String authorisation) {
        this(id, url, contentResolver, authority, authorisation, null);
    }

    public DocumentZipTask(long id, String url, ContentResolver contentResolver,
                           String authority, PurchaseWrapper purchase) {
        this(id, url, contentResolver, authority, null, purchase);
    }

    /**
     * A purchase that has a purchase takes precedence over authorisation when both are given.
     */
    protected DocumentZipTask(long id, String url, ContentResolver contentResolver,
                           String authority, String authorisation, PurchaseWrapper purchase) {
        mId = id;
        mUrl = url;
        mContentResolver = contentResolver;
        mAuthority = authority;
        mAuthorisation = authorisation;
        mPurchase = purchase;
        mMessage = "url: " + url;
    }

    protected abstract String getRequestMethod();

    protected abstract void onSuccess(HttpURLConnection urlConnection, ContentValues values)
            throws HttpResponseException;

    protected abstract void onError(Exception e);

    @Override
    public void run() {
        HttpURLConnection urlConnection = null;
        try {
            urlConnection = ExternalLoadingTools.openGetTokenConnection(mUrl);
            urlConnection.setRequestMethod(getRequestMethod());
            ContentValues values = new ContentValues();
            // access_way is 1 for purchase headers and 2 for Authorization. With neither, the
            // request goes unsigned and no access_way key is written.
            if (mPurchase != null && mPurchase.hasPurchase()) {
                urlConnection.setRequestProperty(X_PURCHASE_SIGNATURE, mPurchase.getSignature());
                urlConnection.setRequestProperty(X_PURCHASE_DATA, mPurchase.getOriginalJson());
                urlConnection.setRequestProperty(X_OS, X_OS_ANDROID);
                mMessage += "\n" + X_PURCHASE_SIGNATURE + " : " + mPurchase.getSignature();
                mMessage += "\n" + X_PURCHASE_DATA + " : " + mPurchase.getOriginalJson();
                mMessage += "\n" + X_OS + " : " + X_OS_ANDROID;
                values.put("access_way", 1);
            } else if (mAuthorisation != null) {
                urlConnection.setRequestProperty(BASIC_AUTHORISATION, mAuthorisation);
                // credentials are masked, the message ends up in error reports
                mMessage += "\n" + BASIC_AUTHORISATION + " : ***";
                values.put("access_way", 2);
            }
            final int responseCode = urlConnection.getResponseCode();
            mMessage += "\n" + "response message :" + urlConnection.getResponseMessage();
            // Any code other than 200, including other 2xx codes, becomes an exception carrying
            // that code and goes to onError.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new HttpResponseException(mMessage, responseCode);
            }
            String password = urlConnection.getHeaderField(X_SECURITY_KEY);
            // Only a sent key is stored; a response without one (a HEAD before the purchase)
            // keeps the password already stored.
            if (password != null) {
                values.put("password", password);
            }
            // This is -1 when the response gives no length.
            values.put("filesize", urlConnection.getContentLength());
            // onSuccess runs before the update, so a subclass can add values or throw to skip
            // writing the row.
            onSuccess(urlConnection, values);
            Uri uri = new Uri.Builder()
                    .scheme("content")
                    .authority(mAuthority)
                    .appendPath("documents")
                    .appendPath(String.valueOf(mId))
                    .build();
            mContentResolver.update(uri, values, null, null);
        } catch (Exception e) {
            onError(e);
        } finally {
            // The connection is closed whether the request succeeded or failed.
            IOUtils.closeQuietly(urlConnection);
        }
    }
}
