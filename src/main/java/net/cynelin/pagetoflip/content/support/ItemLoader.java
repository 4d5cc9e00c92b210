/*
 * Base for support-library loaders that run one ContentResolver query and turn the cursor into an
 * ItemList through two subclass hooks. The constructor stores the query and asks the subclass for
 * the projection. Each background load queries, re-registers an observer on the whole authority
 * and converts the cursor. Results are cached so that a restart redelivers them and reloads only
 * after a change or while nothing is cached, and reset cancels, clears and unregisters.
 */
package net.cynelin.pagetoflip.content.support;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.content.ItemList;

public abstract class ItemLoader<T extends Item> extends AsyncTaskLoader<ItemList> {


    /**
     * Reloads at once on a change while started, otherwise it flags the change for
     * takeContentChanged().
     */
    final Loader<ItemList>.ForceLoadContentObserver mObserver
            = new Loader.ForceLoadContentObserver();
    /**
     * Cached result; null before the first load, after reset, or when the last query returned no
     * cursor.
     */
    ItemList mList;
    Uri mUri;
    String[] mProjection;
    String mSelection;
    String[] mSelectionArgs;
    String mSortOrder;

    @Override
    public ItemList loadInBackground() {

        // Runs on the loader's background thread with the URI and query parameters fixed at
        // construction.
        Cursor cursor = getContext().getContentResolver().query(
                mUri,
                mProjection,
                mSelection,
                mSelectionArgs,
                mSortOrder);

        ContentResolver cr = getContext().getContentResolver();

        // content://authority/
        Uri uri = (new Uri.Builder()).scheme("content")
                .authority(getContext().getPackageName() + ".documents")
                .build();

        // The observer is registered on every load, not at start, so the first change tracked
        // follows the first load; the registration of an earlier load goes first.
        cr.unregisterContentObserver(mObserver);
        cr. registerContentObserver(
                uri,
                true,
                mObserver);

        ItemList list = null;

        // When the resolver returns no cursor the result is null, so the next start loads again.
        if (cursor != null) {
            // Force the cursor to execute its query
            cursor.getCount();

            list = createArrayListFromCursor(cursor);
            cursor.close();
        }

        return list;
    }

    @Override
    public void deliverResult(ItemList list) {
        // The result is cached even while stopped and is delivered on the next start.
        mList = list;
        if (isStarted()) {
            super.deliverResult(mList);
        }
    }

    public ItemLoader(
        Context context,
        Uri uri,
        String selection,
        String[] selectionArgs,
        String sortOrder) {

        super(context);
        mUri = uri;
        // Called from the constructor before any subclass field is set, so an implementation must
        // not depend on its own instance state.
        mProjection = createProjection();
        mSelection = selection;
        mSelectionArgs = selectionArgs;
        mSortOrder = sortOrder;
    }

    protected abstract ItemList createArrayListFromCursor(Cursor cursor);

    protected abstract String[] createProjection();

    @Override
    protected void onStartLoading() {
        if (mList != null) {
            deliverResult(mList);
        }
        // Loads when a change was flagged while stopped or when nothing is cached.
        if (takeContentChanged() || mList == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        // Cancels any running load, then clears the cache and unregisters, so no observer outlives
        // the reset.
        super.onReset();
        onStopLoading();
        mList = null;
        ContentResolver cr = getContext().getContentResolver();
        cr.unregisterContentObserver(mObserver);
    }
}
