/*
 * Calls the documents content provider through a ContentResolver. It fills categories and
 * documents in one batch, next to the import category, then checks queries by parent URI,
 * selections that contain OR, updates through table and parent URIs, and the queries across all
 * documents. A second test leaves a bookmark database at version 2 without its notes table, then
 * queries notes through a freshly set-up BookmarkProvider. The helpers build the content URIs and
 * insert operations and reduce a result to a "title;title;" string, so that one assertEquals
 * checks both the rows and their order.
 */
package net.cynelin.pagetoflip.content;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;

import net.cynelin.pagetoflip.bookmark.BookmarkProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The documents provider as the sync and the import category fill it, and the bookmarks' upgrade.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentsProviderTest {
    /**
     * The bookmarks test builds its authority from this one by swapping the last part, giving
     * net.cynelin.pagetoflip.bookmarks.
     */
    private static final String AUTHORITY = "net.cynelin.pagetoflip.documents";

    private static Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    /**
     * The sort key is set to the id, so a "sort_key" ordering follows the ids. A style of 0 leaves
     * the column out of the insert; for example, insert("categories", 3, 1, "common", 0) writes no
     * style value.
     */
    private static ContentProviderOperation insert(String table, long id, long parent, String title, int style) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri(table)).withValue("_id", id)
                .withValue("category_id", parent).withValue("title", title).withValue("sort_key", id);
        return (style == 0 ? builder : builder.withValue("style", style)).build();
    }

    /**
     * Each title is followed by ';', so an empty result gives "" and two rows give for example
     * "Imported documents;Magazines;".
     */
    private static String titles(ItemList items) {
        StringBuilder result = new StringBuilder();
        for (Item item : items) {
            result.append(item.getTitle()).append(';');
        }
        return result.toString();
    }

    @Test
    public void categoriesAndDocumentsAreQueriedByParent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // as Application creates the import category
        Category.create(app, -1L, "Imported documents", "", "", "file:///android_asset/default_category_cover.png",
                -1, 0, net.cynelin.pagetoflip.Application.STYLE_IMPORT);
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        // Category 1 is at the top (parent 0) with style 7, and category 3 sits below it. Document
        // 101 is at the top, and document 103 is in category 1.
        batch.add(insert("categories", 1, 0, "Magazines", 7));
        batch.add(insert("categories", 3, 1, "common", 0));
        batch.add(insert("documents", 101, 0, "Welcome Guide", 0));
        batch.add(insert("documents", 103, 1, "Spring Magazine", 0));
        resolver.applyBatch(AUTHORITY, batch);

        String[] categories = Category.getProjection();
        assertEquals("Imported documents;Magazines;", titles(Category.createArrayListFromCursor(
                resolver.query(uri("categories/0/categories"), categories, null, null, "sort_key"))));
        Category imported = (Category) Category.createArrayListFromCursor(
                resolver.query(uri("categories/0/categories"), categories, "_id = -1", null, null)).get(0);
        assertEquals(net.cynelin.pagetoflip.Application.STYLE_IMPORT, imported.getStyle());
        assertEquals("file:///android_asset/default_category_cover.png", imported.getLogoUrl());
        // a selection with OR stays within the category
        assertEquals("Magazines;", titles(Category.createArrayListFromCursor(
                resolver.query(uri("categories/0/categories"), categories, "style = ? OR title = ?", new String[]{"7", "common"}, null))));
        assertEquals("Spring Magazine;", titles(Document.createArrayListFromCursor(
                resolver.query(uri("categories/1/documents"), Document.getProjection(), null, null, null))));
        assertEquals("Welcome Guide", Document.get(app, 101).getTitle());

        // updates reach the table and rows their URI names, and take the caller's arguments
        ContentValues values = new ContentValues();
        values.put("title", "Journals");
        // The bare table URI has no parent filter, so the caller's selection alone picks category
        // 1, which is renamed from Magazines to Journals.
        assertEquals(1, resolver.update(uri("categories"), values, "_id = ?", new String[]{"1"}));
        values.put("title", "Shared");
        assertEquals(1, resolver.update(uri("categories/1/categories"), values, "title = ?", new String[]{"common"}));
        values.put("title", "Spring Issue");
        // "_id > 100" would match both documents, but the URI limits it to category 1, so only 103
        // changes; the title check on 101 below confirms it stayed "Welcome Guide".
        assertEquals(1, resolver.update(uri("categories/1/documents"), values, "_id > ?", new String[]{"100"}));
        assertEquals("Imported documents;Journals;", titles(Category.createArrayListFromCursor(
                resolver.query(uri("categories/0/categories"), categories, null, null, "sort_key"))));
        assertEquals("Shared;", titles(Category.createArrayListFromCursor(
                resolver.query(uri("categories/1/categories"), categories, null, null, null))));
        assertEquals("Welcome Guide", Document.get(app, 101).getTitle());
        // and so do the queries on all documents
        for (String path : new String[]{"documents", "documents_distinct", "languages"}) {
            assertEquals(path, "Spring Issue;", titles(Document.createArrayListFromCursor(
                    resolver.query(uri(path), Document.getProjection(), "_id = ?", new String[]{"103"}, null))));
        }
    }

    @Test
    public void bookmarksOfAnOlderVersionAreUpgraded() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the bookmarks of version 2, which had no notes
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("bookmarks.db"), null);
        old.execSQL("DROP TABLE IF EXISTS notes");
        old.setVersion(2);
        old.close();
        BookmarkProvider provider = Robolectric.setupContentProvider(BookmarkProvider.class, AUTHORITY.replace("documents", "bookmarks"));
        try (Cursor notes = provider.query(Uri.parse("content://net.cynelin.pagetoflip.bookmarks/notes"), null, null, null, null)) {
            // A count of zero shows that the query on notes succeeded, so the table exists after
            // the upgrade, and that it holds no rows.
            assertEquals(0, notes.getCount());
        }
    }
}
