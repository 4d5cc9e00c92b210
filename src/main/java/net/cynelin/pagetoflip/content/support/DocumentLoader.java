/*
 * Support-library loader for documents, which fills in ItemLoader's two hooks with Document's
 * projection and cursor conversion. Each constructor only chooses the URI under "<package
 * name>.documents": one gives the documents of a category id, the other every document.
 */
package net.cynelin.pagetoflip.content.support;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.content.ItemList;

public class DocumentLoader extends ItemLoader<Item> {

    @Override
    protected ItemList createArrayListFromCursor(Cursor cursor) {
        return Document.createArrayListFromCursor(cursor);
    }

    @Override
    protected String[] createProjection() {
        return Document.getProjection();
    }

    public DocumentLoader(Context context,
        long id,
        String selection,
        String[] selectionArgs,
        String sortOrder) {

        super(context,
            (new Uri.Builder()).scheme("content")
            .authority(context.getPackageName() + ".documents")
            .appendPath("categories")
            .appendPath(String.valueOf(id))
            .appendPath("documents")
            .build(),
            selection,
            selectionArgs,
            sortOrder);

    }

    public DocumentLoader(Context context,
        String selection,
        String[] selectionArgs,
        String sortOrder) {

        super(context,
            (new Uri.Builder()).scheme("content")
            .authority(context.getPackageName() + ".documents")
            .appendPath("documents")
            .build(),
            selection,
            selectionArgs,
            sortOrder);

    }
}
