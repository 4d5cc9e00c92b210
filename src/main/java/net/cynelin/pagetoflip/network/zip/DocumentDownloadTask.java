/*
 * Downloads a document archive with GET through DocumentZipTask.run and unpacks it while streaming
 * under the app's external files folder at documents/<id>. It then fills in the row values that
 * the base class writes after onSuccess returns. Progress, finish, error and cancel events are
 * posted to the main thread for the listeners added with addListener. The finish, error and cancel
 * events then clear the listener list. cancel sets a flag that the unpacking loop checks between
 * entries and between buffer reads. A cancelled download deletes the folder that holds the first
 * mobile.xml entry and adds no download fields to the row.
 */
package net.cynelin.pagetoflip.network.zip;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.ConcurrentModificationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.cynelin.pagetoflip.PageToFlip;
import net.cynelin.pagetoflip.network.HttpResponseException;
import net.cynelin.pagetoflip.purchase.PurchaseWrapper;
import net.cynelin.pagetoflip.util.IOUtils;

public class DocumentDownloadTask extends DocumentZipTask {

    /** Copied on write, so that a listener can leave while the listeners are being called. */
    private final CopyOnWriteArrayList<OnProgressUpdateListener> mListeners;
    /**
     * This value is written to the row as purchase_id.
     */
    private final String mPurchaseId;
    private final Handler mMainThreadHandler;
    /**
     * This value is written to the row as version_client.
     */
    private final int mVersion;
    private final Context mContext;
    /**
     * Holds the last published fraction of compressed bytes read. The posted runnable reads it
     * when it runs, so it may see a newer value.
     */
    private float mProgress;
    /**
     * Relative to the external files folder, e.g. "/documents/42" for id 42, and stored as sd_url.
     */
    private String mRelativePath;
    /**
     * Set to the parent folder of the first mobile.xml entry, and the only folder deleted on
     * cancel.
     */
    private File mSDPath;
    private boolean mCanceled = false;

    public DocumentDownloadTask(Context context, long id, String url, ContentResolver contentResolver,
                                String authority, String authorisation, int version, String purchaseId){
         // Delegates with no purchase. Note that this overload takes version before purchaseId,
         // while the full constructor takes purchaseId first.
         this(context, id, url, contentResolver, authority, authorisation, null, purchaseId, version);
    }

    public DocumentDownloadTask(Context context, long id, String url, ContentResolver contentResolver,
                                String authority, PurchaseWrapper purchase, int version, String purchaseId){
         this(context, id, url, contentResolver, authority, null, purchase, purchaseId, version);
    }

    public DocumentDownloadTask(Context context, long id, String url, ContentResolver contentResolver,
                                String authority, String authorisation,
                                PurchaseWrapper purchase, String purchaseId, int version) {
        super(id, url, contentResolver, authority, authorisation, purchase);
        mPurchaseId = purchaseId;
        // Keeping the application context means the task does not hold on to an activity.
        mContext = context.getApplicationContext();
        mVersion = version;
        mListeners = new CopyOnWriteArrayList<>();
        // Every listener callback is posted here, so it runs on the main thread whatever thread
        // runs the task.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected String getRequestMethod() {
        return "GET";
    }

