/*
 * A single in-memory queue of login tasks, plus a set of listeners told about login outcomes.
 * Adding a task also starts LoginTaskService, which takes tasks from this queue one at a time and
 * calls onSuccess or onError here after each result. The tasks live only in memory, so they are
 * lost if the process ends.
 */
package net.cynelin.pagetoflip.network;

import android.content.Context;
import android.content.Intent;

import com.squareup.tape.InMemoryObjectQueue;
import com.squareup.tape.ObjectQueue;
import com.squareup.tape.TaskQueue;

import java.util.HashSet;
import java.util.Iterator;

public class LoginTaskQueue extends TaskQueue<LoginTask> {

    private static LoginTaskQueue sInstance;

    private final HashSet<OnLoginResultListener> mListeners = new HashSet<>();

    public static LoginTaskQueue getInstance() {
        if (sInstance == null) {
            // Created lazily on first use; all callers share this instance.
            sInstance = new LoginTaskQueue(new InMemoryObjectQueue<LoginTask>());
        }

        return sInstance;
    }

    public static void startWith(Context context) {
        context.startService(new Intent(context, LoginTaskService.class));
    }

    private LoginTaskQueue(ObjectQueue<LoginTask> delegate) {
        super(delegate);
    }

    public void add(LoginTask entry, Context context) {
        super.add(entry);
        // Starting a service that is already running only delivers another start command, which
        // does not interrupt a task in progress.
        startWith(context);
    }

    @Override
    public void add(LoginTask loginTask) {
        // Blocking the plain add forces every enqueue through the overload that also starts the
        // service.
        throw new UnsupportedOperationException("Use add(LoginTask, Context) instead");
    }

    public void addListener(OnLoginResultListener listener) {
        // The listeners are kept in a HashSet, so adding the same listener twice keeps one copy.
        mListeners.add(listener);
    }

    public void onSuccess() {
        for (Iterator<OnLoginResultListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
            OnLoginResultListener onLoginResultListener = iterator.next();
            if (onLoginResultListener.onSuccess()) {
                // Removing through the iterator avoids a ConcurrentModificationException during
                // the loop.
                iterator.remove();
            }
        }
    }

    public void onError() {
        for (Iterator<OnLoginResultListener> iterator = mListeners.iterator(); iterator.hasNext(); ) {
            OnLoginResultListener onLoginResultListener = iterator.next();
            if (onLoginResultListener.onError()) {
                iterator.remove();
            }
        }
    }

    /**
     * ResultListener. Return true to remove the listener after the call
     */
    public interface OnLoginResultListener {
        boolean onSuccess();

        boolean onError();
    }
}
