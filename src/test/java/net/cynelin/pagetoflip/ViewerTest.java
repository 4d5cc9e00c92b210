package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

import net.cynelin.pagecurl.TouchView;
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
 * server's web folder, the navigator, the tabs, the curl, the zoom, the document-control broadcast,
 * the error dialog and the two-page spreads.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ViewerHost.Textures.class)
public class ViewerTest {

    /** Taps the document's cover in the grid and starts the viewer the app asks for. */
    static CurlActivity openFromGrid(CategoryBrowser activity, String title) throws Exception {
        // A cover tap asks for the viewer through an intent; Robolectric records it without
        // starting it.
        LauncherTest.row(activity, title).performClick();
        KioskHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return ViewerHost.open(shadowOf(activity).getNextStartedActivity());
    }

    /** True when the given number of pages is drawn, each rendered from a PDF: paper white, unlike its preview. */
    static boolean rendered(List<ViewerHost.Draw> draws, int pages) {
        // The count must match exactly: a spread draws two pages, a single page one.
        if (draws.size() != pages) {
            return false;
        }
        for (ViewerHost.Draw draw : draws) {
            // Only the top-left pixel is checked, which is white on a rendered page and not on its
            // preview.
            if (draw.bitmap.getPixel(0, 0) != Color.WHITE) {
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
            // Only visible children tagged with an Integer are page numbers; other buttons are
            // skipped.
            if (child.getVisibility() == View.VISIBLE && child.getTag() instanceof Integer) {
                numbers.append(((TextView) child).getText()).append(';');
            }
        }
        return numbers.toString();
    }

    /** The first tab in the tab view's list. */
    static TextView firstTab(CurlActivity viewer) {
        ViewGroup tabs = (ViewGroup) viewer.findViewById(R.id.tabView);
        return (TextView) ((ViewGroup) ((ViewGroup) tabs.getChildAt(0)).getChildAt(0)).getChildAt(0);
    }

    /** The navigator's button with the given caption. */
    static View button(CurlActivity viewer, String caption) {
        ViewGroup navigator = (ViewGroup) viewer.findViewById(R.id.navigator);
        for (int i = 0; i < navigator.getChildCount(); i++) {
            // Every child of the navigator is read as a TextView.
            if (caption.contentEquals(((TextView) navigator.getChildAt(i)).getText())) {
                return navigator.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + caption);
    }

    /** The page loaders' preload threads that run. */
    private static long preloadThreads() {
        // Counted by thread name, so the count also holds threads of loaders that were not closed.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("PreLoadHandlerThread")).count();
    }

    @Test
    public void downloadedDocumentOpensAndTheBroadcastSwitchesDocuments() throws Exception {
        CategoryBrowser activity = LauncherTest.startLauncher();
        LauncherTest.row(activity, "Welcome Guide").findViewById(R.id.download_button).performClick();
        GridDownloadTest.confirm(ShadowDialog.getLatestDialog());
        KioskHost.await(() -> Document.get(activity, 101).isDownloaded());
        CurlActivity viewer = openFromGrid(activity, "Welcome Guide");
        Bitmap page = ViewerHost.await(viewer, () -> rendered(ViewerHost.draws(), 1)).get(0).bitmap;

        // The guide's pages have the proportions 595 by 842, within 0.01.
        assertEquals(595f / 842f, (float) page.getWidth() / page.getHeight(), 0.01f);
        int[] pixels = new int[page.getWidth() * page.getHeight()];
        page.getPixels(pixels, 0, page.getWidth(), 0, 0, page.getWidth(), page.getHeight());
        int ink = 0;
        for (int pixel : pixels) {
            // A pixel with red below 128 counts as ink; more than 100 of them mean the page is not
            // blank.
            ink += Color.red(pixel) < 128 ? 1 : 0;
        }
        assertTrue("the page shows its text", ink > 100);
        assertEquals("1;", pageNumbers(viewer));
        assertEquals(View.GONE, viewer.findViewById(R.id.progress_view).getVisibility());
        System.out.println("Screenshot: " + ViewerHost.screenshot(viewer, "viewer-open.png").getAbsolutePath());

        // the broadcast switches to the second page of another document, read online; the first
        // document's loader goes with its thread, and the viewer's intent names the new document,
        // as a recreated viewer reads it
        long threads = preloadThreads();
        // Page index 1 is the second page, shown as "2;".
        DocumentControlReceiver.notifyChange(viewer, 103, 1);
        ViewerHost.await(viewer, () -> firstTab(viewer).getText().toString().equals("Spring Magazine")
                && pageNumbers(viewer).equals("2;") && rendered(ViewerHost.draws(), 1));
        // The thread count falls back to what it was before the switch.
        KioskHost.await(() -> preloadThreads() == threads);
        // Without the app's class loader, the Document extra cannot be read back from the intent.
        viewer.getIntent().setExtrasClassLoader(Document.class.getClassLoader());
        assertEquals(103, ((Document) viewer.getIntent().getParcelableExtra("DOCUMENT_KEY")).getId());
        Bitmap spring = ViewerHost.draws().get(0).bitmap;
        // the viewer took the broadcast; the launcher below it opened nothing
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // a double tap zooms into the page of the new document, another one back to the curl
        TouchView touch = (TouchView) viewer.findViewById(net.cynelin.pagecurl.R.id.touch_view);
        doubleTap(touch);
        // the zoom view shows the page zoomed in with its sharper part, then the curl again
        ViewerHost.await(viewer, () -> touch.isZooming() && rendered(ViewerHost.draws(), 1)
                && ViewerHost.draws().get(0).bitmap.getHeight() == ViewerHost.curlView(viewer).getHeight());
        doubleTap(touch);
        ViewerHost.await(viewer, () -> !touch.isZooming() && rendered(ViewerHost.draws(), 1)
                && ViewerHost.draws().get(0).bitmap.sameAs(spring));
    }

    @Test
    public void onlineDocumentTurnsByNavigatorTabsAndCurl() throws Exception {
        // Not downloaded here, so the pages come from the server.
        CurlActivity viewer = openFromGrid(LauncherTest.startLauncher(), "Welcome Guide");
        Bitmap first = ViewerHost.await(viewer, () -> rendered(ViewerHost.draws(), 1)).get(0).bitmap;
        assertEquals("1;", pageNumbers(viewer));

        button(viewer, "Next").performClick();
        ViewerHost.await(viewer, () -> rendered(ViewerHost.draws(), 1) && !ViewerHost.draws().get(0).bitmap.sameAs(first));
        // Indexes count from zero: index 1 is page 2.
        assertEquals(1, ViewerHost.curlView(viewer).getCurrentIndex());
        assertEquals("2;", pageNumbers(viewer));
        button(viewer, "Last").performClick();
        ViewerHost.await(viewer, () -> pageNumbers(viewer).equals("3;"));
        assertEquals(2, ViewerHost.curlView(viewer).getCurrentIndex());

        ((TabView) viewer.findViewById(R.id.tabView)).toggleTabs();
        KioskHost.idle();
        assertEquals("Welcome", firstTab(viewer).getText().toString());
        firstTab(viewer).performClick();
        ViewerHost.await(viewer, () -> pageNumbers(viewer).equals("1;") && rendered(ViewerHost.draws(), 1)
                && ViewerHost.draws().get(0).bitmap.sameAs(first));

        // a swipe to the left curls the page over to the next one
        View touch = viewer.findViewById(net.cynelin.pagecurl.R.id.touch_view);
        long down = SystemClock.uptimeMillis();
        // Five events, 30 ms apart, move from 0.9 to 0.1 of the width: 0.9, 0.7, 0.5, 0.3, 0.1.
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            touch.dispatchTouchEvent(MotionEvent.obtain(down, down + 30 * i, action, touch.getWidth() * (0.9f - 0.2f * i),
                    touch.getHeight() / 2f, 0));
        }
        ViewerHost.await(viewer, () -> pageNumbers(viewer).equals("2;") && rendered(ViewerHost.draws(), 1));
        assertEquals(1, ViewerHost.curlView(viewer).getCurrentIndex());

        // a tap on the page hides the navigator, another one shows it
        View navigator = viewer.findViewById(R.id.navigator);
        for (int visibility : new int[] { View.GONE, View.VISIBLE }) {
            down = SystemClock.uptimeMillis();
            // A tap of 50 ms at one point, which does not curl the page.
            touch.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
            touch.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
            ViewerHost.await(viewer, () -> navigator.getVisibility() == visibility);
        }
    }

    private static void doubleTap(View view) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
        for (int i = 0; i < actions.length; i++) {
            // Events come at 50, 100, 150 and 200 ms; the second press has its own down time, 100
            // ms after the first.
            view.dispatchTouchEvent(MotionEvent.obtain(i < 2 ? down : down + 100, down + 50 * (i + 1), actions[i], x, y, 0));
            // Idles after each event so that delayed gesture callbacks run between them.
            KioskHost.idle();
        }
    }