    @Override
    protected void onSuccess(HttpURLConnection urlConnection, ContentValues values)
            throws HttpResponseException {
        // This is -1 when the server sends no length, which makes every published progress value
        // negative.
        int filesize = urlConnection.getContentLength();
        mRelativePath = File.separator + "documents" + File.separator + mId;
        String topPath = mContext.getExternalFilesDir("") + mRelativePath;
        ZipInputStream zin = null;
        CountingBufferedInputStream countingInput = null;
        try {
            countingInput = new CountingBufferedInputStream(urlConnection.getInputStream());
            zin = new ZipInputStream(countingInput);
            // Canonical paths resolve ".." and links before the check below compares them.
            String topCanonicalPath = new File(topPath).getCanonicalPath();
            ZipEntry ze;
            while ((ze = zin.getNextEntry()) != null) {
                if (mCanceled) {
                    break;
                }
                String name = ze.getName();
                File file = new File(topPath + File.separator + name);
                String fileCanonicalPath = file.getCanonicalPath();
                // An entry must resolve to the target folder itself or lie inside it. For example,
                // "../x" under /ext/documents/42 becomes /ext/documents/x and is rejected, which
                // fails the whole download through the catch below.
                if (!fileCanonicalPath.equals(topCanonicalPath)
                        && !fileCanonicalPath.startsWith(topCanonicalPath + File.separator)) {
                    throw new IOException("zip entry outside of target directory: " + name);
                }
                // Only the first mobile.xml entry counts, and later matches are ignored.
                if (mSDPath == null && file.getName().equals("mobile.xml")) {
                    mSDPath = file.getParentFile();
                }
                if (ze.isDirectory()) {
                    file.mkdirs();
                } else {
                    FileOutputStream fos = null;
                    BufferedOutputStream bos = null;
                    try {
                        // Parent folders are created here because an archive may list files
                        // without separate folder entries.
                        file.getParentFile().mkdirs();
                        fos = new FileOutputStream(file);
                        final int BUFFER = 4096;

                        int count;
                        byte buffer[] = new byte[BUFFER];
                        bos = new BufferedOutputStream(fos);

                        // The flag is checked after each read, so the chunk read after a cancel is
                        // not written.
                        while ((count = zin.read(buffer)) != -1 && !mCanceled) {
                            bos.write(buffer, 0, count);
                            // Progress counts compressed bytes from the network against the
                            // Content-Length. For example, 500,000 of 2,000,000 bytes gives 0.25.
                            // One update is posted per 4096-byte chunk.
                            publishProgress((float) countingInput.getTotalBytesRead() / filesize);
                        }
                        bos.flush();
                        publishProgress((float) countingInput.getTotalBytesRead() / filesize);
                    } finally {
                        IOUtils.closeQuietly(bos);
                        IOUtils.closeQuietly(fos);
                    }
                }
            }
            // Listeners were already told by cancel(), so this branch only deletes files.
            if (mCanceled) {
                onCancelled();
            } else {
                // These keys are added only on a full unpack, and the base class then writes them
                // to the document row.
                values.put("downloaded", true);
                values.put("purchase_id", mPurchaseId);
                values.put("version_client", mVersion);
                values.put("sd_url", mRelativePath);
                values.put("downloaded_date", System.currentTimeMillis());
                onFinished();
            }
        } catch (InterruptedIOException e) {
            // An interrupted or timed out transfer fails the download like any other error, so
            // the error listeners fire and the row is not updated.
            e.printStackTrace();
            throw new HttpResponseException(mMessage, 0, e);
        } catch (Exception e) {
            // Every failure, including the path check above, is wrapped with code 0 and the
            // request description. The base class catch then passes it to onError.
            throw new HttpResponseException(mMessage, 0, e);
        } finally {
            IOUtils.closeQuietly(countingInput);
            IOUtils.closeQuietly(zin);
        }
    }

    @Override
    protected void onError(final Exception e) {
        e.printStackTrace();
        // Only HttpResponseException is reported to PageToFlip. Failures raised in the base class
        // before onSuccess, such as a failed connection, are only printed.
        if (e instanceof HttpResponseException) {
            PageToFlip.onError(e);
        }
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (OnProgressUpdateListener listener : mListeners) {
                        listener.onError(mId, e);
                    }
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
                // Error is a final event, so the listeners are dropped and any progress runnables
                // still queued find an empty list.
                mListeners.clear();
            }
        });
    }

    public void cancel() {
        // Listeners hear of the cancel as soon as the main thread runs this post, which may happen
        // before the unpacking loop notices the flag.
        mCanceled = true;
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (OnProgressUpdateListener listener : mListeners) {
                        listener.onCancel(mId);
                    }
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
                mListeners.clear();
            }
        });
    }

    /**
     * Returns the last published fraction, or 0 before any bytes have been read.
     */
    public float getProgress() {
        return mProgress;
    }

    public void addListener(OnProgressUpdateListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(OnProgressUpdateListener listener) {
        mListeners.remove(listener);
    }

    private void onFinished() {
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (OnProgressUpdateListener listener : mListeners) {
                        listener.onFinished(mId, mRelativePath);
                    }
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
                mListeners.clear();
            }
        });
    }

    private void onCancelled() {
        // If no mobile.xml entry was seen, nothing is deleted.
        if (mSDPath != null) {
            deleteFiles(mSDPath);
        }
    }

    private void publishProgress(float progress) {
        mProgress = progress;
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    for (OnProgressUpdateListener listener : mListeners) {
                        listener.onProgressUpdate(mId, mProgress);
                    }
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    private void deleteFiles(File dir) {
        if (dir.exists()) {
            // Deletes with an external "rm -r" process that is not waited on. If the process
            // cannot start, the failure is only printed.
            String[] deleteCmd = {"rm", "-r", dir.getAbsolutePath()};
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(deleteCmd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every method is called on the main thread.
     */
    public interface OnProgressUpdateListener {

        void onProgressUpdate(long documentId, float progress);

        void onError(long documentId, Exception e);

        void onFinished(long documentId, String relativePath);

        void onCancel(long documentId);
    }
}
