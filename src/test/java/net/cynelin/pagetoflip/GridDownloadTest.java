/*
 * Drives the download button and progress view of one grid row through the launcher. First the
 * network is routed to a local socket that accepts but never replies, so the download hangs until
 * the test stops it through the progress view. Then a normal download runs to completion, and the
 * document folder is checked for its files. confirm is also used by HotspotTest.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;

import net.cynelin.pagetoflip.content.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * A download from the grid, and a running download stopped from the grid.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GridDownloadTest {

    /** Taps the dialog's Yes until it closes (off Wi-Fi the first tap only warns of a large file). */
    static void confirm(Dialog previous) throws Exception {
        // Waits for a dialog other than the one shown before, so a stale dialog is never clicked.
        KioskHost.await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // At most three taps. After each one, the services the tap started are run so the download
        // can begin.
        for (int i = 0; i < 3 && dialog.isShowing(); i++) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            KioskHost.runStartedServices();
        }
        assertFalse(dialog.isShowing());
    }

    @Test
    public void downloadAndStopFromTheGrid() throws Exception {
        CategoryBrowser activity = LauncherTest.startLauncher();

        // a download that hangs in a server that never answers, then stopped
        ProxySelector online = ProxySelector.getDefault();
        // Port 0 takes any free port; the socket accepts the download's connection but never
        // writes.
        try (ServerSocket hang = new ServerSocket(0)) {
            ProxySelector.setDefault(KioskHost.networkThrough(hang));
            LauncherTest.row(activity, "Welcome Guide").findViewById(R.id.download_button).performClick();
            confirm(ShadowDialog.getLatestDialog());
            // accept returns once the download has connected, which proves it started before it is
            // stopped.
            try (Socket ignored = hang.accept()) {
                // Restored as soon as the connection is in, so later requests no longer go to the
                // silent socket.
                ProxySelector.setDefault(online);
                KioskHost.await(() -> LauncherTest.row(activity, "Welcome Guide").findViewById(R.id.progressView).getVisibility() == View.VISIBLE);
                LauncherTest.row(activity, "Welcome Guide").findViewById(R.id.progressView).performClick();
                confirm(ShadowDialog.getLatestDialog());
                // After the stop is confirmed, the progress view hides and the document has no
                // download task.
                KioskHost.await(() -> LauncherTest.row(activity, "Welcome Guide").findViewById(R.id.progressView).getVisibility() == View.GONE);
                assertNull(Document.get(activity, 101).getDownloadTask());
            }
        } finally {
            // Also restores the proxy when an assertion inside fails.
            ProxySelector.setDefault(online);
        }
        assertFalse(Document.get(activity, 101).isDownloaded());

        // off Wi-Fi, a document below the size limit downloads at the first Yes, once its size is known
        Dialog previous = ShadowDialog.getLatestDialog();
        LauncherTest.row(activity, "Welcome Guide").findViewById(R.id.download_button).performClick();
        // A message that still contains an ellipsis means the size is being fetched. The test
        // waits until it is gone, then taps Yes once.
        KioskHost.await(() -> ShadowDialog.getLatestDialog() != previous && !((TextView) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.message)).getText().toString().contains("…"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        KioskHost.await(() -> Document.get(activity, 101).isDownloaded()
                && LauncherTest.row(activity, "Welcome Guide").findViewById(R.id.download_button).getVisibility() == View.GONE);
        // The document's folder must hold its XML and its PDF.
        File folder = new File(Document.get(activity, 101).getSdUri(activity));
        assertTrue(new File(folder, "mobile.xml").isFile());
        assertTrue(new File(folder, "pdf/catalog.pdf").isFile());
        assertEquals(View.GONE, LauncherTest.row(activity, "Welcome Guide").findViewById(R.id.progressView).getVisibility());
    }
}
