/*
 * Asks the user to confirm removing one bookmark and, on the positive button, deletes its row
 * through Bookmark.delete. The bookmark comes from the fragment arguments under Bookmark.KEY and
 * is stored in onCreateDialog, so onClick depends on that having run first.
 */
package net.cynelin.pagetoflip.bookmark;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import net.cynelin.pagetoflip.R;

/**
 * Dialog that asks the user if a bookmark should be deleted.
 */
public class BookmarkDeleteDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Bookmark that holds the id of the bookmark that should be deleted.
     */
    Bookmark mBookmark;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The caller must set arguments holding a parcelled Bookmark under Bookmark.KEY, and
        // onClick uses the field set here.
        mBookmark = getArguments().getParcelable(Bookmark.KEY);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.bookmarks_delete_bookmark_dialog_title);
        // pageNumber is zero-based, so the message shows it one-based: page 0 appears as 1.
        builder.setMessage(getActivity().getString(R.string.bookmarks_delete_bookmark_dialog_message_s, mBookmark.pageNumber + 1));
        builder.setPositiveButton(R.string.common_ok, this);
        // A null listener means "No" only dismisses the dialog.
        builder.setNegativeButton(R.string.common_no, null);
        return builder.create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Deletion matches on document id and page number only.
        mBookmark.delete(getActivity());
    }
}
