package net.cynelin.pagetoflip.content.xml;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs queued XmlLoadingTasks one at a time and stops itself when the queue is empty. The
 * callbacks arrive on each task's worker thread.
 */
public class XmlLoadingService extends Service implements XmlLoadingTask.Callbacks {

    private XmlLoadingQueue mQueue;
    private boolean mRunning;

    @Override
    public void onCreate() {
        super.onCreate();
        mQueue = XmlLoadingQueue.getInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        executeNext();
        // If the process is killed the service is restarted with a null intent; executeNext then
        // runs what is queued or stops.
        return START_STICKY;
    }

    /**
     * The head task stays in the queue while it runs, so XmlLoadingQueue.add starts the service
     * only for the first entry; it is removed in onFinished.
     */
    private void executeNext() {
        synchronized (XmlLoadingQueue.class) {
            // Start commands while a task runs do nothing; the next task is started from
            // onFinished.
            if (!mRunning) {
                XmlLoadingTask task = mQueue.peek();
                if (task != null) {
                    mRunning = true;
                    task.execute(this);
                } else {
                    stopSelf();
                }
            }
        }
    }

    @Override
    public void onFinished() {
        synchronized (XmlLoadingQueue.class) {
            // Changed under the same lock executeNext reads it with, because onFinished comes on
            // the task's worker thread.
            mRunning = false;
            mQueue.remove();
        }
        // Called after the lock is released; executeNext takes it again.
        executeNext();
    }
}
