/*
 * Runs queued sync tasks one at a time as a started service. onStartCommand calls executeNext,
 * which peeks at the head of the shared SyncTaskQueue and runs that task with this service as its
 * callback, or stops the service once the queue is empty. On success the response is merged
 * through DocumentHelper.update, the counts go out in an ordered broadcast, and the task is
 * dropped before the next one starts. HTTP failures also drop the task and move on. Any other
 * failure leaves the task at the head and waits for connectivity.
 */
package net.cynelin.pagetoflip.network;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import net.cynelin.pagetoflip.PageToFlip;
import net.cynelin.pagetoflip.content.DocumentHelper;

public class SyncTaskService extends Service implements SyncTask.Callbacks {

    public static final String ACTION_SYNC_FINISHED
            = "net.cynelin.pagetoflip.SYNC_FINISHED";
    public static final String EXTRA_NUM_UPDATED
            = "net.wissenwserft.pagetoflip.EXTRA_NUM_UPDATED";
    public static final String EXTRA_NUM_NEW = "net.wissenwserft.pagetoflip.EXTRA_NUM_NEW";

    private SyncTaskQueue mQueue;
    /**
     * True from task.execute until a callback clears it, so a second onStartCommand while a task
     * is in flight does not start another task.
     */
    private boolean mRunning;
    private SharedPreferences mPrefs;

    public SyncTaskService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mQueue = SyncTaskQueue.getInstance();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Return null, because clients are not allowed to bind to this Service
     *
     * @param intent Intent
     * @return null so clients can't bind to this Service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Return null, because clients are not allowed to bind to this Service
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executeNext();
        // The intent is never read, so the null intent a sticky restart may deliver does no harm.
        return START_STICKY;
    }

    private void executeNext() {
        if (!mRunning) {
            // The task is only peeked at here: it stays at the head until a callback removes it,
            // which is what lets a failed task be retried later.
            SyncTask task = mQueue.peek();
            if (task != null) {
                mRunning = true;
                task.execute(this);
            } else {
                stopSelf();
            }
        }
    }

    @Override
    public void onSuccess(String response, Bundle extras) {
        mQueue.onSuccess();

        // Index 0 holds the updated count and index 1 the new count, and both go into the
        // broadcast.
        int[] result = DocumentHelper.update(this, response);
        int numUpdated = result[0];
        int numNew = result[1];

        Intent intent = new Intent(ACTION_SYNC_FINISHED);
        if (extras != null) {
            // This replaces all extras with the task's bundle, so it must run before the counts
            // are added, or it would wipe them.
            intent.replaceExtras(extras);
        }
        intent.putExtra(EXTRA_NUM_UPDATED, numUpdated);
        intent.putExtra(EXTRA_NUM_NEW, numNew);
        sendOrderedBroadcast(intent, null);

        // This flag must be cleared before executeNext, because executeNext does nothing while it
        // is set.
        mRunning = false;
        mQueue.remove();
        executeNext();
    }

    @Override
    public void onError(Throwable t) {
        mRunning = false;
        if (t instanceof HttpResponseException) {
            int responseCode = ((HttpResponseException) t).getResponseCode();
            // On 401 or 403 the stored token is dropped and a login is queued, but the sync task
            // itself is still removed below.
            if (responseCode == 401 || responseCode == 403) {
                // auth failure
                mPrefs.edit().remove("net.cynelin.pagetoflip.ACCESS_TOKEN").apply();
                LoginTaskQueue.getInstance().add(
                        LoginTask.newInstance(this), getApplicationContext());
            } else {
                // other HttpResponseException
                mQueue.onError(t);
                PageToFlip.onError(t);
            }
            // HTTP failures drop the task, so a bad response is not retried forever; the next
            // task starts.
            mQueue.remove();
            executeNext();
        } else {
            // other exception: enabling ConnectivityChangedReceiver
            ConnectivityChangedReceiver.enable(this);
            mQueue.onError(t);
        }
    }
}
