/*
 * Drives the launcher activity through its menu and category grid. gridTitles and row read the
 * grid inside R.id.overlay, and startLauncher brings the app up to its first filled grid;
 * KillSwitchTest and MyDocumentsTest reuse all three. The test checks the menu captions and
 * selection, the top-level grid, a category's contents, back navigation and opening an online
 * document in CurlActivity.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.cynelin.pagetoflip.content.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The launcher: its menu, the category grid, a category and a document opened from the grid.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LauncherTest {

    /** The titles shown in the grid of the section in R.id.overlay, in order. */
    static String gridTitles(CategoryBrowser activity) {
        // The grid may be missing while the overlay's section is replaced. The loop guard then
        // returns an empty string, so await conditions keep polling instead of throwing. Every
        // title ends with ';', e.g. "Magazines;Reports;".
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.overlay).findViewById(R.id.GridView01);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
            titles.append(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText()).append(';');
        }
        return titles.toString();
    }

    /** The grid row showing the given title. */
    static View row(CategoryBrowser activity, String title) {
        ViewGroup grid = (ViewGroup) activity.findViewById(R.id.overlay).findViewById(R.id.GridView01);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Unlike gridTitles, this expects the grid to exist. A missing title fails with the
            // titles present, which shows what the grid held.
            if (title.contentEquals(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText())) {
                return grid.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title + " in " + gridTitles(activity));
    }

    static CategoryBrowser startLauncher(String... purchases) throws Exception {
        // The given product ids are recorded as bought before the app first asks billing, so a
        // caller can start with items already owned.
        KioskHost.start(purchases);
        // setup() brings the activity to resumed before the wait runs the sync.
        CategoryBrowser activity = Robolectric.buildActivity(CategoryBrowser.class).setup().get();
        // the German country categories show until the default language, set after the sync, hides them
        KioskHost.await(() -> gridTitles(activity).contains("Welcome Guide") && !gridTitles(activity).contains("DE;"));
        // The returned activity already shows the top-level grid after the sync.
        return activity;
    }

    @Test
    public void menuGridCategoryAndOnlineDocument() throws Exception {
        CategoryBrowser activity = startLauncher();
        ViewGroup menu = (ViewGroup) activity.findViewById(R.id.menu);
        StringBuilder captions = new StringBuilder();
        for (int i = 0; i < menu.getChildCount(); i++) {
            captions.append(((TextView) menu.getChildAt(i).findViewById(R.id.title)).getText()).append(';');
        }
        // Seven menu children; the first and last have empty titles, hence the leading ';' and the
        // trailing ";;".
        assertEquals(";Home;My documents;Bookmarks;Settings;Imprint;;", captions.toString());
        // Child 1 is Home, selected on start.
        assertTrue(menu.getChildAt(1).findViewById(R.id.frame).isSelected());
        assertEquals("Welcome Guide;Imported documents;Magazines;Reports;", gridTitles(activity));

        row(activity, "Magazines").performClick();
        KioskHost.await(() -> gridTitles(activity).equals("Spring Magazine;Archive;"));
        // No purchases were passed to startLauncher, so the magazine still offers its buy button.
        assertEquals(View.VISIBLE, row(activity, "Spring Magazine").findViewById(R.id.buy_button).getVisibility());
        activity.onBackPressed();
        // Only the prefix is checked, because the wait needs just the return to the top level.
        KioskHost.await(() -> gridTitles(activity).startsWith("Welcome Guide;"));

        row(activity, "Welcome Guide").performClick();
        // peekNextStartedActivity leaves the intent in place, so the next line can take it.
        KioskHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(CurlActivity.class.getName(), viewer.getComponent().getClassName());
        Document document = viewer.getParcelableExtra("DOCUMENT_KEY");
        assertEquals(101, document.getId());
        // The document is not downloaded, so its base URI is the server's web address;
        // MyDocumentsTest expects the local folder once it is downloaded.
        assertEquals("http://titanic.cynelin.net/distserver/web/101", document.getBaseUri(activity));
        assertNotNull(viewer.getParcelableExtra("TrackingListener"));
        // opening online stores the server version as the one the user has seen
        assertEquals(1, Document.get(activity, 101).getVersionClient());
    }
}
