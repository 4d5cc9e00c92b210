/*
 * Decrypts every file below a book's media directory into the app's cache directory on a
 * background thread, keeping the same relative layout. createDecryptTask makes one process-wide
 * instance, scans the directory and starts the worker at once. Screens then call addListener for
 * the file they need and receive onDecrypt for each finished file and onAllDecrypt when the queue
 * drains. The to-do and done sets are shared between the caller's thread and the worker, and
 * mStopped decides whether addListener starts a new worker. cleanUp halts further work, deletes
 * the cached copies and drops the instance.
 */
package net.cynelin.pagetoflip.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.cynelin.pagetoflip.crypt.CryptUtils;

public class DecryptTask implements Runnable {

    private static DecryptTask singleton;

    /**
     * Listeners are held weakly so a registered screen can be collected without unregistering;
     * cleared references are skipped when notifying. The sets are concurrent, because the main
     * thread adds to them while the worker iterates them.
     */
    private final Set<WeakReference<OnDecryptListener>> mListeners;
    /**
     * Files still to decrypt; the worker removes each entry after trying it, whether or not the
     * attempt succeeded.
     */
    private final Set<File> mToDoList;
    /**
     * Encrypted source files whose decrypted copy has been written; addListener checks this set to
     * answer at once.
     */
    private final Set<File> mDoneList;
    private final byte[] mPassBytes;
    private final Context mContext;

    /**
     * Set once a run has finished or after clean; addListener starts a new worker thread only
     * while this is true, and clears it for that run.
     */
    private volatile boolean mStopped;

    public interface OnDecryptListener {
        void onDecrypt(File file, File decryptedFile);

        void onAllDecrypt();
    }

    public static void createDecryptTask(Context context, String path, byte[] passBytes) {
        // A second call before cleanUp is ignored, even with another path or password.
        if (singleton == null) {
            singleton = new DecryptTask(context, path, passBytes);
            new Thread(singleton).start();
        }
    }

    private DecryptTask(Context context, String path, byte[] passBytes) {
        mContext = context.getApplicationContext();
        mPassBytes = passBytes;
        mListeners = Collections.newSetFromMap(new ConcurrentHashMap<WeakReference<OnDecryptListener>, Boolean>());
        mToDoList = Collections.newSetFromMap(new ConcurrentHashMap<File, Boolean>());
        mDoneList = Collections.newSetFromMap(new ConcurrentHashMap<File, Boolean>());
        mStopped = false;
        addUnDecryptedFiles(new File(path + File.separator + "media"));
    }

    public static void addListener(OnDecryptListener listener, File file) {
        if (singleton != null) {
            singleton.mListeners.add(new WeakReference<>(listener));
            // When the file is already decrypted, the cached copy is reported at once on the
            // caller's thread; if that copy has been deleted, the file is queued again.
            if (singleton.mDoneList.contains(file)) {
                String newPath = singleton.getNewPath(file.getPath());
                File newFile = new File(newPath);
                if (newFile.exists()) {
                    listener.onDecrypt(file, newFile);
                } else {
                    singleton.mDoneList.remove(file);
                    singleton.mToDoList.add(file);
                    if (singleton.mStopped) {
                        singleton.mStopped = false;
                        new Thread(singleton).start();
                    }
                }
            } else {
                if (!singleton.mToDoList.contains(file)) {
                    singleton.mToDoList.add(file);
                }
                if (singleton.mStopped) {
                    singleton.mStopped = false;
                    new Thread(singleton).start();
                }
            }
            // An empty queue means nothing is pending, so the new listener gets onAllDecrypt at
            // once instead of waiting for a run that may already have ended.
            if (singleton.mToDoList.isEmpty()) {
                listener.onAllDecrypt();
            }
        }
    }

    /**
     * Walks the tree depth-first and queues every regular file; a missing path adds nothing.
     */
    private void addUnDecryptedFiles(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                for (File f : file.listFiles()) {
                    addUnDecryptedFiles(f);
                }
            } else {
                mToDoList.add(file);
            }
        }
    }

    @Override
    public void run() {
        // Each file is removed after its attempt, so a failed decryption is not retried until
        // addListener queues it again.
        for (Iterator<File> iterator = mToDoList.iterator(); iterator.hasNext(); ) {
            File file = iterator.next();
            decryptFile(file);
            iterator.remove();
        }
        // Once clean has set mStopped, the final callbacks are skipped; otherwise the run marks
        // itself finished and notifies every live listener on this worker thread.
        if (!mStopped) {
            mStopped = true;
            callFinalListeners();
        }
    }

    /**
     * Synchronized with clean, so the cache is not cleared while a file is being written; files
     * reached after clean are skipped by the mStopped check.
     */
    private synchronized void decryptFile(File file) {
        if (!mStopped) {
            String newPath = getNewPath(file.getAbsolutePath());
            File newFile = new File(newPath);
            InputStream is = null;
            FileOutputStream out = null;
            try {
                newFile.getParentFile().mkdirs();
                is = CryptUtils.decrypt(new FileInputStream(file), mPassBytes);
                out = new FileOutputStream(newFile.getAbsolutePath());
                IOUtils.copyLarge(is, out);
                newFile.setReadable(true, true);
                // The file is recorded as done and announced only after the whole stream has been
                // copied.
                mDoneList.add(file);
                callListeners(file, newFile);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(out);
            }
        }
    }

    private void callListeners(File file, File toFile) {
        OnDecryptListener listener;
        for (WeakReference<OnDecryptListener> reference : mListeners) {
            listener = null;
            if (reference != null) {
                listener = reference.get();
            }
            if (listener != null) {
                listener.onDecrypt(file, toFile);
            }
        }
    }

    private void callFinalListeners() {
        OnDecryptListener listener;
        for (WeakReference<OnDecryptListener> reference : mListeners) {
            listener = null;
            if (reference != null) {
                listener = reference.get();
            }
            if (listener != null) {
                listener.onAllDecrypt();
            }
        }
    }

    // Maps a file below ".../media" to the same relative location inside the cache directory
    private String getNewPath(String path) {
        // The first separator followed by media marks the start of the relative part; e.g.
        // /sd/book/media/img/a.png becomes the cache directory plus /media/img/a.png.
        int index = path.indexOf(File.separator + "media");
        return mContext.getCacheDir() + path.substring(index);
    }

    /**
     * Clears state and cached files, then drops the instance so that the next createDecryptTask
     * scans and starts afresh.
     */
    public static void cleanUp() {
        if (singleton != null) {
            singleton.clean();
        }
        singleton = null;
    }

    private synchronized void clean() {
        mStopped = true;
        mToDoList.clear();
        mDoneList.clear();
        deleteFiles(new File(mContext.getCacheDir() + File.separator + "media"));
    }

    private static void deleteFiles(File file) {
        if (file.exists()) {
            // The directory is removed by an external rm -r process; exec returns without waiting
            // for that process to finish.
            String deleteCmd = "rm -r " + file;
            Runtime runtime = Runtime.getRuntime();
            try {
                runtime.exec(deleteCmd);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
