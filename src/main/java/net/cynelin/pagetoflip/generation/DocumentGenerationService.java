/*
 * Runs queued import tasks one at a time. executeNext peeks at the queue head and starts it. The
 * task's completion callback removes that head, notifies the queue's listeners and starts the next
 * task, and the service stops itself once the queue is empty.
 */
package net.cynelin.pagetoflip.generation;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.cynelin.pagetoflip.PdfImportCallback;

public class DocumentGenerationService extends Service implements PdfImportCallback {
	private DocumentGenerationQueue mQueue;
	/**
	 * True from starting a task until its callback arrives; it keeps repeated start commands from
	 * launching the head task twice.
	 */
	private boolean mRunning;

	@Override
	public void onCreate() {
		super.onCreate();
		mQueue = DocumentGenerationQueue.getInstance();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		executeNext();
		return Service.START_STICKY;
	}

	private synchronized void executeNext() {
		if (!mRunning) {
			DocumentGenerationTask task = mQueue.peek();
			if (task != null) {
				mRunning = true;
				task.execute(this);
			} else {
				stopSelf();
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public synchronized void onSuccess(String sourceUri, long documentId) {
		mRunning = false;
		mQueue.remove();
		mQueue.onSuccess(sourceUri, documentId);

		executeNext();
	}

	@Override
	public synchronized void onError(String sourceUri, Throwable t) {
		// After an error the next queued task is started, as after a success.
		mRunning = false;
		mQueue.remove();
		mQueue.onError(sourceUri, t);

		executeNext();
	}
}
