/*
 * Checks against a started host, after the first sync, that the free document 101 reports a
 * positive size, that this size is stored in the provider's filesize column, and that its download
 * yields files at the root and in nested folders. It then checks that the paid document 103,
 * downloaded without a purchase, fails with HTTP 403 and is not marked downloaded. One progress
 * listener serves both downloads: the first sets mFinished through onFinished, the second sets
 * mError through onError.
 */
package net.cynelin.pagetoflip.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;

import net.cynelin.pagetoflip.KioskHost;
import net.cynelin.pagetoflip.network.HttpResponseException;
import net.cynelin.pagetoflip.network.zip.DocumentDownloadTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * A document's size and download, and a paid download without access.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DownloadTest {
    private volatile int mSize;
    private String mFinished;
    private Exception mError;

    /**
     * Progress and cancel are ignored. The test waits only for the finish or error callback.
     */
    private final DocumentDownloadTask.OnProgressUpdateListener mListener = new DocumentDownloadTask.OnProgressUpdateListener() {
        @Override
        public void onProgressUpdate(long id, float progress) {
        }

        @Override
        public void onFinished(long id, String relativePath) {
            mFinished = relativePath;
        }

        @Override
        public void onError(long id, Exception e) {
            mError = e;
        }

        @Override
        public void onCancel(long id) {
        }
    };

    @Test
    public void sizeAndDownloadOfAFreeDocumentAndARefusedPaidOne() throws Exception {
        KioskHost.start();
        Context app = RuntimeEnvironment.getApplication();
        KioskHost.await(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean(DocumentHelper.FIRST_SYNC_DONE, false));

        Document.get(app, 101).getFileSize(app, null, size -> mSize = size);
        // Only a positive size ends the wait, so the size callback must report more than zero.
        KioskHost.await(() -> mSize > 0);
        try (Cursor c = app.getContentResolver().query(Uri.parse("content://net.cynelin.pagetoflip.documents/documents/101"),
                new String[]{"filesize"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(mSize, c.getInt(0));
        }

        Document.get(app, 101).download(app, null).addListener(mListener);
        KioskHost.await(() -> mFinished != null);
        // The downloaded state is awaited on its own, so the test does not rely on onFinished and
        // isDownloaded changing at the same moment.
        KioskHost.await(() -> Document.get(app, 101).isDownloaded());
        String folder = Document.get(app, 101).getSdUri(app);
        assertTrue(new File(folder, "mobile.xml").isFile());
        // Files in nested folders show that the zip's directory layout was kept on unpacking.
        assertTrue(new File(folder, "pdf/catalog.pdf").isFile());
        assertTrue(new File(folder, "style/images/info.png").isFile());

        Document.get(app, 103).download(app, null).addListener(mListener);
        KioskHost.await(() -> mError != null);
        // The cast expects the error to be an HttpResponseException; any other exception type
        // fails the test with a ClassCastException.
        assertEquals(403, ((HttpResponseException) mError).getResponseCode());
        assertFalse(Document.get(app, 103).isDownloaded());
    }
}
