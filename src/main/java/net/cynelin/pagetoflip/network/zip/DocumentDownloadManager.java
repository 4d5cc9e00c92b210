/*
 * Keeps a process-wide map from document id to its running download task and tells registered
 * status listeners when downloads start, finish or are cancelled. add stores the task and
 * subscribes this manager to it, so the task's own finish, error and cancel callbacks remove the
 * entry again. An error removes the entry without telling the status listeners. Status listeners
 * are held only weakly.
 */
package net.cynelin.pagetoflip.network.zip;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

public class DocumentDownloadManager implements DocumentDownloadTask.OnProgressUpdateListener {

    private static DocumentDownloadManager sInstance;
    private final HashMap<Long, DocumentDownloadTask> mMap;
    /**
     * The set is backed by a WeakHashMap, so a listener that is no longer referenced anywhere else
     * drops out without being removed.
     */
    private final Set<OnDownloadStatusListener> mListeners;

    public static synchronized DocumentDownloadManager getInstance() {
        if (sInstance == null) {
            sInstance = new DocumentDownloadManager();
        }
        return sInstance;
    }

    /**
     * The static helpers all go through the lazily created singleton, so they share one map.
     */
    public static DocumentDownloadTask find(long documentId) {
        return getInstance().findInternal(documentId);
    }

    private synchronized DocumentDownloadTask findInternal(long documentId) {
        return mMap.get(documentId);
    }

    public static void add(long documentId, DocumentDownloadTask task) {
        getInstance().addInternal(documentId, task);
    }

    private synchronized void addInternal(long documentId, DocumentDownloadTask task) {
        mMap.put(documentId, task);
        // This subscription is the only thing that removes the entry when the task ends.
        task.addListener(this);
        for (OnDownloadStatusListener listener : mListeners) {
            if (listener != null) {
                listener.onDownloadStarted(documentId);
            }
        }
    }

    public static Set<Long> getIds() {
        return getInstance().getIdsInternal();
    }

    /**
     * This returns the map's live key view rather than a copy, so later adds and removes show
     * through it.
     */
    public Set<Long> getIdsInternal() {
        return mMap.keySet();
    }

    public DocumentDownloadManager() {
        mMap = new HashMap<>();
        mListeners = Collections.newSetFromMap(new WeakHashMap<OnDownloadStatusListener, Boolean>());
    }

    public void setOnDownloadStatusListener(OnDownloadStatusListener listener) {
        mListeners.add(listener);
    }

    public void removeOnDownloadStatusListener(OnDownloadStatusListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onProgressUpdate(long documentId, float progress) {
    }

    @Override
    public void onFinished(long documentId, String relativePath) {
        mMap.remove(documentId);
        for (OnDownloadStatusListener listener : mListeners) {
            if (listener != null) {
                listener.onDownloadFinished(documentId);
            }
        }
    }

    @Override
    public void onError(long documentId, Exception e) {
        // Unlike finish and cancel, an error gives no callback to the status listeners.
        mMap.remove(documentId);
    }

    @Override
    public void onCancel(long documentId) {
        mMap.remove(documentId);
        for (OnDownloadStatusListener listener : mListeners) {
            if (listener != null) {
                listener.onDownloadCancelled(documentId);
            }
        }
    }

    public interface OnDownloadStatusListener {

        void onDownloadStarted(long documentId);
        void onDownloadFinished(long documentId);
        void onDownloadCancelled(long documentId);
    }
}
