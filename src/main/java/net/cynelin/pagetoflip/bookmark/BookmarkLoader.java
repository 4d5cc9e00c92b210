package net.cynelin.pagetoflip.bookmark;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

import java.util.Collections;
import java.util.Comparator;

/**
 * Loader that loads bookmarks from the bookmarks content provider.
 * <p>
 * It can also sort the resulting content using an optional comparator that will be used with Collections.sort.
 */
public class BookmarkLoader extends AsyncTaskLoader<BookmarkList> {


    /**
     * Static Id to load the bookmarks.
     */
    public static final int BOOK_MARK_LOADER = 18273;
    /**
     * One observer per loader. It is registered after each load and unregistered in onReset, and
     * it triggers a reload on change.
     */
    private Loader<BookmarkList>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private BookmarkList mList;
    private Comparator<Bookmark> mComparator;
    private long mDocumentId;

    /**
     * Constructor to retrieve all bookmarks.
     *
     * @param context Context that will be used to access the content resolver
     */
    public BookmarkLoader(Context context) {
        // -1 means no document filter.
        this(context, -1, null);
    }

    /**
     * Constructor to retrieve bookmarks of a single document.
     *
     * @param context    Context that will be used to access the content resolver
     * @param documentId id of document whose bookmarks are wanted.
     */
    public BookmarkLoader(Context context, long documentId) {
        this(context, documentId, null);
    }

    /**
     * Constructor to retrieve all bookmarks and sort them afterwards
     *
     * @param context    Context that will be used to access the content resolver
     * @param comparator comparator holding the sorting logic
     */
    public BookmarkLoader(Context context, Comparator<Bookmark> comparator) {
        this(context, -1, comparator);
    }

    /**
     * Constructor to retrieve bookmarks from the given document and then sorted it.
     *
     * @param context    Context that will be used to access the content resolver
     * @param comparator comparator holding the sorting logic
     * @param documentId id of document whose bookmarks are wanted.
     */
    public BookmarkLoader(Context context, long documentId, Comparator<Bookmark> comparator) {
        super(context);
        mComparator = comparator;
        mDocumentId = documentId;
    }

    @Override
    public BookmarkList loadInBackground() {
        Context context = getContext();
        ContentResolver contentResolver = context.getContentResolver();
        String authority = context.getPackageName() + ".bookmarks";
        Uri tableUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .appendPath("bookmarks")
                .authority(authority)
                .build();
        String where = null;
        // Any id of 0 or more filters by document; -1 or lower loads all bookmarks.
        if (mDocumentId > -1)
            where = "documentId = " + mDocumentId;
        // The projection must be Bookmark.projection, because Bookmark(Context, Cursor) resolves
        // column indices against it.
        Cursor cursor = contentResolver.query(tableUri, Bookmark.projection, where, null, null);

        BookmarkList list = new BookmarkList(context, cursor);
        if (cursor != null) {
            // BookmarkList has already copied every row, so the cursor can be closed before the
            // list is returned.
            cursor.close();
        }
        if (mComparator != null) {
            Collections.sort(list, mComparator);
        }
        // true also observes descendant URIs. The provider notifies its base URI on every change,
        // so the observer is registered there, once: the registration of an earlier load goes
        // first.
        contentResolver.unregisterContentObserver(mObserver);
        contentResolver.registerContentObserver(new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .build(), true, mObserver);
        return list;
    }

    @Override
    protected void onStartLoading() {
        // A cached list is delivered at once. A reload happens only if content changed while
        // stopped or nothing has been loaded yet.
        if (mList != null) {
            deliverResult(mList);
        }

        if (takeContentChanged() || mList == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(BookmarkList data) {
        // Results arriving after a reset are dropped.
        if (isReset()) {
            return;
        }

        // The result is cached even while stopped, so onStartLoading can deliver it again later.
        mList = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        ContentResolver contentResolver = getContext().getContentResolver();
        // After a reset, content changes no longer trigger loads.
        contentResolver.unregisterContentObserver(mObserver);
    }
}
