package net.cynelin.pagetoflip.bookmark;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * List implementation to list bookmarks from a cursor into an array list.
 * The cursor will be read from its current position until it exhausts.
 * Bookmarks whose document cannot be found are skipped.
 */
public class BookmarkList extends ArrayList<Bookmark> {

    public BookmarkList(Context context, Cursor cursor) {
        // A null cursor yields an empty list. moveToNext reads from the row after the current
        // position, so a fresh cursor yields all rows.
        while (cursor != null && cursor.moveToNext()) {
            Bookmark bookmark = new Bookmark(context, cursor);
            // Bookmarks whose document cannot be resolved are skipped.
            if (bookmark.document != null) {
                this.add(bookmark);
            }
        }
    }
}
