/*
 * Runs queued login tasks one at a time. Each start command tries the head of LoginTaskQueue, and
 * the task's callback decides whether the task is removed. A successful login stores the token,
 * sets it as the X-AccessCode header for later requests, and queues a sync. An HTTP failure drops
 * the task; any other failure keeps it and enables ConnectivityChangedReceiver.
 */
package net.cynelin.pagetoflip.network;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import net.cynelin.pagetoflip.PageToFlip;

public class LoginTaskService extends Service implements LoginTask.Callbacks {

    private SharedPreferences mPrefs;
    private LoginTaskQueue mQueue;
    /**
     * True while a task runs, so repeated start commands cannot launch a second task; each
     * callback clears it first.
     */
    private boolean mRunning;

    @Override
    public void onCreate() {
        super.onCreate();

        mQueue = LoginTaskQueue.getInstance();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executeNext();
        // START_STICKY asks the system to restart the service if it is killed.
        return START_STICKY;
    }

    private void executeNext() {
        if (!mRunning) {
            // peek leaves the task at the head until a callback removes it.
            LoginTask task = mQueue.peek();
            if (task != null) {
                mRunning = true;
                task.execute(this);
            } else {
                stopSelf();
            }
        }
    }

    @Override
    public void onSuccess(String token) {
        mPrefs.edit().putString(LoginTask.PREF_KEY_ACCESS_TOKEN, token).apply();
        HeaderProvider.addHeaderField("X-AccessCode", token);

        mRunning = false;

        mQueue.remove();
        // Removing before executeNext lets executeNext see the next task, or stop the service when
        // the queue is empty.
        executeNext();

        mQueue.onSuccess();

        SyncTaskQueue.getInstance().add(SyncTask.newInstance(), this);
    }

    @Override
    public void onError(Throwable throwable) {
        mRunning = false;

        Log.e("LoginTaskService", "onError", throwable);
        if (throwable instanceof HttpResponseException) {
            if (((HttpResponseException) throwable).getResponseCode() == 403) {
                // The stored credentials were refused, so they are deleted, and a later
                // LoginTask.newInstance(context) sends none.
                mPrefs.edit()
                        .remove(LoginTask.PREF_KEY_LOGIN)
                        .apply();
            } else {
                PageToFlip.onError(throwable);
            }

            mQueue.remove();//drop the failed login task
            executeNext();
        } else {//unknown reason (most probably no connection available)
            // The task stays at the head and the service is not stopped, so the next start command
            // retries it.
            ConnectivityChangedReceiver.enable(this);
        }

        mQueue.onError();
    }
}
