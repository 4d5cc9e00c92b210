/*
 * Gives the item loader a content URI on the app's documents provider, for either every document
 * or those of one category. It also supplies Document's projection and cursor conversion, which
 * turn result rows into an item list.
 */
package net.cynelin.pagetoflip.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class DocumentLoader extends ItemLoader<Item> {

    @Override
    protected ItemList createArrayListFromCursor(Cursor cursor) {
        return Document.createArrayListFromCursor(cursor);
    }

    @Override
    protected String[] createProjection() {
        return Document.getProjection();
    }

    public DocumentLoader(Context context, long categoryId, String selection, String[] selectionArgs, String sortOrder) {
        super(context, new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(context.getPackageName() + ".documents")
                        .appendPath("categories")
                        .appendPath(String.valueOf(categoryId))
                        .appendPath("documents")
                        .build(),
                selection, selectionArgs, sortOrder);
    }

    /**
     * Queries the whole documents table under the same authority that DocumentHelper writes to.
     */
    public DocumentLoader(Context context, String selection, String[] selectionArgs, String sortOrder) {
        super(context, new Uri.Builder()
                        .scheme(ContentResolver.SCHEME_CONTENT)
                        .authority(context.getPackageName() + ".documents")
                        .appendPath("documents")
                        .build(),
                selection, selectionArgs, sortOrder);
    }

}
