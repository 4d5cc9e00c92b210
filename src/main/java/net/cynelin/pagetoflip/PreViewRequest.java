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
        mContext = context.getApplicationContext();
        mDocument = document;
        mPageNumber = pageNr;
        mWidth = width;
        mHeight = height;
        mOnPreViewListener = listener;
    }

    @Override
    public void run() {
        Bitmap thumb = null;
        HttpURLConnection connection = null;
        InputStream stream = null;

        // Retry with a smaller target size after each failure (e.g. out of memory)
        for (int faktor = 1; thumb == null && faktor < mWidth && faktor < mHeight; faktor = faktor * 2) {
            InputStream s2 = null;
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

                if (token != null)
                    s2 = CryptUtils.decrypt(stream, token);
                else
                    s2 = stream;

                Bitmap immagine = BitmapFactory.decodeStream(s2);

                if (immagine != null) {
                    thumb = Bitmap.createScaledBitmap(immagine, mWidth / faktor, mHeight / faktor, true);
                    immagine.recycle();
                }
            } catch (IOException e) {
                e.printStackTrace();
                PageToFlip.onError(e);
            } catch (Throwable tw) {
                tw.printStackTrace();
                System.gc();
            } finally {
                IOUtils.closeQuietly(s2);
                IOUtils.closeQuietly(stream);
                IOUtils.closeQuietly(connection);
            }
        }
        mOnPreViewListener.onPreView(thumb);
    }

    public interface OnPreViewListener {
        void onPreView(Bitmap bitmap);
    }
}
