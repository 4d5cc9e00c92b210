package net.cynelin.pagetoflip.bookmark;

import android.content.Context;
import android.view.View;

/**
 * Interface to define what happens with a bookmark when being clicked.
 */
public interface BookmarkClickListener {

    /**
     * Called when the user clicked on a bookmark.
     *
     * @param context          Context that can be used to get the ContentResolver.
     * @param view             View of the clicked bookmark.
     * @param bookmark         Clicked bookmark.
     * @param dialogFragmentStarter DialogFragmentStarter that can be used to display dialogs.
     */
    void onBookmarkClick(Context context, View view, Bookmark bookmark, BookmarkFragment dialogFragmentStarter);
}
