/*
 * Loads items from the documents provider off the main thread and keeps the last list for
 * redelivery. Each load registers a content observer on the provider's base URI, including
 * descendants. Any change notification then marks the loader as changed and forces a fresh load
 * while it is started. Subclasses choose the columns and turn the cursor into a list.
 */
package net.cynelin.pagetoflip.content;

import android.annotation.TargetApi;
import android.content.AsyncTaskLoader;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
abstract public class ItemLoader<T extends Item> extends
		AsyncTaskLoader<ItemList> {

	ItemList mList;
	Uri mUri;
	String[] mProjection;
	String mSelection;
	String[] mSelectionArgs;
	String mSortOrder;

	/**
	 * ForceLoadContentObserver reloads at once when the loader is started, or marks the content as
	 * changed so the next start reloads.
	 */
	final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();

	public ItemLoader(Context context, Uri uri, String selection,
			String[] selectionArgs, String sortOrder) {
		super(context);
		mUri = uri;
		mProjection = createProjection();
		mSelection = selection;
		mSelectionArgs = selectionArgs;
		mSortOrder = sortOrder;
	}

	@Override
	public ItemList loadInBackground() {
		ContentResolver cr = getContext().getContentResolver();

		String packageName = getContext().getPackageName();
		// Must match the authority DocumentsProvider uses for its notifications.
		String authority = packageName + ".documents";
		Uri baseUri = new Uri.Builder().scheme("content")
				.authority(authority).build();
		// Registered once: the registration of an earlier load goes first.
		cr.unregisterContentObserver(mObserver);
		cr.registerContentObserver(baseUri, true, mObserver);

		ItemList list = null;
		Cursor cursor = cr.query(mUri, mProjection, mSelection,
				mSelectionArgs, mSortOrder);
		if (cursor != null) {
			// Ensure the cursor window is filled
			cursor.getCount();
			list = createArrayListFromCursor(cursor);
			cursor.close();
		}

		// Null when the query returned no cursor.
		return list;
	}

	@Override
	public void deliverResult(ItemList list) {
		// Cached even while stopped, so onStartLoading can deliver it later.
		mList = list;
		if (isStarted())
			super.deliverResult(mList);
	}

	@Override
	protected void onStartLoading() {
		if (mList != null) {
			deliverResult(mList);
		}
		// Reloads when content changed while the loader was stopped, or when nothing is cached
		// yet.
		if (takeContentChanged() || mList == null) {
			forceLoad();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	protected void onStopLoading() {
		// Any exception thrown while cancelling is swallowed.
		try {
			cancelLoad();
		} catch (Throwable e) {
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		// Drops the cached list and stops listening for provider changes.
		mList = null;
		ContentResolver cr = getContext().getContentResolver();
		cr.unregisterContentObserver(mObserver);
	}

	protected abstract String[] createProjection();

	protected abstract ItemList createArrayListFromCursor(Cursor cursor);
}