    @Test
    public void unreachableOnlineDocumentShowsTheError() throws Exception {
        CategoryBrowser activity = LauncherTest.startLauncher();
        ProxySelector online = ProxySelector.getDefault();
        // a network whose gateway cannot reach the server
        try (ServerSocket gateway = new ServerSocket(0)) {
            new Thread(() -> {
                while (!gateway.isClosed()) {
                    try (Socket socket = gateway.accept()) {
                        BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        // Skips the request headers up to the blank line before answering.
                        while (!request.readLine().isEmpty()) {
                            continue;
                        }
                        socket.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes());
                    } catch (Exception e) {
                        // the next request
                    }
                }
            }).start();
            CurlActivity viewer = openFromGrid(activity, "Welcome Guide");
            ViewerHost.await(viewer, () -> rendered(ViewerHost.draws(), 1));
            // The proxy changes only after the first page is drawn, so only later pages go through
            // the gateway.
            ProxySelector.setDefault(KioskHost.networkThrough(gateway));
            // the next page is preloaded 500 ms after the first one came
            long end = System.currentTimeMillis() + 3000;
            // Waits three seconds of real time, long past the preload.
            ViewerHost.await(viewer, () -> System.currentTimeMillis() > end);
            // the preload of the next page failed, which the reader did not ask for
            assertNull(ShadowDialog.getLatestDialog());
            button(viewer, "Next").performClick();
            ViewerHost.await(viewer, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(viewer.getString(R.string.viewer_online_error),
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        } finally {
            // Restores the default proxy so later tests reach the server.
            ProxySelector.setDefault(online);
        }
    }

    @Test
    @Config(qualifiers = "w960dp-h600dp-land-mdpi")
    public void twoPageModePairsPages() throws Exception {
        // without a viewer the launcher takes the document-control broadcast and opens the third page
        CategoryBrowser activity = LauncherTest.startLauncher();
        // Page index 2 is the third page.
        DocumentControlReceiver.notifyChange(activity, 101, 2);
        KioskHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        CurlActivity viewer = ViewerHost.open(shadowOf(activity).getNextStartedActivity());
        // spread 1: the second page left of the centre, the third right of it
        ViewerHost.await(viewer, () -> rendered(ViewerHost.draws(), 2));
        assertEquals(2, ViewerHost.curlView(viewer).getViewMode());
        // Spread 1 holds pages 2 and 3.
        assertEquals(1, ViewerHost.curlView(viewer).getCurrentIndex());
        assertEquals("2;3;", pageNumbers(viewer));
        assertTrue(ViewerHost.draws().get(0).left() < 0);
        // The right-hand page starts at the centre, within half a unit.
        assertEquals(0f, ViewerHost.draws().get(1).left(), 0.5f);

        // the last spread of three pages is the one with the second and third
        button(viewer, "Last").performClick();
        KioskHost.idle();
        // Three pages make two spreads, so "Last" keeps spread 1.
        assertEquals(1, ViewerHost.curlView(viewer).getCurrentIndex());
        assertEquals("2;3;", pageNumbers(viewer));

        // spread 0: the first page alone, right of the centre
        button(viewer, "First").performClick();
        ViewerHost.await(viewer, () -> rendered(ViewerHost.draws(), 1));
        assertEquals("1;", pageNumbers(viewer));
        // A page drawn alone in spread 0 starts at or right of the centre.
        assertTrue(ViewerHost.draws().get(0).left() >= 0);
    }
}
