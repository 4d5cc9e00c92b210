/*
 * Robolectric tests of DocumentGeneratorActivity receiving another app's ACTION_VIEW for a PDF.
 * view first checks that the package manager resolves the intent to that activity, then builds it.
 * A successful import finishes the activity and starts CurlActivity with a document whose ids are
 * -1, then -2. That document has its PDF, rendered images and XML files in its folder, and it is
 * listed under "Imported documents". Failing files each show an error dialog; closing it finishes
 * the activity, no document row is created, and an import queued after a failure still completes.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.generation.DocumentGeneratorActivity;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * A PDF sent to the app by another app is imported as a private document, or its error is shown.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PdfImportTest {

    /** Another app's VIEW intent of the PDF, to the activity the manifest names for it. */
    private static DocumentGeneratorActivity view(File pdf) {
        // Wraps the file in a file-scheme Uri.
        return view(Uri.fromFile(pdf));
    }

    private static DocumentGeneratorActivity view(Uri pdf) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(pdf, "application/pdf");
        // Resolving with the package manager tests the manifest's intent filter; if another
        // activity claims the PDF intent, the assertion fails before the activity is built.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        assertEquals(DocumentGeneratorActivity.class.getName(), name);
        return Robolectric.buildActivity(DocumentGeneratorActivity.class, intent).setup().get();
    }

    @Test
    public void importedPdfOpensAndShowsInImportedDocuments() throws Exception {
        CategoryBrowser browser = LauncherTest.startLauncher();
        File pdf = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "catalog.pdf");
        pdf.getParentFile().mkdirs();
        // Files.copy throws if the target exists, so this relies on a fresh Downloads folder for
        // each test.
        Files.copy(Paths.get("stubs/content/documents/101/pdf/catalog.pdf"), pdf.toPath());

        DocumentGeneratorActivity activity = view(pdf);
        KioskHost.await(activity::isFinishing);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(CurlActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the document as a parcelable extra; the first import receives id -1.
        Document document = viewer.getParcelableExtra("DOCUMENT_KEY");
        assertEquals(-1, document.getId());

        Document row = Document.get(activity, -1);
        assertTrue(row.isDownloaded());
        File folder = new File(row.getSdUri(activity));
        assertTrue(new File(folder, "pdf/catalog.pdf").isFile());
        assertTrue(new File(folder, "img/cover.png").isFile());
        // Each rendered page image and the generated XML files must exist as plain files in the
        // document's folder.
        for (String file : new String[]{"img/0.png", "img/1.png", "img/2.png", "mobile.xml", "settings.xml"}) {
            assertTrue(file, new File(folder, file).isFile());
        }
        // search.xml must contain text extracted from the PDF, read here as UTF-8.
        String search = new String(Files.readAllBytes(new File(folder, "search.xml").toPath()), "UTF-8");
        assertTrue(search, search.contains("Welcome"));

        LauncherTest.row(browser, "Imported documents").performClick();
        // Grid titles are joined with a trailing ";", so this equality means the category holds
        // exactly this one document.
        KioskHost.await(() -> LauncherTest.gridTitles(browser).equals("catalog.pdf;"));

        // a documents provider's PDF, whose last path segment is a whole path, keeps its file name
        Uri provided = Uri.parse("content://com.android.providers.downloads.documents/document/"
                + Uri.encode("raw:/storage/emulated/0/Download/report.pdf"));
        // Registering the stream makes the content resolver return the local file's bytes for this
        // Uri; the last path segment decodes to a whole path, and the import must still take
        // "report.pdf" from it as the second document, id -2.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(provided, new FileInputStream(pdf));
        DocumentGeneratorActivity second = view(provided);
        KioskHost.await(second::isFinishing);
        assertTrue(new File(Document.get(activity, -2).getSdUri(activity), "pdf/report.pdf").isFile());
    }

    @Test
    public void passwordProtectedAndBrokenPdfsShowTheImportError() throws Exception {
        // Starts the host without the launcher, since only the import activity is needed here.
        KioskHost.start();
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        folder.mkdirs();
        File locked = new File(folder, "locked.pdf");
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage());
            // Owner and user passwords encrypt the saved file, so it cannot be opened without the
            // user password.
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", "user", new AccessPermission());
            pdf.protect(policy);
            pdf.save(locked);
        }
        File broken = new File(folder, "broken.pdf");
        // Plain text bytes with a .pdf name fail to parse at all.
        Files.write(broken.toPath(), "no PDF".getBytes("UTF-8"));
        // a page that can not be drawn
        File brokenPage = new File(folder, "page.pdf");
        try (PDDocument pdf = new PDDocument()) {
            // A page of zero width parses but cannot be rendered.
            pdf.addPage(new PDPage(new PDRectangle(0, 842)));
            pdf.save(brokenPage);
        }

        // Messages are matched to pdfs by index.
        String[] messages = {"The PDF \"locked.pdf\" is protected by a password and could not be imported.",
                "The PDF \"broken.pdf\" could not be imported.", "The PDF \"page.pdf\" could not be imported."};
        File[] pdfs = {locked, broken, brokenPage};
        for (int i = 0; i < pdfs.length; i++) {
            DocumentGeneratorActivity activity = view(pdfs[i]);
            // The condition requires the dialog to be showing, because a dialog left over from an
            // earlier file would otherwise satisfy the wait.
            KioskHost.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(messages[i], ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // The positive button closes the error, and the activity must be finishing afterwards.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            KioskHost.idle();
            assertTrue(activity.isFinishing());
            // Clearing the latest dialog stops the next iteration from reading this one.
            ShadowDialog.reset();
        }
        // Runs services started by the failed imports; none of them may have created document -1.
        KioskHost.runStartedServices();
        assertNull(Document.get(RuntimeEnvironment.getApplication(), -1));

        // of two imports queued, the first fails and the second still runs
        File pdf = new File(folder, "catalog.pdf");
        Files.copy(Paths.get("stubs/content/documents/101/pdf/catalog.pdf"), pdf.toPath());
        // The broken import is not awaited, so both imports are pending together; the second must
        // still finish and leave a downloaded document.
        view(broken);
        DocumentGeneratorActivity next = view(pdf);
        KioskHost.await(next::isFinishing);
        Document imported = shadowOf(next).getNextStartedActivity().getParcelableExtra("DOCUMENT_KEY");
        assertTrue(Document.get(next, imported.getId()).isDownloaded());
    }
}
