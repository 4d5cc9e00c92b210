/*
 * Checks that a document's XML is read in two ways: from the server while online, and from the
 * stored copy after an access-code login and a download. The online document 101 is checked for
 * page count, page PDF path, search text and TOC index, and the downloaded document 102 for its
 * page count and search text. The steps depend on their order: start the host, wait for the first
 * sync, load online, log in, wait until 102 is listed, download with the stored login, then load
 * the same document again from disk.
 */
package net.cynelin.pagetoflip.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.file.Files;

import net.cynelin.pagetoflip.KioskHost;
import net.cynelin.pagetoflip.network.LoginTask;
import net.cynelin.pagetoflip.network.LoginTaskQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * A document's XML read online from its web folder, and offline from an encrypted download.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DocumentXmlTest {
    /**
     * Carries the completed document from the load-complete listener to the test. It is volatile
     * so the await condition sees a write made from another thread.
     */
    private volatile Document mLoaded;

    private Document load(Context app, Document document) throws Exception {
        // Cleared before the listener is added, so a document left over from an earlier load
        // cannot end the wait at once and be returned in place of the new one.
        mLoaded = null;
        document.addOnLoadCompleteListener(app, completeDoc -> mLoaded = completeDoc);
        KioskHost.await(() -> mLoaded != null);
        return mLoaded;
    }

    @Test
    public void xmlOnlineAndFromALoginProtectedDownload() throws Exception {
        KioskHost.start();
        Context app = RuntimeEnvironment.getApplication();
        KioskHost.await(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean(DocumentHelper.FIRST_SYNC_DONE, false));

        Document online = load(app, Document.get(app, 101));
        assertEquals(3, online.getPageCount());
        // Page indices start at zero, so index 1 is the second page of the three.
        assertEquals("pages/page2.pdf", online.getPage(1).getPdfUri());
        assertTrue(online.getPage(1).getSearchPage().value.startsWith("How to read"));
        assertEquals(1, online.getTocIndex());

        // the members' report is listed after the access-code login and paid by the subscription
        LoginTaskQueue.getInstance().add(LoginTask.newInstance(app, "demo", "secret"), app);
        KioskHost.await(() -> Document.get(app, 102) != null);
        // The login the queue stored in the preferences is passed to the download; reading it only
        // after the wait means the login has already been saved.
        String login = PreferenceManager.getDefaultSharedPreferences(app).getString(LoginTask.PREF_KEY_LOGIN, null);
        Document.get(app, 102).download(app, login);
        KioskHost.await(() -> Document.get(app, 102).isDownloaded());

        Document report = Document.get(app, 102);
        assertEquals(2, report.getAccessWay());
        // Decoding as ISO-8859-1 maps every byte to exactly one character, so any stored bytes
        // read without error. The string is only searched, and a missing "<data>" shows the file
        // on disk is not the plain XML.
        byte[] raw = Files.readAllBytes(new File(report.getSdUri(app), "mobile.xml").toPath());
        assertFalse(new String(raw, "ISO-8859-1").contains("<data>"));
        // The same Document object is loaded again, now from its downloaded folder. The check that
        // follows uses the report's own page count (2) and first-page text, so it cannot pass on
        // the online document's values.
        Document offline = load(app, report);
        assertEquals(2, offline.getPageCount());
        assertTrue(offline.getPage(0).getSearchPage().value.startsWith("Member Report"));
    }
}
