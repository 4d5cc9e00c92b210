/*
 * Robolectric test of the viewer's page-download overlay, run against document 101 after the
 * launcher downloads it and the test opens it in CurlActivity. First it selects two pages and goes
 * through the storage rationale dialog and the permission grant, then checks the merged PDF that
 * reaches the share chooser. openPageDownload fires the menu item through the viewer's handler and
 * returns the overlay's button row, whose buttons are clicked by index. shared reads the file from
 * the send intent wrapped in the chooser. The application's started-activity queue is shared by
 * every step, so it is cleared before the first share, and each shared call consumes one chooser.
 */
package net.cynelin.pagetoflip;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.generation.DocumentGeneratorActivity;
import net.cynelin.pagetoflip.menu.BaseMenuItemHandler;
import net.cynelin.pagetoflip.network.DownloadPDFHelper;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Pages of a document exported as a PDF from the viewer and offered to share.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PageExportTest {

    /**
     * Opens the page download overlay as the viewer menu's item does (the menu is not shown yet);
     * returns its buttons: close, space, select all, download.
     */
    private static ViewGroup openPageDownload(CurlActivity viewer) throws Exception {
        // The click and executePendingTransactions sit inside the condition, so any check that
        // still finds no fragment issues the click again; the fragment's tag is the item id as a
        // decimal string, built by concatenating with "".
        KioskHost.await(() -> {
            viewer.mMenuItemHandler.handleOnClick(BaseMenuItemHandler.ID_PAGE_DOWNLOAD);
            viewer.getSupportFragmentManager().executePendingTransactions();
            return viewer.getSupportFragmentManager().findFragmentByTag("" + BaseMenuItemHandler.ID_PAGE_DOWNLOAD) != null;
        });
        // Lets queued work run after the fragment is attached and before its view tree is read.
        KioskHost.idle();
        // The fragment's root view holds the button row as its first child; callers click children
        // 2 (select all) and 3 (download), so reordering the overlay's layout changes which
        // buttons these clicks hit.
        return (ViewGroup) ((ViewGroup) viewer.getSupportFragmentManager()
                .findFragmentByTag("" + BaseMenuItemHandler.ID_PAGE_DOWNLOAD).getView()).getChildAt(0);
    }

    /** Awaits the share chooser the app starts for the exported PDF; returns the PDF. */
    private static File shared() throws Exception {
        // Peeking keeps the intent in the queue while waiting; getNextStartedActivity then removes
        // it, so the next call waits for a new chooser.
        KioskHost.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser carries the real send intent in EXTRA_INTENT; its EXTRA_STREAM Uri's path is
        // used directly as a file path, which requires a file-scheme Uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void selectedPagesAreMergedAndAllPagesOfADownloadedDocumentCopied() throws Exception {
        // The download button turning GONE is the sign that the download has finished; the row can
        // then be clicked to start the viewer, which is built from that recorded intent.
        CategoryBrowser browser = LauncherTest.startLauncher();
        Document.get(browser, 101).download(browser, null);
        KioskHost.await(() -> LauncherTest.row(browser, "Welcome Guide").findViewById(R.id.download_button).getVisibility() == View.GONE);
        LauncherTest.row(browser, "Welcome Guide").performClick();
        KioskHost.await(() -> shadowOf(browser).peekNextStartedActivity() != null);
        CurlActivity viewer = Robolectric.buildActivity(CurlActivity.class, shadowOf(browser).getNextStartedActivity()).setup().get();

        // pages 1 and 3; the user had refused storage before, so the app explains first
        ViewGroup buttons = openPageDownload(viewer);
        // Thumbnails are found by content description; the first match of "Page: 1" and of "Page:
        // 3" is clicked, selecting two of the pages.
        for (String page : new String[]{"Page: 1", "Page: 3"}) {
            ArrayList<View> thumbnails = new ArrayList<>();
            viewer.findViewById(R.id.overlay).findViewsWithText(thumbnails, page, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            thumbnails.get(0).performClick();
        }
        // With the rationale flag set, the download click shows an explaining AlertDialog; its
        // positive button leads to the actual permission request.
        shadowOf(viewer.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        buttons.getChildAt(3).performClick();
        KioskHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        KioskHost.idle();
        // Robolectric only records the request, so the test grants the permission and calls
        // onRequestPermissionsResult itself with the recorded request code and permissions.
        ShadowActivity.PermissionsRequest request = shadowOf(viewer).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        viewer.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // the viewer and the system's permission screen were started before
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        File merged = shared();
        // The shared file's name carries the selected page numbers, comma-joined, after the
        // document's PDF name.
        assertEquals("catalog_1,3.pdf", merged.getName());
        try (PDDocument pdf = PDDocument.load(merged)) {
            assertEquals(2, pdf.getNumberOfPages());
            String text = new PDFTextStripper().getText(pdf);
            // The merged text must start with the first page's text, contain the chosen later
            // page's text, and lack the phrase this test expects on the unselected page, so that
            // phrase's absence shows the page was left out.
            assertTrue(text, text.startsWith("Welcome") && text.contains("Contact") && !text.contains("How to read"));
        }

        // all pages: the downloaded PDF is copied
        KioskHost.await(() -> viewer.getSupportFragmentManager().getBackStackEntryCount() == 0);
        buttons = openPageDownload(viewer);
        // Select all followed by download makes the app copy the whole downloaded PDF, so its
        // bytes must equal the stored file's bytes.
        buttons.getChildAt(2).performClick();
        buttons.getChildAt(3).performClick();
        File copy = shared();
        assertEquals("catalog.pdf", copy.getName());
        File local = new File(Document.get(browser, 101).getSdUri(browser), "pdf/catalog.pdf");
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(copy.toPath()));

        // of two downloads, the failed one is offered to no app, the other one once it is done
        DownloadPDFHelper.download(browser, "https://pdf-service.docs.example/rest/merge/0/download", "failed.pdf");
        DownloadPDFHelper.download(browser, "http://titanic.cynelin.net/distserver/web/101/pdf/catalog.pdf", "again.pdf");
        File again = shared();
        assertEquals("again.pdf", again.getName());
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(again.toPath()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // an imported document has no merge service: several of its pages are refused, the screen stays
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "imported.pdf");
        // The copied PDF sits in the public Downloads folder and is opened with a VIEW intent,
        // creating a document with no merge service.
        Files.copy(local.toPath(), pdf.toPath());
        DocumentGeneratorActivity importer = Robolectric.buildActivity(DocumentGeneratorActivity.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf")).setup().get();
        // The importer finishes after starting the viewer, and that recorded intent opens the
        // imported document.
        KioskHost.await(importer::isFinishing);
        CurlActivity imported = Robolectric.buildActivity(CurlActivity.class, shadowOf(importer).getNextStartedActivity()).setup().get();
        buttons = openPageDownload(imported);
        for (String page : new String[]{"Page: 1", "Page: 2"}) {
            ArrayList<View> thumbnails = new ArrayList<>();
            imported.findViewById(R.id.overlay).findViewsWithText(thumbnails, page, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
            thumbnails.get(0).performClick();
        }
        buttons.getChildAt(3).performClick();
        // Two selected pages on this document produce the not-available toast; the test then waits
        // for the latest dialog to close before checking the toast and the overlay.
        KioskHost.await(() -> imported.getString(R.string.viewer_download_mixed_pdf_not_available_message).equals(ShadowToast.getTextOfLatestToast()));
        KioskHost.await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(imported.getString(R.string.viewer_download_mixed_pdf_not_available_message), ShadowToast.getTextOfLatestToast());
        // The overlay fragment must still be attached, so the refusal keeps the page selection
        // screen open.
        assertNotNull(imported.getSupportFragmentManager().findFragmentByTag("" + BaseMenuItemHandler.ID_PAGE_DOWNLOAD));
    }
}
