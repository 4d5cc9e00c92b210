package net.cynelin.pagetoflip.bookmark;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * List implementation to list notes from a cursor into an array list.
 * The cursor will be read from its current position until it exhausts.
 * Notes whose document cannot be found are skipped.
 */
public class NoteList extends ArrayList<Note> {

    /**
     * The cursor is not closed here; NoteLoader closes it once the list is built.
     */
    public NoteList(Context context, Cursor cursor) {
        // A null cursor yields an empty list. The cursor must have been queried with
        // Note.projection, because Note(Context, Cursor) reads the columns in that order.
        while (cursor != null && cursor.moveToNext()) {
            Note note = new Note(context, cursor);
            if (note.document != null) {
                this.add(note);
            }
        }
    }
}
