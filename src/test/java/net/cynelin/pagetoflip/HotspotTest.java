/*
 * Opens the sample document in the viewer with native graphics and taps its hotspots through touch
 * events at window coordinates. The first test covers page 1's external link, video, inline audio
 * and overlay fade. It then follows an internal link to page 3, whose audio goes to a device
 * player through a content URI. The second covers the iFrame, a triangular info hotspot, an
 * article with a variant, and the cart in the viewer's menu and in ArticlesActivity. The third
 * opens an encrypted member document. It checks that the media are decrypted to the cache before
 * use, and again after a copy is deleted.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.hotspots.ArticleHotSpot;
import net.cynelin.pagetoflip.hotspots.AudioHotspot;
import net.cynelin.pagetoflip.hotspots.AudioView;
import net.cynelin.pagetoflip.hotspots.ExternalLinkHotSpot;
import net.cynelin.pagetoflip.hotspots.HotSpotOverlay;
import net.cynelin.pagetoflip.hotspots.IFrameHotSpot;
import net.cynelin.pagetoflip.hotspots.InfoHotSpot;
import net.cynelin.pagetoflip.hotspots.InternalLinkHotSpot;
import net.cynelin.pagetoflip.hotspots.VideoHotSpot;
import net.cynelin.pagetoflip.menu.BaseMenuItemHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

/**
 * The hotspots of the sample document "Welcome Guide", tapped on its pages as a finger would, and
 * the article cart they fill.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ViewerHost.Textures.class)
public class HotspotTest {

    /** Downloads the Welcome Guide from the grid and opens it, with a browser and a player installed. */
    private static CurlActivity openWelcomeGuide() throws Exception {
        CategoryBrowser activity = LauncherTest.startLauncher();
        // Registers viewers for http links and for audio content URIs, which the link tap and the
        // last-page audio tap start.
        install("http", null);
        install("content", "audio/*");
        LauncherTest.row(activity, "Welcome Guide").findViewById(R.id.download_button).performClick();
        GridDownloadTest.confirm(ShadowDialog.getLatestDialog());
        KioskHost.await(() -> Document.get(activity, 101).isDownloaded());
        CurlActivity viewer = ViewerTest.openFromGrid(activity, "Welcome Guide");
        // Waits until page 1 has rendered and the overlay holds an audio hotspot, so the hotspots
        // can be tapped.
        ViewerHost.await(viewer, () -> ViewerTest.rendered(ViewerHost.draws(), 1) && hotspot(viewer, AudioHotspot.class) != null);
        return viewer;
    }

    /** An app of the device that views the given scheme and type. */
    private static void install(String scheme, String type) throws Exception {
        // The package name is built from the scheme, so each call registers a separate activity.
        ComponentName app = new ComponentName("org.example." + scheme, "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (type != null) {
            filter.addDataType(type);
        }
        // The activity must be known to the package manager before an intent filter can be
        // attached to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /** The button below the root that shows the given image. */
    private static View button(View root, int image) {
        // Drawables from the same resource share a constant state, so comparing it finds the view
        // showing that image without comparing pixels.
        if (root instanceof ImageView && ((ImageView) root).getDrawable() != null
                && ((ImageView) root).getDrawable().getConstantState() == root.getResources().getDrawable(image).getConstantState()) {
            return root;
        }
        // Depth-first, children in order; the first match wins, and null means none was found.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = button(((ViewGroup) root).getChildAt(i), image);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of the given class below the root. */
    static <T extends View> T find(View root, Class<T> type) {
        // The root itself is checked first, so a matching root is returned before its children.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The hotspot of the given class over the pages shown. */
    private static <T extends View> T hotspot(CurlActivity viewer, Class<T> type) {
        // Only views inside the overlay container are searched, so views of the same class
        // elsewhere in the viewer are ignored.
        return find(viewer.findViewById(net.cynelin.pagecurl.R.id.overlay_container), type);
    }

    /** Taps the screen at a point of the view, given in the view's own pixels, as a finger would. */
    private static void tap(View view, float x, float y) {
        int[] location = new int[2];
        // Offsets are in the view's pixels but the root takes window coordinates, so the view's
        // window position is added. A view at (40, 300) tapped at (15, 140) sends (55, 440).
        view.getLocationInWindow(location);
        View root = view.getRootView();
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a short tap without movement.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, location[0] + x, location[1] + y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, location[0] + x, location[1] + y, 0));
        // past the double-tap time, so that the next tap is a tap of its own
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tap(View view) {
        // Taps the view's centre.
        tap(view, view.getWidth() / 2f, view.getHeight() / 2f);
    }

    /** The dialog of the dialog fragment shown with the given tag, or null. */
    private static Dialog dialog(CurlActivity viewer, String tag) {
        Fragment fragment = viewer.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when no fragment has that tag; a fragment that is found is cast to DialogFragment.
        return fragment != null ? ((DialogFragment) fragment).getDialog() : null;
    }

    /** The text of the progress dialog shown last. */
    private static CharSequence progressMessage() {
        CharSequence message = null;
        // Runs over every dialog shown so far and keeps the message of the last progress dialog.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof ProgressDialog) {
                message = shadowOf((ProgressDialog) shown).getMessage();
            }
        }
        return message;
    }

    private static String euro(double amount) {
        // Uses the German currency format, so 9.9 becomes 9,90 with the euro sign after it.
        return NumberFormat.getCurrencyInstance(Locale.GERMANY).format(amount);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void linksVideoAndAudioOfTheFirstPage() throws Exception {
        CurlActivity viewer = openWelcomeGuide();
        String folder = Document.get(viewer, 101).getSdUri(viewer);

        tap(hotspot(viewer, ExternalLinkHotSpot.class));
        // An external link starts an ACTION_VIEW intent for its address.
        Intent browser = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://titanic.cynelin.net/distserver/web/101/extra/info.html", browser.getDataString());

        tap(hotspot(viewer, VideoHotSpot.class));
        Dialog player = ShadowDialog.getLatestDialog();
        // The video opens in a dialog whose VideoView plays the file under the document's media
        // folder.
        VideoView video = find(player.getWindow().getDecorView(), VideoView.class);
        assertTrue(player.isShowing());
        assertEquals(new File(folder, "media/intro.mp4"), new File(Uri.parse(shadowOf(video).getVideoURIString()).getPath()));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        player.dismiss();

        tap(hotspot(viewer, AudioHotspot.class));
        AudioView audio = hotspot(viewer, AudioView.class);
        // The audio plays inline, in an AudioView added to the overlay, from the document's media
        // folder.
        assertEquals(new File(folder, "media/jingle.wav"), new File(Uri.parse(shadowOf(audio).getVideoURIString()).getPath()));
        // the ended jingle's player is released and goes, so that playing it again shows one
        View container = (View) audio.getParent();
        // Calls the completion listener directly, as the player would at the end of the file.
        shadowOf(audio).getOnCompletionListener().onCompletion(null);
        assertEquals(ShadowVideoView.STOP, shadowOf(audio).getCurrentVideoState());
        tap(hotspot(viewer, AudioHotspot.class));
        // The container of the ended player is removed from the overlay, and a new AudioView is
        // found there.
        assertNull(container.getParent());
        assertTrue(hotspot(viewer, AudioView.class) != null);

        // a second fade-in call while the hotspots fade in lets them reach full view
        HotSpotOverlay overlay = hotspot(viewer, HotSpotOverlay.class);
        // Hiding and then showing the overlay starts a fade. A second VISIBLE 100 ms later, during
        // the fade, must not leave it short of full alpha.
        overlay.setVisibility(View.INVISIBLE);
        overlay.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        overlay.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, overlay.getAlpha(), 0.001f);

        tap(hotspot(viewer, InternalLinkHotSpot.class));
        // Page 3 shows no inline player carried over from page 1, while its own audio hotspot is
        // present.
        ViewerHost.await(viewer, () -> ViewerTest.pageNumbers(viewer).equals("3;") && hotspot(viewer, AudioView.class) == null
                && hotspot(viewer, AudioHotspot.class) != null);

        // the last page's audio is not inline: the file goes to the device's player
        tap(hotspot(viewer, AudioHotspot.class));
        Intent play = shadowOf(viewer).getNextStartedActivity();
        assertEquals("audio/*", play.getType());
        // The read grant lets the outside player open the file through the URI.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Queries the content URI for its name and size, which must match the media file on disk.
        try (Cursor file = viewer.getContentResolver().query(play.getData(), null, null, null, null)) {
            file.moveToFirst();
            assertEquals("jingle.wav", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(new File(folder, "media/jingle.wav").length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void iFrameInfoPolygonArticleAndTheCart() throws Exception {
        CurlActivity viewer = openWelcomeGuide();
        String folder = Document.get(viewer, 101).getSdUri(viewer);
        // Page 2 holds the iFrame, info and article hotspots.
        ViewerTest.button(viewer, "Next").performClick();
        ViewerHost.await(viewer, () -> ViewerTest.pageNumbers(viewer).equals("2;") && hotspot(viewer, IFrameHotSpot.class) != null);

        tap(hotspot(viewer, IFrameHotSpot.class));
        WebView web = find(dialog(viewer, IFrameHotSpot.HOT_SPOT_I_FRAME_DIALOG_KEY).getWindow().getDecorView(), WebView.class);
        // Unencrypted iFrame content loads straight from the document folder as a file URL.
        assertEquals("file://" + folder + "/extra/info.html", shadowOf(web).getLastLoadedUrl());
        dialog(viewer, IFrameHotSpot.HOT_SPOT_I_FRAME_DIALOG_KEY).dismiss();

        // the triangle (0,0) (200,0) (100,150) of the page's 200 x 150 box
        View polygon = hotspot(viewer, InfoHotSpot.class);
        // Scales page units to view pixels; a hotspot 400 pixels wide gives a zoom of 2.
        float zoom = polygon.getWidth() / 200f;
        // (15, 140) lies inside the bounding box but outside the triangle. At height 140 its edges
        // are near x 93 and 107, so no dialog opens.
        tap(polygon, 15 * zoom, 140 * zoom);
        assertNull(dialog(viewer, InfoHotSpot.HOT_SPOT_INFO_DIALOG_KEY));
        // At height 40 the triangle spans x from about 27 to 173, so (100, 40) is inside and opens
        // the info dialog.
        tap(polygon, 100 * zoom, 40 * zoom);
        Dialog info = dialog(viewer, InfoHotSpot.HOT_SPOT_INFO_DIALOG_KEY);
        assertEquals("About this page", text(info.getWindow().getDecorView(), R.id.title));
        assertEquals("Printed on recycled paper.", text(info.getWindow().getDecorView(), R.id.description));
        info.dismiss();

        tap(hotspot(viewer, ArticleHotSpot.class));
        Dialog article = dialog(viewer, ArticleHotSpot.HOT_SPOT_ARTICLE_DIALOG_KEY);
        View sheet = article.getWindow().getDecorView();
        assertEquals(euro(9.90), text(sheet, R.id.price));
        ((Spinner) sheet.findViewById(R.id.spinner)).setSelection(1);
        KioskHost.idle();
        assertEquals(euro(11.40), text(sheet, R.id.price));
        System.out.println("Screenshot: " + screenshot(sheet, "hotspot-article.png").getAbsolutePath());
        // Buy puts the article in the cart and closes the sheet.
        sheet.findViewById(R.id.buy).performClick();
        KioskHost.idle();
        assertFalse(article.isShowing());

        // the cart, from the viewer's menu
        ViewGroup menu = (ViewGroup) viewer.findViewById(R.id.menuView);
        // Clicks the menu's first child, then the item tagged with the articles id. The cart
        // fragment is then found by that id as a string tag.
        menu.getChildAt(0).performClick();
        menu.findViewWithTag(BaseMenuItemHandler.ID_ARTICLES).performClick();
        KioskHost.idle();
        View cart = viewer.getSupportFragmentManager().findFragmentByTag("" + BaseMenuItemHandler.ID_ARTICLES).getView();
        KioskHost.await(() -> ((ListView) cart.findViewById(R.id.list)).getAdapter().getCount() == 1);
        View row = ((ListView) cart.findViewById(R.id.list)).getAdapter().getView(0, null, null);
        assertEquals("Kiosk mug", text(row, R.id.title));
        assertEquals("Colour: Black", text(row, R.id.variants));
        assertEquals(euro(11.40), text(row, R.id.price));
        assertEquals(euro(11.40), text(cart, R.id.total));
        ViewGroup stepper = (ViewGroup) row.findViewById(R.id.numberChanger);
        // The stepper's third child raises the count from 1 to 2, doubling the total to 22.80.
        stepper.getChildAt(2).performClick();
        assertEquals(euro(22.80), text(cart, R.id.total));
        // The tax is the 19 % share contained in the gross: 22.80 × 19 / 119 ≈ 3.64.
        assertEquals(euro(22.80 * 19 / 119), text(cart, R.id.tax));

        // the same cart in ArticlesActivity: buy all hands it to the shop handler, remove all empties it
        ArticlesActivity articles = Robolectric.buildActivity(ArticlesActivity.class).setup().get();
        View list = articles.findViewById(R.id.list).getRootView();
        KioskHost.await(() -> ((ListView) list.findViewById(R.id.list)).getAdapter().getCount() == 1);
        assertEquals(euro(22.80), text(list, R.id.total));
        button(list, R.drawable.ic_buy).performClick();
        // Buy all writes the order to the log under the tag pay. Its JSON must carry the article
        // id and a count of 2.
        String paid = ShadowLog.getLogsForTag("pay").get(0).msg;
        assertTrue(paid, paid.contains("\"articleID\":\"M-101\"") && paid.contains("\"count\":2"));
        // Remove all empties the list, and the total falls to zero.
        button(list, R.drawable.ic_menu_delete).performClick();
        KioskHost.await(() -> ((ListView) list.findViewById(R.id.list)).getAdapter().getCount() == 0);
        assertEquals(euro(0), text(list, R.id.total));
    }

    @Test
    public void anEncryptedDocumentDecryptsItsAudioAndIFrameFirst() throws Exception {
        CategoryBrowser activity = LauncherTest.startLauncher();
        // The member download makes the Reports category show the Member Report.
        MyDocumentsTest.downloadAsMember(activity);
        LauncherTest.row(activity, "Reports").performClick();
        KioskHost.await(() -> LauncherTest.gridTitles(activity).contains("Member Report"));
        CurlActivity viewer = ViewerTest.openFromGrid(activity, "Member Report");
        ViewerHost.await(viewer, () -> ViewerTest.rendered(ViewerHost.draws(), 1) && hotspot(viewer, AudioHotspot.class) != null);
        // the document's media are decrypted as it opens; the taps come once that is done
        KioskHost.await(() -> {
            for (String name : new String[] {"info.html", "intro.mp4", "jingle.wav"}) {
                if (new File(viewer.getCacheDir(), "media/" + name).length()
                        != new File("stubs/content/documents/102/media/" + name).length()) {
                    return false;
                }
            }
            return true;
        });
        Thread.sleep(200);

        // the inline player gets the decrypted copy, after a progress dialog with the hotspot's title
        tap(hotspot(viewer, AudioHotspot.class));
        // The tap shows a progress dialog titled with the hotspot's title while the copy is
        // prepared.
        assertEquals("Jingle", progressMessage());
        KioskHost.await(() -> hotspot(viewer, AudioView.class) != null);
        File played = new File(Uri.parse(shadowOf(hotspot(viewer, AudioView.class)).getVideoURIString()).getPath());
        // The inline player gets the decrypted cache file, byte for byte equal to the plain stub.
        assertTrue(Arrays.equals(Files.readAllBytes(new File("stubs/content/documents/102/media/jingle.wav").toPath()),
                Files.readAllBytes(played.toPath())));

        ViewerTest.button(viewer, "Next").performClick();
        ViewerHost.await(viewer, () -> ViewerTest.pageNumbers(viewer).equals("2;") && hotspot(viewer, IFrameHotSpot.class) != null);
        tap(hotspot(viewer, IFrameHotSpot.class));
        assertEquals("More about the report", progressMessage());
        KioskHost.await(() -> dialog(viewer, IFrameHotSpot.HOT_SPOT_I_FRAME_DIALOG_KEY) != null);
        WebView web = find(dialog(viewer, IFrameHotSpot.HOT_SPOT_I_FRAME_DIALOG_KEY).getWindow().getDecorView(), WebView.class);
        File shown = new File(Uri.parse(shadowOf(web).getLastLoadedUrl()).getPath());
        // Compared as UTF-8 text, so the shown page must be the decrypted info page.
        assertEquals(new String(Files.readAllBytes(new File("stubs/content/documents/102/media/info.html").toPath()), "UTF-8"),
                new String(Files.readAllBytes(shown.toPath()), "UTF-8"));
        dialog(viewer, IFrameHotSpot.HOT_SPOT_I_FRAME_DIALOG_KEY).dismiss();

        // once the decrypted copy is gone, as when the system clears the cache, it is decrypted again
        assertTrue(shown.delete());
        KioskHost.idle();
        tap(hotspot(viewer, IFrameHotSpot.class));
        // The await needs both the dialog and the file again, so the dialog only counts once the
        // copy has been written anew.
        KioskHost.await(() -> dialog(viewer, IFrameHotSpot.HOT_SPOT_I_FRAME_DIALOG_KEY) != null && shown.isFile());
        dialog(viewer, IFrameHotSpot.HOT_SPOT_I_FRAME_DIALOG_KEY).dismiss();

        // an article with no price of its own costs what its variant costs
        tap(hotspot(viewer, ArticleHotSpot.class));
        View sheet = dialog(viewer, ArticleHotSpot.HOT_SPOT_ARTICLE_DIALOG_KEY).getWindow().getDecorView();
        assertEquals(euro(9.90), text(sheet, R.id.price));
        System.out.println("Screenshot: " + screenshot(sheet, "hotspot-encrypted-article.png").getAbsolutePath());
    }

    /** Writes the view as drawn to a PNG under target/. */
    private static File screenshot(View view, String name) throws Exception {
        // Full view size in ARGB_8888; draw paints the view as it is laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so target/ must exist when the test runs.
        File file = new File("target/" + name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
