/*
 * Tells the page strip which pages of the current document have a bookmark (selected) or a note
 * (activated). It keeps the lists loaded by two loaders in the activity's LoaderManager. The
 * constructor starts both loaders. onCreateLoader maps each id to its loader, and onLoadFinished
 * stores the result by id and notifies the selection listener. A tap opens a popup to add or
 * remove a bookmark or to add or edit a note. A long press inserts or deletes the bookmark
 * directly. Changes show up in the stored lists only after a loader delivers again.
 */
package net.cynelin.pagetoflip.bookmark;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.menu.AbstractPageNumberController;

/**
 * Page number controller for bookmarks.
 */
public class BookmarkPageNumberController extends AbstractPageNumberController implements LoaderManager.LoaderCallbacks<Object> {

    /**
     * Null until the first load finishes; until then, the page checks return false.
     */
    private BookmarkList mBookmarks;
    private NoteList mNotes;

    public BookmarkPageNumberController(Context context) {
        super(context);
        // The context must be a FragmentActivity, because the loaders live in its support
        // LoaderManager.
        FragmentActivity activity = (FragmentActivity) context;
        // initLoader reuses an existing loader with this id. The BookmarkLoader built for it loads
        // every document's bookmarks, not just mDocumentId's.
        activity.getSupportLoaderManager().initLoader(BookmarkLoader.BOOK_MARK_LOADER, null, this);
        // LOADER_NOTE is the id onCreateLoader maps to NoteLoader. It must differ from
        // BOOK_MARK_LOADER within this LoaderManager.
        activity.getSupportLoaderManager().initLoader(NoteViewerFragment.LOADER_NOTE, null, this);
    }

    @Override
    public boolean isPageNumberSelected(int pageNumber) {
        // Bookmark.equals compares only document id and page number, so a new Bookmark works as
        // the lookup key. Note that each check fetches the document through Document.get.
        return mBookmarks != null && mBookmarks.contains(new Bookmark(mContext, mDocumentId, pageNumber));
    }

    @Override
    public boolean isPageNumberActivated(int pageNumber) {
        return mNotes != null && mNotes.contains(new Note(mContext, mDocumentId, pageNumber));
    }

    @Override
    public void changePageNumberSelection(final int pageNumber, boolean selected, View view) {
        final Bookmark bookmark = new Bookmark(mContext, mDocumentId, pageNumber);
        final Note testNote = new Note(mContext, mDocumentId, pageNumber);
        final boolean hasNote = mNotes != null && mNotes.contains(testNote);
        // An existing note is reused so the editor opens with its content; otherwise the new,
        // empty test note is passed.
        final Note note = hasNote ? mNotes.get(mNotes.indexOf(testNote)) : testNote;

        PopupMenu popupMenu = new PopupMenu(mContext, view);
        popupMenu.inflate(R.menu.bookmark_note);
        // With selected true, only "add bookmark" stays visible; with false, only "delete
        // bookmark".
        popupMenu.getMenu().findItem(selected ? R.id.bookmark_delete : R.id.bookmark_add).setVisible(false);
        // If the page already has a note, only "edit" stays; otherwise only "add".
        popupMenu.getMenu().findItem(hasNote ? R.id.note_add : R.id.note_edit).setVisible(false);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.bookmark_add:
                        bookmark.insert(mContext);
                        return true;
                    case R.id.bookmark_delete:
                        bookmark.delete(mContext);
                        return true;
                    case R.id.note_add:
                    // Both items open the same editor, because the note passed is either the
                    // loaded one or a new one.
                    case R.id.note_edit:
                        FragmentActivity activity = (FragmentActivity) mContext;
                        Intent intent = new Intent(activity, NoteEditActivity.class);
                        intent.putExtra(NoteEditActivity.EXTRA_NOTE, note);
                        activity.startActivity(intent);
                        return true;
                }
                // Any other item is reported as handled as well.
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void changePageNumberSelectionLong(int pageNumber, boolean selected, View view) {
        Bookmark bookmark = new Bookmark(mContext, mDocumentId, pageNumber);

        // add or remove the bookmark according to the new selection state
        if (selected) {
            // A long press writes at once, without a popup: true inserts the bookmark and false
            // deletes it.
            bookmark.insert(mContext);
        } else {
            bookmark.delete(mContext);
        }
    }

    @Override
    public Loader onCreateLoader(int id, Bundle args) {
        // An unknown id returns null.
        Loader loader = null;
        switch (id) {
            case BookmarkLoader.BOOK_MARK_LOADER:
                loader = new BookmarkLoader(mContext);
                break;
            case NoteViewerFragment.LOADER_NOTE:
                loader = new NoteLoader(mContext);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
        // Both loaders share this Object-typed callback, so the loader id decides which field
        // takes the result.
        switch (loader.getId()) {
            case BookmarkLoader.BOOK_MARK_LOADER:
                mBookmarks = (BookmarkList) data;
                break;
            case NoteViewerFragment.LOADER_NOTE:
                mNotes = (NoteList) data;
                break;
        }
        // Either load may trigger a redraw, so the indicators refresh as each list arrives.
        if (mOnPageNumberSelectionChangeListener != null) {
            mOnPageNumberSelectionChangeListener.onPageNumberSelectionChange();
        }
    }

    /**
     * The stored lists are kept as they are on reset.
     */
    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }
}
