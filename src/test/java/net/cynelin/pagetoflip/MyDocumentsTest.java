/*
 * Exercises the "My documents" table in the launcher's overlay. tableTitles and row read the
 * table, and openMyDocuments selects menu child 2 and waits for the first list. download and
 * downloadAsMember fetch documents 101 and 102 through Document.download and wait until each is
 * marked downloaded. Each test starts from LauncherTest.startLauncher and changes rows directly
 * through the documents content provider to bring about states a sync would leave. It then checks
 * sorting, reloading, opening, deleting, updating to a newer server version, and hiding private
 * downloads without a login.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.LoginTask;
import net.cynelin.pagetoflip.network.LoginTaskQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The menu's "My documents" section: the downloaded documents listed, sorted, opened, updated
 * and deleted.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MyDocumentsTest {
    /**
     * Single rows are addressed by appending their id, as in the updates below.
     */
    private static final Uri DOCUMENTS = Uri.parse("content://net.cynelin.pagetoflip.documents/documents");

    /** The titles in the table of the section, in order. */
    private static String tableTitles(CategoryBrowser activity) {
        // A missing table gives an empty string, so awaits keep polling while the section is
        // swapped in; each title ends with ';'.
        ViewGroup table = (ViewGroup) activity.findViewById(R.id.overlay).findViewById(R.id.tableView);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; table != null && i < table.getChildCount(); i++) {
            titles.append(((TextView) table.getChildAt(i).findViewById(R.id.title)).getText()).append(';');
        }
        return titles.toString();
    }

    /** The table row showing the given title. */
    private static View row(CategoryBrowser activity, String title) {
        // Fails with the current titles when no row matches.
        ViewGroup table = (ViewGroup) activity.findViewById(R.id.overlay).findViewById(R.id.tableView);
        for (int i = 0; i < table.getChildCount(); i++) {
            if (title.contentEquals(((TextView) table.getChildAt(i).findViewById(R.id.title)).getText())) {
                return table.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in " + tableTitles(activity));
    }

    /** Opens the menu's "My documents" and waits for its first list. */
    private static String openMyDocuments(CategoryBrowser activity) throws Exception {
        ((ViewGroup) activity.findViewById(R.id.menu)).getChildAt(2).performClick();
        // Waiting for a non-empty table keeps the caller from reading the list before the loader's
        // first result.
        KioskHost.await(() -> !tableTitles(activity).isEmpty());
        return tableTitles(activity);
    }

    /** Logs in as the stand-in server's member and downloads the members' document. */
    static void downloadAsMember(CategoryBrowser activity) throws Exception {
        // Document 102 only appears after the login, so its row is awaited before it is used.
        LoginTaskQueue.getInstance().add(LoginTask.newInstance(activity, "demo", "secret"), activity);
        KioskHost.await(() -> Document.get(activity, 102) != null);
        // The stored login is handed to the download, which the members' document needs; download
        // below passes null for public ones.
        String login = PreferenceManager.getDefaultSharedPreferences(activity).getString(LoginTask.PREF_KEY_LOGIN, null);
        Document.get(activity, 102).download(activity.getApplicationContext(), login);
        KioskHost.await(() -> Document.get(activity, 102).isDownloaded());
    }

    private static void download(CategoryBrowser activity, long id) throws Exception {
        // Read back through Document.get on each poll, since the object held here does not change
        // when the row does.
        Document.get(activity, id).download(activity.getApplicationContext(), null);
        KioskHost.await(() -> Document.get(activity, id).isDownloaded());
    }

    @Test
    public void listsSortsOpensAndDeletesTheDownloadedDocuments() throws Exception {
        CategoryBrowser activity = LauncherTest.startLauncher();
        // 101 is downloaded before 102, which fixes the date order used later: 102 is the later
        // download.
        download(activity, 101);
        downloadAsMember(activity);

        // Default order is ascending by title: "Member Report" comes before "Welcome Guide".
        assertEquals("Member Report;Welcome Guide;", openMyDocuments(activity));
        // the list's loader keeps one registration for the content however often it reloads
        Uri content = Uri.parse("content://net.cynelin.pagetoflip.documents");
        // Counted before the renames, so the check below shows reloads add no observers.
        int observers = shadowOf(activity.getContentResolver()).getContentObservers(content).size();
        // The second rename restores the original title, so the sort checks further down see the
        // same titles. Each wait for the new title at the top proves a reload happened.
        for (String title : new String[]{"Member Notes", "Member Report"}) {
            ContentValues values = new ContentValues();
            values.put("title", title);
            activity.getContentResolver().update(Uri.withAppendedPath(DOCUMENTS, "102"), values, null, null);
            KioskHost.await(() -> tableTitles(activity).startsWith(title));
        }
        assertEquals(observers, shadowOf(activity.getContentResolver()).getContentObservers(content).size());
        // The button flips the direction to descending, so "Welcome Guide" leads.
        activity.findViewById(R.id.sort_order_button).performClick();
        KioskHost.await(() -> tableTitles(activity).equals("Welcome Guide;Member Report;"));
        // by date, still descending: the later download first; then ascending
        ((Spinner) activity.findViewById(R.id.sort_order_dropdown)).setSelection(1);
        // Entry 1 of the dropdown sorts by date. It keeps descending, which puts 102, the later
        // download, first.
        KioskHost.await(() -> tableTitles(activity).equals("Member Report;Welcome Guide;"));
        activity.findViewById(R.id.sort_order_button).performClick();
        KioskHost.await(() -> tableTitles(activity).equals("Welcome Guide;Member Report;"));

        row(activity, "Welcome Guide").performClick();
        KioskHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(CurlActivity.class.getName(), viewer.getComponent().getClassName());
        Document document = viewer.getParcelableExtra("DOCUMENT_KEY");
        assertEquals(101, document.getId());
        // A downloaded document opens from its local folder rather than the server.
        assertEquals(Document.get(activity, 101).getSdUri(activity), document.getBaseUri(activity));

        // The folder is taken before deleting, because the deletion clears the stored path.
        File folder = new File(Document.get(activity, 101).getSdUri(activity));
        row(activity, "Welcome Guide").findViewById(R.id.delete).performClick();
        GridDownloadTest.confirm(null);
        // Both the table refresh and the folder removal are asynchronous, so both are awaited
        // together.
        KioskHost.await(() -> tableTitles(activity).equals("Member Report;") && !folder.exists());
        // For a live document, deleting keeps its row and only clears the download.
        assertFalse(Document.get(activity, 101).isDownloaded());
        assertEquals("", Document.get(activity, 101).getSdPath());
        // The deletion is expected to be the first tracker hit, carrying the category "Delete
        // Document" and the document's title as action.
        Map<String, String> hit = ((Application) activity.getApplication()).getTracker().hits.get(0);
        assertEquals("Delete Document", hit.get("&ec"));
        assertEquals("Welcome Guide", hit.get("&ea"));
    }

    @Test
    public void aNewerServerVersionIsDownloadedAndAServerDeletedDocumentIsRemoved() throws Exception {
        CategoryBrowser activity = LauncherTest.startLauncher();
        download(activity, 101);
        // what a sync leaves after the server raised the version, and for a document it deleted
        ContentValues values = new ContentValues();
        // With the server version at 2, the download of 101 counts as out of date.
        values.put("version_server", 2);
        activity.getContentResolver().update(Uri.withAppendedPath(DOCUMENTS, "101"), values, null, null);
        // The same ContentValues are reused for the insert; the put of version_server below
        // overwrites the 2, so row 998 gets -1.
        values.put("_id", 998);
        values.put("title", "Gone");
        values.put("access_level", "PUBLIC");
        values.put("logo", Document.get(activity, 101).getLogoUrl());
        values.put("downloaded", true);
        values.put("server_deleted", true);
        values.put("version_server", -1);
        activity.getContentResolver().insert(DOCUMENTS, values);

        // Ascending by title: "Gone" comes before "Welcome Guide".
        assertEquals("Gone;Welcome Guide;", openMyDocuments(activity));
        // A server-deleted document offers no status action.
        assertEquals(View.INVISIBLE, row(activity, "Gone").findViewById(R.id.status).getVisibility());
        row(activity, "Gone").findViewById(R.id.delete).performClick();
        GridDownloadTest.confirm(null);
        KioskHost.await(() -> tableTitles(activity).equals("Welcome Guide;"));
        // Unlike deleting 101 in the first test, a server-deleted document loses its whole row.
        assertNull(Document.get(activity, 998));

        // The status button offers the newer version. Confirming its dialog downloads version 2,
        // after which the status hides again.
        row(activity, "Welcome Guide").findViewById(R.id.status).performClick();
        GridDownloadTest.confirm(ShadowDialog.getLatestDialog());
        KioskHost.await(() -> Document.get(activity, 101).getVersionClient() == 2
                && row(activity, "Welcome Guide").findViewById(R.id.status).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void privateDownloadsStayHiddenWithoutALoginWhileADownloadRuns() throws Exception {
        CategoryBrowser activity = LauncherTest.startLauncher();
        downloadAsMember(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // With the login gone, the member document 102 must drop out of the list.
        prefs.edit().remove(LoginTask.PREF_KEY_LOGIN).apply();

        ProxySelector online = ProxySelector.getDefault();
        // Port 0 picks a free port. The socket accepts but never answers, so a download routed to
        // it stays in progress.
        try (ServerSocket hang = new ServerSocket(0)) {
            ProxySelector.setDefault(KioskHost.networkThrough(hang));
            Document.get(activity, 101).download(activity.getApplicationContext(), null);
            // accept returns once the download has connected. From then on 101 counts as
            // downloading, and the proxy is restored at once so later connections are not routed
            // to the silent socket.
            try (Socket ignored = hang.accept()) {
                ProxySelector.setDefault(online);
                assertEquals("Welcome Guide;", openMyDocuments(activity));
                // The running download shows its progress bar, while 102 stays hidden.
                assertEquals(View.VISIBLE, row(activity, "Welcome Guide").findViewById(R.id.progress_bar).getVisibility());
            }
        } finally {
            // The default selector is JVM-wide, so it is restored even when an assertion fails,
            // keeping later tests unaffected.
            ProxySelector.setDefault(online);
        }
    }
}
