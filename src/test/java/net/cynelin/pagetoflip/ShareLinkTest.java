/*
 * Checks that links in the app's own scheme open the viewer on their document. open resolves a
 * browsable VIEW intent through the manifest as another app would. It runs that activity until it
 * finishes itself, ends it and returns the intent it started next. The test waits for the first
 * sync so documents are known, then opens document 101 by numeric id and by entity name. A link to
 * an unknown name must start nothing.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.content.DocumentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Shared links, as another app opens them, open their document after a sync.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ShareLinkTest {

    /** Opens the link as a browser would; returns what the app started then, or null. */
    @SuppressWarnings("unchecked")
    private static Intent open(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The handler comes from the manifest; if no activity handled the link, resolveActivity
        // would return null and this would throw.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        // The resolved class name is loaded and started with the link as its intent; setup runs it
        // through create, start and resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), intent).setup();
        // The link handler finishes itself once it has dealt with the link, so finishing marks the
        // end.
        KioskHost.await(controller.get()::isFinishing);
        // the system ends a finished activity
        controller.pause().stop().destroy();
        // null when nothing was started, which is what an unknown document must give.
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void linksByIdAndByEntityNameOpenTheirDocument() throws Exception {
        KioskHost.start();
        // FIRST_SYNC_DONE is set after the first sync, so both links can find document 101.
        KioskHost.await(() -> PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(DocumentHelper.FIRST_SYNC_DONE, false));
        for (String link : new String[]{"pagetoflip://document/101", "pagetoflip://document/welcome-guide"}) {
            Intent viewer = open(link);
            assertEquals(CurlActivity.class.getName(), viewer.getComponent().getClassName());
            assertEquals(101, ((Document) viewer.getParcelableExtra("DOCUMENT_KEY")).getId());
        }
        assertNull(open("pagetoflip://document/no-such-document"));
    }
}
