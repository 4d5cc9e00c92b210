package net.cynelin.pagetoflip.content;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentsProviderTest {
    private static final String AUTHORITY = "net.cynelin.pagetoflip.documents";

    private static Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    private static ContentProviderOperation insert(String table, long id, long parent, String title) {
        return ContentProviderOperation.newInsert(uri(table)).withValue("_id", id)
                .withValue("category_id", parent).withValue("title", title).withValue("sort_key", id).build();
    }

    private static String titles(Cursor cursor) {
        StringBuilder result = new StringBuilder();
        while (cursor.moveToNext()) {
            result.append(cursor.getString(0)).append(';');
        }
        cursor.close();
        return result.toString();
    }

    @Test
    public void syncBatchIsQueriedByCategory() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(insert("categories", 1, 0, "Magazines"));
        batch.add(insert("categories", 3, 1, "Archive"));
        batch.add(insert("documents", 101, 0, "Welcome Guide"));
        batch.add(insert("documents", 103, 1, "Spring Magazine"));
        resolver.applyBatch(AUTHORITY, batch);

        String[] title = {"title"};
        assertEquals("Archive;", titles(resolver.query(uri("categories/1/categories"), title, null, null, "sort_key")));
        assertEquals("Magazines;", titles(resolver.query(uri("categories/0/categories"), title, null, null, null)));
        assertEquals("Spring Magazine;", titles(resolver.query(uri("categories/1/documents"), title, null, null, null)));
        assertEquals("Welcome Guide;", titles(resolver.query(uri("documents/101"), title, null, null, null)));
    }
}
