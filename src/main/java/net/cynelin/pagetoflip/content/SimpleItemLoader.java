/*
 * Platform (API 11+) loader that hands all querying to a SimpleItemLoaderDelegate and adds the
 * loader lifecycle around it. Each result is cached in mList, so a restart delivers the cached
 * list at once and reloads only if content changed or nothing is cached. A
 * ForceLoadContentObserver registered through the delegate on start turns changes under the
 * authority into reloads.
 */
package net.cynelin.pagetoflip.content;

import android.annotation.TargetApi;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Loader;
import android.os.Build;

import java.util.Comparator;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SimpleItemLoader extends AsyncTaskLoader<ItemList> {

    /**
     * Last delivered list; null until the first load and again after reset, which is what makes
     * onStartLoading force a load.
     */
    private ItemList mList;
    /**
     * On a change it reloads at once if started, otherwise it flags the change for
     * takeContentChanged().
     */
    private final Loader<ItemList>.ForceLoadContentObserver mObserver
            = new Loader.ForceLoadContentObserver();
    private final SimpleItemLoaderDelegate mDelegate;

    public SimpleItemLoader (Context context, long categoryId) {
        this(context, categoryId, null);
    }

    public SimpleItemLoader (
        Context context,
        long categoryId,
        Comparator<Item> comparator) {
        this(context, categoryId, comparator, null, null);
    }

    public SimpleItemLoader (
        Context context,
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
     * The result is cached even while stopped, so it is not lost and is handed over on the next
     * start.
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
        // Registration happens on every start, and only onReset unregisters.
        mDelegate.registerContentObserver(mObserver);
        // Reloads when a change arrived while stopped or when there is no cached list yet.
        if (takeContentChanged() || mList == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Cancels any running load before dropping the cache, so no late result refills mList after
     * reset.
     */
    @Override
    protected void onReset() {
        onStopLoading();
        mList = null;
        mDelegate.unregisterContentObserver(mObserver);
    }

}
