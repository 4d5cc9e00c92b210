/*
 * Checks that opening a downloaded document, which the server's sync has flagged as deleted,
 * removes it. The test fakes an earlier download by writing a folder with a document file and
 * inserting a matching row through the documents content provider. It then queues a sync and waits
 * until the grid shows the row with its Document tag flagged. Clicking the row must show the
 * kill-switch alert. Confirming that alert must remove the row, the folder and the grid entry.
 * Each KioskHost.await runs the started services and the main looper, so the sync and the deletion
 * can finish.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.SyncTask;
import net.cynelin.pagetoflip.network.SyncTaskQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * A downloaded document that the server withdrew: opening it removes its files and its row.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "mcc999")
public class KillSwitchTest {

    @Test
    public void withdrawnDocumentIsRemovedWhenOpened() throws Exception {
        // startLauncher returns only after the first sync has filled the grid.
        CategoryBrowser activity = LauncherTest.startLauncher();
        // downloaded earlier; the server's catalogue no longer lists it
        File folder = new File(activity.getExternalFilesDir(""), "withdrawn");
        Files.createDirectories(folder.toPath());
        Files.write(new File(folder, "mobile.xml").toPath(), "<document/>".getBytes("UTF-8"));
        ContentValues values = new ContentValues();
        values.put("_id", 998);
        values.put("title", "Withdrawn");
        values.put("language", "en");
        values.put("logo", "http://titanic.cynelin.net/distserver/rest/cover/998");
        values.put("category_id", 0);
        values.put("downloaded", true);
        values.put("sd_url", "/withdrawn");
        values.put("lastsync", 0);
        activity.getContentResolver().insert(Uri.parse("content://net.cynelin.pagetoflip.documents/documents"), values);
        // The row was inserted directly, so a sync has to run before the document is flagged. The
        // wait checks the flag and not only the title, because the title shows as soon as the grid
        // reloads.
        SyncTaskQueue.getInstance().add(SyncTask.newInstance(), activity);
        KioskHost.await(() -> LauncherTest.gridTitles(activity).contains("Withdrawn")
                && ((Document) LauncherTest.row(activity, "Withdrawn").getTag()).isServerDeleted());

        LauncherTest.row(activity, "Withdrawn").performClick();
        // The alert appears only after the looper has handled the click, so the latest dialog is
        // polled until it is showing.
        KioskHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.mydocuments_kill_switch_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button confirms. The deletion then runs asynchronously, so each of its
        // effects is awaited.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KioskHost.await(() -> Document.get(activity, 998) == null);
        assertFalse(folder.exists());
        KioskHost.await(() -> !LauncherTest.gridTitles(activity).contains("Withdrawn"));
    }
}
