/*
 * Loads a PDF's raw bytes from an HTTP(S) URL, an Android asset path or any URI the content
 * resolver can open, and passes them to a listener. The constructor normalizes the location
 * string. decodePdf chooses the source by looking at that string, reads the whole stream into
 * memory and then calls the listener exactly once. The listener gets null when any step throws or
 * when the server answers with status 400 or above.
 */
package net.cynelin.pagetoflip.mupdf;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.URLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.cynelin.pagetoflip.util.IOUtils;

public class PdfFileToBytesRequest extends AbstractPdfToBytesRequest {
    private final Context mContext;
    private final ContentResolver mContentResolver;
    private final String mUri;

    public PdfFileToBytesRequest(Context context, String uri) {
        this.mContext = context;
        this.mContentResolver = this.mContext.getContentResolver();

        this.mUri = !URLUtil.isValidUrl(uri) ? "file://" + uri : uri;
    }

    @Override
    protected void decodePdf(OnDecodePdfListener onDecodePdfListener) {
        byte[] result = null;

        HttpURLConnection conn = null;
        InputStream inputStream = null;
        try {
            if (URLUtil.isNetworkUrl(this.mUri)) {
                conn = this.createConnection(mUri);
                // A status of 400 or above leaves inputStream null, so result stays null and no
                // exception is raised.
                if (conn.getResponseCode() < 400) {
                    inputStream = conn.getInputStream();
                }
            } else if (URLUtil.isAssetUrl(this.mUri)) {
                inputStream = mContext.getAssets().open(this.mUri.replace("file:///android_asset/", ""));
            } else {
                inputStream = this.mContentResolver.openInputStream(Uri.parse(this.mUri));
            }

            if (inputStream != null)
                result = IOUtils.toByteArray(inputStream);
        } catch (Throwable th) {
            th.printStackTrace();
        } finally {
            // Closing happens in finally, so the stream and the connection are released whether
            // the read succeeded or failed.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(conn);
        }

        onDecodePdfListener.onDecodePdf(result);
    }

    protected HttpURLConnection createConnection(String urlString) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Connection", "Keep-Alive");
        // 30000 ms is the limit for establishing the connection only.
        conn.setConnectTimeout(30000);

        return conn;
    }
}
