/*
 * Loads one page's thumbnail from a network URL or a local file, decrypts it when the document has
 * pass bytes, and scales it to the requested size, retrying at halved sizes after each failure.
 * run is meant to be executed off the UI thread. Its only output is the single onPreView callback,
 * which receives the scaled bitmap or null when every attempt failed.
 */
package net.cynelin.pagetoflip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.URLUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.crypt.CryptUtils;
import net.cynelin.pagetoflip.network.ExternalLoadingTools;
import net.cynelin.pagetoflip.util.IOUtils;

public class PreViewRequest implements Runnable {

    private final Context mContext;
    private final Document mDocument;
    private final int mWidth;
    private final int mHeight;
    private final int mPageNumber;
    private final OnPreViewListener mOnPreViewListener;

    public PreViewRequest(Context context, Document document, int pageNr, int width, int height,
            OnPreViewListener listener) {
        // Keeps the application context, so a queued request does not hold on to an activity.
        mContext = context.getApplicationContext();
        mDocument = document;
        mPageNumber = pageNr;
        mWidth = width;
        mHeight = height;
        mOnPreViewListener = listener;
    }

    @Override
    public void run() {
        // thumb doubles as the loop's exit flag. With a 300x400 target the factor runs 1, 2, 4 …
        // 256, so there are up to nine attempts, from 300x400 down to 1x1. A width or height of 1
        // or less means no attempt at all and a null result.
        Bitmap thumb = null;
        HttpURLConnection connection = null;
        InputStream stream = null;

        // Retry with a smaller target size after each failure (e.g. out of memory)
        for (int factor = 1; thumb == null && factor < mWidth && factor < mHeight; factor = factor * 2) {
            InputStream plainStream = null;
            // The path and token are rebuilt on each attempt. An IOException is reported through
            // PageToFlip.onError but does not end the loop, so the next, smaller attempt still
            // runs.
            try {
                String filePath = mDocument.getBaseUri(mContext) + '/'
                        + mDocument.getPage(mPageNumber).getThumbnailUri();
                byte[] token = CryptUtils.getDocumentPassBytes(mContext, mDocument);

                if (URLUtil.isNetworkUrl(filePath)) {
                    connection = ExternalLoadingTools.openGetTokenConnection(filePath);
                    stream = ExternalLoadingTools.getHttpUrlConnectionInputStream(connection);
                } else {
                    stream = new FileInputStream(filePath);
                }

                // A null token means the thumbnail is read unencrypted, straight from the source
                // stream.
                if (token != null)
                    plainStream = CryptUtils.decrypt(stream, token);
                else
                    plainStream = stream;

                Bitmap image = BitmapFactory.decodeStream(plainStream);

                // decodeStream gives null for unreadable data; thumb then stays null and the loop
                // tries again at half the size.
                if (image != null) {
                    thumb = Bitmap.createScaledBitmap(image, mWidth / factor, mHeight / factor, true);
                    image.recycle();
                }
            } catch (IOException e) {
                e.printStackTrace();
                PageToFlip.onError(e);
            } catch (Throwable tw) {
                tw.printStackTrace();
                System.gc();
            } finally {
                // All three are closed after every attempt, so each pass opens a fresh stream and
                // connection.
                IOUtils.closeQuietly(plainStream);
                IOUtils.closeQuietly(stream);
                IOUtils.closeQuietly(connection);
            }
        }
        // Called on whichever thread ran this request, with null when no attempt produced a
        // bitmap.
        mOnPreViewListener.onPreView(thumb);
    }

    public interface OnPreViewListener {
        void onPreView(Bitmap bitmap);
    }
}
