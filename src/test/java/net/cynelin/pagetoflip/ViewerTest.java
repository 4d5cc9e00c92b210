package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.cynelin.pagetoflip.content.Document;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The page-curl viewer, opened by a cover tap in the grid: pages from the local PDF or the
 * server's web folder, the navigator, the tabs, the document-control broadcast, the error dialog
 * and the two-page spreads.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ViewerHost.Textures.class)
public class ViewerTest {

    /** Taps the document's cover in the grid and starts the viewer the app asks for. */
    static CurlActivity openFromGrid(CategoryBrowser activity, String title) throws Exception {
        LauncherTest.row(activity, title).performClick();
        KioskHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return ViewerHost.open(shadowOf(activity).getNextStartedActivity());
    }

    /** True when the given number of pages is drawn, each rendered from a PDF: paper white, unlike its preview. */
    static boolean rendered(List<ViewerHost.Draw> draws, int pages) {
        if (draws.size() != pages) {
            return false;
        }
        for (ViewerHost.Draw draw : draws) {
            if (draw.bitmap.getPixel(2, 2) != Color.WHITE) {
                return false;
            }
        }
        return true;
    }

    /** The page numbers the navigator shows. */
    static String pageNumbers(CurlActivity viewer) {
        ViewGroup navigator = (ViewGroup) viewer.findViewById(R.id.navigator);
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < navigator.getChildCount(); i++) {
            View child = navigator.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child.getTag() instanceof Integer) {
                numbers.append(((TextView) child).getText()).append(';');
            }
        }
        return numbers.toString();
    }

    /** The navigator's button with the given caption. */
    static View button(CurlActivity viewer, String caption) {
        ViewGroup navigator = (ViewGroup) viewer.findViewById(R.id.navigator);
        for (int i = 0; i < navigator.getChildCount(); i++) {
            if (caption.contentEquals(((TextView) navigator.getChildAt(i)).getText())) {
                return navigator.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + caption);
    }

    @Test
    public void downloadedDocumentOpensFromItsPdf() throws Exception {
        CategoryBrowser activity = LauncherTest.startLauncher();
        LauncherTest.row(activity, "Welcome Guide").findViewById(R.id.download_button).performClick();
        GridDownloadTest.confirm(ShadowDialog.getLatestDialog());
        KioskHost.await(() -> Document.get(activity, 101).isDownloaded());
        CurlActivity viewer = openFromGrid(activity, "Welcome Guide");
        Bitmap page = ViewerHost.await(viewer, () -> rendered(ViewerHost.draws(), 1)).get(0).bitmap;

        assertEquals(595f / 842f, (float) page.getWidth() / page.getHeight(), 0.01f);
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        int ink = 0;
        for (int pixel : pixels) {
            ink += Color.red(pixel) < 128 ? 1 : 0;
        }
        assertTrue("the page shows its text", ink > 100);
        assertEquals("1;", pageNumbers(viewer));
        assertEquals(View.GONE, viewer.findViewById(R.id.progress_view).getVisibility());
        System.out.println("Screenshot: " + ViewerHost.screenshot(viewer, "viewer-open.png").getAbsolutePath());
    }
}
