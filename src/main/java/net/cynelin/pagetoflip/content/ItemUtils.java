/*
 * Builds content URIs under the app's own "<package name>.documents" authority and goes through
 * the ContentResolver to read one Document by id or to insert one category row. Both helpers
 * derive the authority from the package name, so they reach only a provider registered under that
 * name.
 */
package net.cynelin.pagetoflip.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Item Utilities
 *
 */
class ItemUtils {

    /**
     * Prevent instantiation
     */
    private ItemUtils () {
    }

    static Document getDocumentForId(final Context context, final long id) {

        final String authority = context.getPackageName() + ".documents";

        // content://authority/documents/ID
        final Uri uri = (new Uri.Builder()).scheme("content")
                .authority(authority)
                .appendPath("documents")
                .appendPath(String.valueOf(id))
                .build();

        final ContentResolver contentResolver = context.getContentResolver();

        final Cursor cursor = contentResolver.query(
                uri,
                Document.getProjection(),
                null,
                null,
                null);

        Document document = null;

        if (cursor != null)
        {

            // Any rows after the first are ignored; the cursor is closed whether or not a row was
            // found.
            if (cursor.moveToFirst())
                document = new Document(cursor);

            cursor.close();

        }

        return document;
    }

    static void insertCategory(
            final Context context,
            final long id,
            final String title,
            final String description,
            final String language,
            final String logoUrl,
            final int sortKey,
            final int categoryId,
            final int style) {

        // content://authority/categories
        final String authority = context.getPackageName() + ".documents";
        final Uri uri = (new Uri.Builder()).scheme("content")
                .authority(authority)
                .appendPath("categories")
                .build();

        // The keys must match the provider's category column names exactly; logoUrl is stored
        // under "logo".
        final ContentValues values = new ContentValues();

        values.put("_id", id);
        values.put("title", title);
        values.put("description", description);
        values.put("language", language);
        values.put("logo", logoUrl);
        values.put("sort_key", sortKey);
        values.put("category_id", categoryId);
        values.put("style", style);

        final ContentResolver contentResolver = context.getContentResolver();

        contentResolver.insert(uri, values);

    }

}
