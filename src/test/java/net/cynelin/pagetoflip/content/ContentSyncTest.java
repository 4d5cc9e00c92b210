/*
 * Runs the first catalogue sync, then changes the local documents table and syncs again to check
 * the counts sent with SyncTaskService.ACTION_SYNC_FINISHED. mFinished collects those broadcasts
 * in arrival order, so index 0 is the first sync and index 1 the second. Category listings come
 * from SimpleItemLoaderDelegate and single documents from Document.get, which gives null for ids
 * missing from the catalogue. Two last syncs queued with an unknown access code check that the
 * queue still empties when a task fails.
 */
package net.cynelin.pagetoflip.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import net.cynelin.pagetoflip.DocumentsFirstComparator;
import net.cynelin.pagetoflip.KioskHost;
import net.cynelin.pagetoflip.network.HeaderProvider;
import net.cynelin.pagetoflip.network.SyncTask;
import net.cynelin.pagetoflip.network.SyncTaskQueue;
import net.cynelin.pagetoflip.network.SyncTaskService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The catalogue sync against the stand-in content server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContentSyncTest {
    /**
     * The documents table of the app's provider; appending an id to it addresses a single row.
     */
    private static final Uri DOCUMENTS = Uri.parse("content://net.cynelin.pagetoflip.documents/documents");
    /**
     * Filled by the receiver registered in the test, with one intent for each finished sync.
     */
    private final List<Intent> mFinished = new ArrayList<>();

    /**
     * Joins the item titles in the order the loader returns them, each followed by ';'.
     */
    private static String titles(ItemList items) {
        StringBuilder result = new StringBuilder();
        for (Item item : items) {
            result.append(item.getTitle()).append(';');
        }
        return result.toString();
    }

    /**
     * Builds a row the server does not know, with version_server 1 and lastsync 0, and the caller
     * chooses whether it counts as downloaded.
     */
    private static ContentValues document(long id, boolean downloaded) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("title", "Gone " + id);
        values.put("downloaded", downloaded);
        values.put("lastsync", 0);
        values.put("version_server", 1);
        return values;
    }

    @Test
    public void syncFillsTheCatalogueAndCountsUpdatesNewAndGoneDocuments() throws Exception {
        KioskHost.start();
        Context app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mFinished.add(intent);
            }
        }, new IntentFilter(SyncTaskService.ACTION_SYNC_FINISHED));
        // Waiting for the first intent covers the sync that KioskHost.start set off.
        KioskHost.await(() -> mFinished.size() == 1);

        // documents first, then categories by sort key; the private document is not listed
        assertEquals("Welcome Guide;Imported documents;Magazines;Reports;DE;AT;",
                titles(new SimpleItemLoaderDelegate(app, 0, new DocumentsFirstComparator(), null, null).loadInBackground()));
        // Category 1 lists its document, Spring Magazine, ahead of its subcategory, Archive.
        assertEquals("Spring Magazine;Archive;",
                titles(new SimpleItemLoaderDelegate(app, 1, new DocumentsFirstComparator(), null, null).loadInBackground()));
        assertNull(Document.get(app, 102));
        Document magazine = Document.get(app, 103);
        assertEquals("magazine_spring", magazine.getPurchaseIdServer());
        assertEquals("http://titanic.cynelin.net/distserver/web/103", magazine.getWebPath());
        // The first sync counts no document as new.
        assertEquals(0, mFinished.get(0).getIntExtra(SyncTaskService.EXTRA_NUM_NEW, -1));

        // a downloaded document the user was told about at version 0, one deleted here, two the
        // server no longer has
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("downloaded", true);
        values.put("version_notify", 0);
        // Marking 101 downloaded with version_notify 0 makes it the single document counted as
        // updated below.
        resolver.update(Uri.withAppendedPath(DOCUMENTS, "101"), values, null, null);
        // With 103 deleted locally, the next sync brings it back as the single new document.
        resolver.delete(DOCUMENTS, "_id = ?", new String[]{"103"});
        resolver.insert(DOCUMENTS, document(998, true));
        resolver.insert(DOCUMENTS, document(999, false));

        SyncTaskQueue.getInstance().add(SyncTask.newInstance(), app);
        KioskHost.await(() -> mFinished.size() == 2);

        assertEquals(1, mFinished.get(1).getIntExtra(SyncTaskService.EXTRA_NUM_UPDATED, -1));
        assertEquals(1, mFinished.get(1).getIntExtra(SyncTaskService.EXTRA_NUM_NEW, -1));
        assertTrue(Document.get(app, 103) != null);
        // Document 999, which the server no longer has and which was not downloaded, is removed.
        assertNull(Document.get(app, 999));
        Document gone = Document.get(app, 998);
        // Document 998 was downloaded, so it is kept, flagged as deleted on the server, with its
        // server version set to -1.
        assertTrue(gone.isServerDeleted());
        assertEquals(-1, gone.getVersionServer());

        // an access code the server no longer knows fails a sync, and the one queued after it
        // still runs
        HeaderProvider.addHeaderField("X-AccessCode", "forgotten");
        SyncTaskQueue.getInstance().add(SyncTask.newInstance(), app);
        SyncTaskQueue.getInstance().add(SyncTask.newInstance(), app);
        // A queue size of zero shows that the failing task did not stay in the queue ahead of the
        // one behind it.
        KioskHost.await(() -> SyncTaskQueue.getInstance().size() == 0);
    }
}
