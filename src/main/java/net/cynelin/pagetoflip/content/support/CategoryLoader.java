/*
 * Support-library loader for categories, which fills in ItemLoader's two hooks with Category's
 * projection and cursor conversion. Each constructor only chooses the URI under "<package
 * name>.documents": one gives the child categories of a category id, the other every category.
 */
package net.cynelin.pagetoflip.content.support;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import net.cynelin.pagetoflip.content.Category;
import net.cynelin.pagetoflip.content.Item;
import net.cynelin.pagetoflip.content.ItemList;

public class CategoryLoader extends ItemLoader<Item> {

    @Override
    protected ItemList createArrayListFromCursor(Cursor cursor) {
        return Category.createArrayListFromCursor(cursor);
    }

    @Override
    protected String[] createProjection() {
        return Category.getProjection();
    }

    public CategoryLoader(Context context,
        long id,
        String selection,
        String[] selectionArgs,
        String sortOrder) {

        super(context,
            (new Uri.Builder()).scheme("content")
            .authority(context.getPackageName() + ".documents")
            .appendPath("categories")
            .appendPath(String.valueOf(id))
            .appendPath("categories")
            .build(),
            selection,
            selectionArgs,
            sortOrder);

    }

    public CategoryLoader(Context context,
        String selection,
        String[] selectionArgs,
        String sortOrder) {

        super(context,
            (new Uri.Builder()).scheme("content")
            .authority(context.getPackageName() + ".documents")
            .appendPath("categories")
            .build(),
            selection,
            selectionArgs,
            sortOrder);

    }
}
