/*
 * Support-library twin of the platform SimpleItemLoader: querying is handed to the shared
 * SimpleItemLoaderDelegate, and this class adds caching and change tracking. A start delivers any
 * cached list, registers the observer through the delegate and reloads only after a flagged change
 * or when nothing is cached. Stop cancels a running load, and reset also drops the cache and
 * unregisters.
 */
package net.cynelin.pagetoflip.content.support;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.Comparator;

import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.content.ItemList;
import net.cynelin.pagetoflip.content.SimpleItemLoaderDelegate;

public class SimpleItemLoader extends AsyncTaskLoader<ItemList> {

    /**
     * Set by every delivery; cleared only by onReset.
     */
    private ItemList mList;
    private final Loader<ItemList>.ForceLoadContentObserver mObserver
            = new Loader.ForceLoadContentObserver();
    private final SimpleItemLoaderDelegate mDelegate;

    public SimpleItemLoader (Context context, long categoryId) {
        // No comparator, so the list stays in the delegate's order: categories, then documents,
        // each by sort_key.
        this(context, categoryId, null);
    }

    public SimpleItemLoader (Context context, long categoryId, Comparator<Item> comparator) {

        this(context, categoryId,comparator, null, null);
    }

    public SimpleItemLoader (Context context,
        long categoryId,
        Comparator<Item> comparator,
        String documentSelection,
        String categorySelection) {

        super(context);

        mDelegate = new SimpleItemLoaderDelegate(
            context,
            categoryId,
            comparator,
            documentSelection,
            categorySelection);

    }

    @Override
    public ItemList loadInBackground() {
        return mDelegate.loadInBackground();
    }

    /**
     * The result is cached while stopped and delivered on the next start.
     */
    @Override
    public void deliverResult(ItemList list) {
        mList = list;
        if (isStarted()) {
            super.deliverResult(mList);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mList != null) {
            deliverResult(mList);
        }
        // Registered on each start, once: the registration of an earlier start goes first. Any
        // change under the authority marks this loader's content as changed.
        mDelegate.unregisterContentObserver(mObserver);
        mDelegate.registerContentObserver(mObserver);
        // A change seen while stopped was flagged by the observer; taking the flag here clears it
        // and turns it into one reload.
        if (takeContentChanged() || mList == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Cancels first, so a load still running cannot refill mList after it is cleared.
     */
    @Override
    protected void onReset() {
        onStopLoading();
        mList = null;
        mDelegate.unregisterContentObserver(mObserver);
    }

}
