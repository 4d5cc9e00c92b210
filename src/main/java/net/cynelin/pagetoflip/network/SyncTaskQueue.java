/*
 * A single in-memory queue of sync tasks that also remembers the last sync error. Adding a task
 * starts SyncTaskService. A success or a new add clears the stored error, while an error is both
 * stored and passed to the current listener. Because of this, a listener set after a failure still
 * receives that failure.
 */
package net.cynelin.pagetoflip.network;

import android.content.Context;
import android.content.Intent;

import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

public class SyncTaskQueue extends TaskQueue<SyncTask> {

    private static SyncTaskQueue sInstance;

    private OnErrorSyncListener mOnErrorSyncListener;
    /**
     * The last error, cleared by onSuccess or by a new add; it is replayed to a newly set
     * listener.
     */
    private Throwable mThrowable;


    public static SyncTaskQueue getInstance() {
        if (sInstance == null) {
            sInstance = new SyncTaskQueue(new InMemoryObjectQueue<SyncTask>());
        }

        return sInstance;
    }

    public static void startWith(Context context) {
        context.startService(new Intent(context, SyncTaskService.class));
    }

    private SyncTaskQueue(ObjectQueue<SyncTask> delegate) {
        super(delegate);
    }

    public void add(SyncTask entry, Context context) {
        super.add(entry);
        this.mThrowable = null;
        startWith(context);
    }

    @Override
    public void add(SyncTask syncTask) {
        // Blocking the plain add forces every enqueue through the overload that starts the service
        // and clears the stored error.
        throw new UnsupportedOperationException("Use add(SyncTask, Context) instead");
    }

    public void onSuccess() {
        mThrowable = null;
    }

    public void onError(Throwable throwable) {
        this.mThrowable = throwable;
        if (mOnErrorSyncListener != null) mOnErrorSyncListener.onError(throwable);
    }

    public void setOnErrorSyncListener(OnErrorSyncListener onErrorSyncListener) {
        this.mOnErrorSyncListener = onErrorSyncListener;
        // Only one listener is held, and setting a new one replaces it. Passing null removes it,
        // and in that case no replay happens.
        if (mThrowable != null && onErrorSyncListener != null) {
            mOnErrorSyncListener.onError(mThrowable);
        }
    }

    public interface OnErrorSyncListener {
        void onError(Throwable throwable);
    }
}
