/*
 * Drives the viewer's menu, its page bar popup and the overlays they open under Robolectric. Each
 * test starts from openGuide, which downloads the guide in the launcher's grid and waits for the
 * first page to be drawn. The helpers menu, overlay, rows and pageMenu find views by child
 * position and caption, so a layout that reorders those children breaks them. The launcher
 * activity kept in mBrowser lets the bookmark test check the browser's own bookmark overlay
 * against the viewer's list. Each tap is followed by KioskHost.idle or by a wait on a condition
 * before anything is asserted.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import net.cynelin.pagetoflip.bookmark.Note;
import net.cynelin.pagetoflip.bookmark.NoteEditActivity;
import net.cynelin.pagetoflip.content.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The viewer's menu and the overlays it opens over the downloaded "Welcome Guide": thumbnails,
 * search, the tutorial, the bookmark and note lists, and the bookmarks of the browser menu.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ViewerHost.Textures.class)
public class ViewerMenuTest {
    /**
     * Set by openGuide and read only by the bookmark test, which drives the launcher's menu and
     * overlay through it while the viewer stays open.
     */
    private CategoryBrowser mBrowser;

    /** Starts the app, downloads the guide from the grid and opens it with its first page drawn. */
    private CurlActivity openGuide() throws Exception {
        mBrowser = LauncherTest.startLauncher();
        // The download button raises a confirmation dialog, and GridDownloadTest.confirm accepts
        // that latest dialog.
        LauncherTest.row(mBrowser, "Welcome Guide").findViewById(R.id.download_button).performClick();
        GridDownloadTest.confirm(ShadowDialog.getLatestDialog());
        // Document 101 is the guide, and the viewer is opened only once that document reports
        // itself downloaded.
        KioskHost.await(() -> Document.get(mBrowser, 101).isDownloaded());
        CurlActivity viewer = ViewerTest.openFromGrid(mBrowser, "Welcome Guide");
        // rendered needs exactly one drawn page whose top-left pixel is white, so a preview frame
        // drawn first does not end the wait.
        ViewerHost.await(viewer, () -> ViewerTest.rendered(ViewerHost.draws(), 1));
        return viewer;
    }

    /** Opens the viewer's menu and taps the item with the given caption. */
    private static void menu(CurlActivity viewer, String caption) {
        // The menu view's first child is the button that opens it, and its second child holds, one
        // level down, the list of items.
        ViewGroup menu = (ViewGroup) viewer.findViewById(R.id.menuView);
        menu.getChildAt(0).performClick();
        ViewGroup items = (ViewGroup) ((ViewGroup) menu.getChildAt(1)).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            ViewGroup item = (ViewGroup) items.getChildAt(i);
            // An item's caption is its last child, and the first item whose caption matches is
            // tapped.
            if (caption.contentEquals(((TextView) item.getChildAt(item.getChildCount() - 1)).getText())) {
                item.performClick();
                // Idling after the tap lets the overlay that the item opens be attached before the
                // caller looks up its views.
                KioskHost.idle();
                return;
            }
        }
        // A caption with no item fails here rather than through a null view later on.
        throw new AssertionError("no menu item " + caption);
    }

    /** The overlay's view with the given id. */
    private static View overlay(CurlActivity viewer, int id) {
        // Looks only inside the overlay container, so a view with the same id elsewhere in the
        // viewer is not returned, and the result is null when the overlay has no such view.
        return viewer.findViewById(R.id.overlay).findViewById(id);
    }

    /** The texts of the given views in the list's rows, with ';' after each row. */
    private static String rows(View list, int... ids) {
        StringBuilder rows = new StringBuilder();
        // A null list or a list with no rows gives the empty string, and every row gets its ';'
        // even when none of the ids is found in it.
        for (int i = 0; list != null && i < ((ViewGroup) list).getChildCount(); i++) {
            for (int id : ids) {
                TextView text = (TextView) ((ViewGroup) list).getChildAt(i).findViewById(id);
                // An empty text still adds its space while a missing view adds nothing, so a row
                // whose left number is empty and whose right number is 1 reads " 1 ;".
                rows.append(text != null ? text.getText() + " " : "");
            }
            rows.append(';');
        }
        return rows.toString();
    }

    /** Taps the page number in the page bar and chooses the item of the bookmark_note menu. */
    private static void pageMenu(CurlActivity viewer, String page, int item) {
        // The navigator's page buttons carry the page number as their caption, so "3" finds the
        // third page's button.
        ViewerTest.button(viewer, page).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // A menu that hides the chosen item in the page's current state fails the test here.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        // Invokes the popup's click listener with the item itself, which is the same call a tap on
        // that item makes.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        KioskHost.idle();
    }

    @Test
    public void thumbnailTapJumpsToItsPage() throws Exception {
        CurlActivity viewer = openGuide();
        menu(viewer, "Pages");
        View grid = overlay(viewer, R.id.grid);
        // page 1 alone on the right of the first row, then pages 2 and 3
        assertEquals(" 1 ;2 3 ;", rows(grid, R.id.tSeitenNummerLeft, R.id.tSeitenNummerRight));
        // Row 1 holds pages 2 and 3, so its right image is the thumbnail of page 3.
        ImageView thumbnail = (ImageView) ((ViewGroup) grid).getChildAt(1).findViewById(R.id.ticon_imageRight);
        // The thumbnail's image arrives later, so the test waits for a drawable before taking the
        // screenshot or tapping it.
        KioskHost.await(() -> thumbnail.getDrawable() != null);
        System.out.println("Screenshot: " + ViewerHost.screenshot(viewer, "viewer-thumbnails.png").getAbsolutePath());

        thumbnail.performClick();
        // pageNumbers lists only visible navigator children tagged with an Integer, so "3;" means
        // the viewer shows the third page alone.
        ViewerHost.await(viewer, () -> ViewerTest.pageNumbers(viewer).equals("3;"));
        assertEquals(View.GONE, viewer.findViewById(R.id.overlay).getVisibility());
        // No back stack entries means the overlay's fragment was removed and not merely hidden.
        assertEquals(0, viewer.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void searchListsThePagesWithTheWordAndTheirSnippets() throws Exception {
        CurlActivity viewer = openGuide();
        menu(viewer, "Search");
        // The search overlay is the fragment in the overlay container, and its listener is
        // replaced so the test learns the count of each search that finishes.
        SearchFragment search = (SearchFragment) viewer.getSupportFragmentManager().findFragmentById(R.id.overlay);
        // The one-element array lets the lambda store the count, and -1 keeps the wait below from
        // passing before the first search reports.
        int[] hits = { -1 };
        search.setOnSearchListener((text, count) -> hits[0] = count);
        ((EditText) overlay(viewer, R.id.search_text)).setText("zebra");
        // No page contains "zebra", so the count 0 arrives and the grid has no rows.
        KioskHost.await(() -> hits[0] == 0);
        assertEquals("", rows(overlay(viewer, R.id.grid), R.id.tSeitenNummer));

        ((EditText) overlay(viewer, R.id.search_text)).setText("page");
        // "page" is found on pages 1 and 2, which gives one grid row for each.
        KioskHost.await(() -> rows(overlay(viewer, R.id.grid), R.id.tSeitenNummer).equals("1 ;2 ;"));
        assertEquals(2, hits[0]);
        // Row 1 is page 2, and its tText group holds the snippet lines: the first shows the match
        // and the second is empty.
        ViewGroup snippets = (ViewGroup) ((ViewGroup) overlay(viewer, R.id.grid)).getChildAt(1).findViewById(R.id.tText);
        assertEquals("...page. Tap a hotspot to open its content.", ((TextView) snippets.getChildAt(0)).getText().toString());
        assertEquals("", ((TextView) snippets.getChildAt(1)).getText().toString());

        ((ViewGroup) overlay(viewer, R.id.grid)).getChildAt(1).performClick();
        ViewerHost.await(viewer, () -> ViewerTest.pageNumbers(viewer).equals("2;"));
        assertEquals(View.GONE, viewer.findViewById(R.id.overlay).getVisibility());
    }

    @Test
    public void tutorialPagesThroughItsViews() throws Exception {
        CurlActivity viewer = openGuide();
        menu(viewer, "Help");
        // the overlay wraps the pager, its content view, after its button strip
        ViewPager pager = (ViewPager) ((ViewGroup) viewer.getSupportFragmentManager().findFragmentById(R.id.overlay).getView()).getChildAt(1);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(viewer.getString(R.string.tutorial_page_turn), ((TextView) pager.getChildAt(0)).getText().toString());
        pager.setCurrentItem(1, false);
        KioskHost.idle();
        assertEquals(1, pager.getCurrentItem());
        // Back closes the tutorial overlay and leaves the viewer open.
        viewer.onBackPressed();
        KioskHost.idle();
        assertEquals(View.GONE, viewer.findViewById(R.id.overlay).getVisibility());
    }

    @Test
    public void bookmarkAddedAndDeletedShowsAndGoesInBothLists() throws Exception {
        CurlActivity viewer = openGuide();
        ViewerTest.button(viewer, "Last").performClick();
        ViewerHost.await(viewer, () -> ViewerTest.pageNumbers(viewer).equals("3;"));
        // Adding a bookmark from the page bar marks that page's button as selected.
        pageMenu(viewer, "3", R.id.bookmark_add);
        KioskHost.await(() -> ViewerTest.button(viewer, "3").isSelected());

        menu(viewer, "Bookmarks");
        KioskHost.await(() -> rows(overlay(viewer, R.id.recycler_view), R.id.bookmark_text).equals("3 ;"));
        assertEquals(View.GONE, overlay(viewer, R.id.no_bookmarks).getVisibility());
        // the browser's bookmarks, grouped under the document's title
        ViewGroup browserMenu = (ViewGroup) mBrowser.findViewById(R.id.menu);
        // Child 3 of the browser's menu opens its bookmark overlay, because the launcher activity
        // still exists below the viewer and its views can be driven directly.
        browserMenu.getChildAt(3).performClick();
        // Row 0 is the group header holding the document's title and row 1 the bookmark itself,
        // which gives "Welcome Guide ;3 ;".
        KioskHost.await(() -> rows(mBrowser.findViewById(R.id.overlay).findViewById(R.id.recycler_view), R.id.text, R.id.bookmark_text)
                .equals("Welcome Guide ;3 ;"));

        // a tap on the browser's bookmark opens the document at that page
        ((ViewGroup) mBrowser.findViewById(R.id.overlay).findViewById(R.id.recycler_view)).getChildAt(1).performClick();
        KioskHost.await(() -> shadowOf(mBrowser).peekNextStartedActivity() != null);
        Intent open = shadowOf(mBrowser).getNextStartedActivity();
        assertEquals(CurlActivity.class.getName(), open.getComponent().getClassName());
        // The extra holds the zero-based page index, so page 3 travels as 2.
        assertEquals(2, open.getIntExtra("DOCUMENT_PAGE", -1));

        // Back closes the viewer's bookmark overlay before the page bar is used again.
        viewer.onBackPressed();
        KioskHost.idle();
        pageMenu(viewer, "3", R.id.bookmark_delete);
        KioskHost.await(() -> !ViewerTest.button(viewer, "3").isSelected());
        // Deleting the bookmark in the viewer also empties the browser's list, which is still
        // open, and that list then shows its empty-state view.
        KioskHost.await(() -> rows(mBrowser.findViewById(R.id.overlay).findViewById(R.id.recycler_view), R.id.bookmark_text).isEmpty());
        assertEquals(View.VISIBLE, mBrowser.findViewById(R.id.overlay).findViewById(R.id.no_bookmarks).getVisibility());
        menu(viewer, "Bookmarks");
        KioskHost.await(() -> overlay(viewer, R.id.no_bookmarks).getVisibility() == View.VISIBLE);
        assertEquals("", rows(overlay(viewer, R.id.recycler_view), R.id.bookmark_text));
    }

    @Test
    public void noteSavedShowsInItsDocumentsListAndItsTapJumps() throws Exception {
        CurlActivity viewer = openGuide();
        // another document's note stays out of this document's list
        Note other = new Note(viewer, 103, 0);
        other.note = "Asparagus";
        other.insert(viewer);

        // note_add starts NoteEditActivity rather than an overlay, so the intent is taken from the
        // viewer's shadow and the editor is built from it.
        pageMenu(viewer, "1", R.id.note_add);
        Intent edit = shadowOf(viewer).getNextStartedActivity();
        assertEquals(NoteEditActivity.class.getName(), edit.getComponent().getClassName());
        NoteEditActivity editor = Robolectric.buildActivity(NoteEditActivity.class, edit).setup().get();
        // A new note has nothing to delete, so its delete button is hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.note_delete).getVisibility());
        ((EditText) editor.findViewById(R.id.note_edit_text)).setText("Ask about zooming");
        editor.findViewById(R.id.note_save).performClick();
        // Saving finishes the editor, and the viewer then marks page 1's button as activated, a
        // state separate from the selected state that bookmarks use.
        assertTrue(editor.isFinishing());
        KioskHost.await(() -> ViewerTest.button(viewer, "1").isActivated());

        // Moving to page 3 first makes the later jump back to page 1 visible in the navigator.
        ViewerTest.button(viewer, "Last").performClick();
        ViewerHost.await(viewer, () -> ViewerTest.pageNumbers(viewer).equals("3;"));
        menu(viewer, "Notes");
        KioskHost.await(() -> rows(overlay(viewer, R.id.recycler_view), R.id.note_text).equals("Ask about zooming ;"));
        ((ViewGroup) overlay(viewer, R.id.recycler_view)).getChildAt(0).findViewById(R.id.note_image).performClick();
        ViewerHost.await(viewer, () -> ViewerTest.pageNumbers(viewer).equals("1;"));
        assertEquals(View.GONE, viewer.findViewById(R.id.overlay).getVisibility());
    }
}
