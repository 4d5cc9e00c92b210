/*
 * Loads categories from the package's ".documents" content provider, using Category's projection
 * and cursor conversion so each row becomes a Category. One constructor queries the categories
 * under a parent, the other queries all categories.
 */
package net.cynelin.pagetoflip.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class CategoryLoader extends ItemLoader<Item> {
    @Override
    protected ItemList createArrayListFromCursor(Cursor cursor) {
        return Category.createArrayListFromCursor(cursor);
    }

    @Override
    protected String[] createProjection() {
        return Category.getProjection();
    }

    public CategoryLoader(Context context, long parent, String selection, String[] selectionArgs, String orderBy) {
        super(context, new Uri.Builder().scheme("content").authority(context.getPackageName() + ".documents").appendPath("categories").appendPath(String.valueOf(parent)).appendPath("categories").build(), selection, selectionArgs, orderBy);
    }

    public CategoryLoader(Context context, String selection, String[] selectionArgs, String orderBy) {
        // Without a parent, the URI ends at categories.
        super(context, new Uri.Builder().scheme("content").authority(context.getPackageName() + ".documents").appendPath("categories").build(), selection, selectionArgs, orderBy);
    }
}
