package net.cynelin.pagetoflip;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.lang.ref.WeakReference;

public class PreLoadHandler extends Handler {

	/**
	 * Weak reference so a pending message does not keep the loader alive.
	 */
	final WeakReference<CacheBitmapLoader> reference;

	PreLoadHandler(CacheBitmapLoader loader, HandlerThread thread){
		super(thread.getLooper());
		reference = new WeakReference<CacheBitmapLoader>(loader);
	}

	/**
	 * Starts the timer to load the next page
	 */
	public void startTimer() {
		// Restarting cancels any pending preload, so fast paging sets it off only 500 ms after the
		// last call.
		removeMessages(0);
		sendEmptyMessageDelayed(0, 500);
	}

	/**
	 * Stops the timer to load the next page
	 */
	public void stopTimer() {
		removeMessages(0);
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		CacheBitmapLoader loader = reference.get();
		if (loader != null) {
			loader.preLoad();
		}
	}
}
