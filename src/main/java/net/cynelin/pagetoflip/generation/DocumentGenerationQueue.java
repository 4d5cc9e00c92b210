/*
 * Holds import tasks in one process-wide in-memory queue and passes their results on to registered
 * listeners. Tasks enter through add(task, context), which also starts DocumentGenerationService.
 * The service peeks at the head task and runs it, then removes it when it reports back and
 * forwards the outcome to onSuccess or onError here. A listener that returns true from its
 * callback is dropped after that call, so one-shot listeners unregister themselves.
 */
package net.cynelin.pagetoflip.generation;

import android.content.Context;
import android.content.Intent;

import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

import java.util.HashSet;
import java.util.Iterator;

public class DocumentGenerationQueue extends TaskQueue<DocumentGenerationTask> {
	/**
	 * Created lazily on the first getInstance call; queued tasks live only in memory, so they are
	 * gone if the process ends.
	 */
	private static DocumentGenerationQueue sInstance;
	private final HashSet<OnGenerationResultListener> mListeners = new HashSet<OnGenerationResultListener>();

	private DocumentGenerationQueue(ObjectQueue<DocumentGenerationTask> delegate) {
		super(delegate);
	}

	public static DocumentGenerationQueue getInstance() {
		if (sInstance == null) {
			sInstance = new DocumentGenerationQueue(new InMemoryObjectQueue<DocumentGenerationTask>());
		}

		return sInstance;
	}

	public static void startWith(Context context) {
		context.startService(new Intent(context, DocumentGenerationService.class));
	}

	/**
	 * Starting the service after each add wakes it if it stopped itself on an empty queue; while a
	 * task runs, executeNext ignores the extra start.
	 */
	public void add(DocumentGenerationTask entry, Context context) {
		super.add(entry);
		startWith(context);
	}

	@Override
	public void add(DocumentGenerationTask entry) {
		throw new UnsupportedOperationException("Use add(DocumentGenerationTask, Context) instead");
	}

	public synchronized void addListener(OnGenerationResultListener listener) {
		mListeners.add(listener);
	}

	public synchronized void removeListener(OnGenerationResultListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Removing through the iterator lets a listener be dropped while the set is walked; the lock
	 * is the same one addListener and removeListener take.
	 */
	public synchronized void onSuccess(final String sourceUri, final long documentId) {
		final Iterator<OnGenerationResultListener> iterator = mListeners.iterator();

		while (iterator.hasNext()) {
			final OnGenerationResultListener listener = iterator.next();

			if (listener.onSuccess(sourceUri, documentId)) {
				iterator.remove();
			}
		}
	}

	public synchronized void onError(final String sourceUri, Throwable t) {
		final Iterator<OnGenerationResultListener> iterator = mListeners.iterator();

		while (iterator.hasNext()) {
			final OnGenerationResultListener listener = iterator.next();

			if (listener.onError(sourceUri, t)) {
				iterator.remove();
			}
		}
	}

	public interface OnGenerationResultListener {
		public boolean onSuccess(String sourceUri, long documentId);

		public boolean onError(String sourceUri, Throwable t);
	}
}
