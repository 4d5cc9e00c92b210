package net.cynelin.pagetoflip.bookmark;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;

/**
 * Loader that loads notes from the notes table of the bookmarks content provider, ordered by
 * document and page.
 */
public class NoteLoader extends AsyncTaskLoader<NoteList> {

    /**
     * Reloads on every change of the provider. The provider notifies its base URI for changes of
     * both tables, so the observer is registered there.
     */
    private Loader<NoteList>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private boolean mObserving;
    private NoteList mList;
    /**
     * -1 or below loads the notes of all documents; otherwise only those of this document id.
     */
    private long mDocumentId;

    /**
     * Constructor to retrieve the notes of all documents.
     *
     * @param context Context that will be used to access the content resolver
     */
    public NoteLoader(Context context) {
        // -1 means no document filter.
        this(context, -1);
    }

    /**
     * Constructor to retrieve the notes of a single document.
     *
     * @param context    Context that will be used to access the content resolver
     * @param documentId id of document whose notes are wanted.
     */
    public NoteLoader(Context context, long documentId) {
        super(context);
        mDocumentId = documentId;
    }

    @Override
    public NoteList loadInBackground() {
        Context context = getContext();
        ContentResolver contentResolver = context.getContentResolver();
        Uri tableUri = getBaseUri().buildUpon()
                .appendPath(BookmarkProvider.NOTES_TABLE)
                .build();
        String where = null;
        String[] whereArgs = null;
        // The id goes in as a selection argument, not joined into the SQL text.
        if (mDocumentId > -1) {
            where = BookmarkProvider.KEY_DOCUMENT_ID + " = ?";
            whereArgs = new String[]{String.valueOf(mDocumentId)};
        }
        // Sorted by document id, then page, e.g. document 3 page 0, document 3 page 5, then
        // document 4 page 1.
        String order = BookmarkProvider.KEY_DOCUMENT_ID + ", " + BookmarkProvider.KEY_PAGE_NUMBER;
        // The projection must be Note.projection, because Note(Context, Cursor) resolves column
        // indices against it.
        Cursor cursor = contentResolver.query(tableUri, Note.projection, where, whereArgs, order);

        NoteList list = new NoteList(context, cursor);
        // NoteList has read every row by now, so the cursor can be closed before the list is
        // returned.
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    private Uri getBaseUri() {
        // Must match the bookmarks provider's authority: the package name plus ".bookmarks".
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(getContext().getPackageName() + ".bookmarks")
                .build();
    }

    @Override
    protected void onStartLoading() {
        if (!mObserving) {
            // Registered only once, with descendants, so a change under any table of the base URI
            // forces a reload.
            getContext().getContentResolver().registerContentObserver(getBaseUri(), true, mObserver);
            mObserving = true;
        }
        // A cached list is delivered at once; a new load runs only if content changed meanwhile or
        // nothing is cached yet.
        if (mList != null) {
            deliverResult(mList);
        }

        if (takeContentChanged() || mList == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(NoteList data) {
        // Results arriving after a reset are dropped.
        if (isReset()) {
            return;
        }

        mList = data;

        // While stopped the result is only kept in mList and delivered on the next start.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels a running load but keeps the cached list.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();

        // After a reset the observer is unregistered, so the loader holds no listener on the
        // resolver.
        mList = null;
        if (mObserving) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserving = false;
        }
    }
}
