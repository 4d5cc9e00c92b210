/*
 * Tests "Spring Magazine" (document 103) when the launcher starts with "magazine_spring" already
 * purchased. The row hides its buy button and shows its download button. The download is confirmed
 * and waited for. The stored mobile.xml must decrypt, with the pass bytes CryptUtils derives for
 * the document, to the exact bytes of the source file. A click on the row then opens CurlActivity.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.crypt.CryptUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * A document bought before the start: it downloads with the purchase, its content decrypts with
 * the purchase token, and it opens.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PurchasedDownloadTest {

    @Test
    public void purchasedDocumentDownloadsDecryptsAndOpens() throws Exception {
        CategoryBrowser activity = PurchaseTest.openMagazines("magazine_spring");
        // The download button appears only after the purchase is known to the row, so the test
        // waits for it before checking the buy button.
        KioskHost.await(() -> LauncherTest.row(activity, "Spring Magazine").findViewById(R.id.download_button).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, LauncherTest.row(activity, "Spring Magazine").findViewById(R.id.buy_button).getVisibility());

        // the server refuses the zip without the purchase headers
        LauncherTest.row(activity, "Spring Magazine").findViewById(R.id.download_button).performClick();
        // Confirms the download dialog that the click opened.
        GridDownloadTest.confirm(ShadowDialog.getLatestDialog());
        KioskHost.await(() -> Document.get(activity, 103).isDownloaded());
        Document magazine = Document.get(activity, 103);
        // The access way stored for the document must be 1.
        assertEquals(1, magazine.getAccessWay());
        byte[] stored = Files.readAllBytes(new File(magazine.getSdUri(activity), "mobile.xml").toPath());
        // The stored file is encrypted, so the raw bytes differ, and decrypting them must give
        // back the source file's bytes exactly.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/content/documents/103/mobile.xml")),
                CryptUtils.decrypt(stored, CryptUtils.getDocumentPassBytes(activity, magazine)));

        // Waits for the row to leave its download state before clicking it, so that the click
        // opens the document.
        KioskHost.await(() -> LauncherTest.row(activity, "Spring Magazine").findViewById(R.id.download_button).getVisibility() == View.GONE);
        LauncherTest.row(activity, "Spring Magazine").performClick();
        KioskHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(CurlActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
