/*
 * Starts whichever activity the manifest's launch intent names, after KioskHost.start, then waits
 * for the first sync's preference flag. It then keeps running the started services and rebuilding
 * two lists from the view tree, until at least two cover images have drawables or 20 s pass. It
 * idles a little longer, prints the texts it collected and renders the decor view into a PNG.
 * collect fills the lists that the loop clears each round, and allDrawn judges the images.
 */
package net.cynelin.pagetoflip;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.cynelin.pagetoflip.content.DocumentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Starts the app as Robolectric hosts it (the README's start command): the launcher activity of
 * the manifest with the real Application, the stand-in servers and the device's services. It waits
 * for the first sync and the covers, prints the texts on the screen and writes a screenshot to
 * target/kiosk-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class KioskStart {

    /**
     * Walks the tree depth-first, parent before children, so texts come out in screen-tree order.
     * A view that is not VISIBLE is skipped with its whole subtree, because its children cannot
     * show either.
     */
    private static void collect(View view, List<TextView> texts, List<ImageView> images) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty TextViews, such as blank captions, are left out of the printout.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add((TextView) view);
        }
        // Only ImageViews with the R.id.logo id count as covers; other images are ignored.
        if (view instanceof ImageView && view.getId() == R.id.logo) {
            images.add((ImageView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts, images);
            }
        }
    }

    @Test
    public void start() throws Exception {
        KioskHost.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Taking the class from the launch intent makes the test follow the manifest rather than a
        // fixed activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() drives the activity through create, start and resume and makes it visible, so
        // the decor view is laid out.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View root = activity.getWindow().getDecorView();

        // Covers are only wanted once the first sync has stored the catalogue; until then the grid
        // may be empty.
        KioskHost.await(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean(DocumentHelper.FIRST_SYNC_DONE, false));
        List<TextView> texts = new ArrayList<>();
        List<ImageView> images = new ArrayList<>();
        // The deadline does not fail the test. If it passes, the screenshot simply shows whatever
        // was drawn by then.
        long end = System.currentTimeMillis() + 20000;
        do {
            KioskHost.runStartedServices();
            Thread.sleep(100);
            // The lists are rebuilt each round because rows are added and replaced while data and
            // covers arrive.
            texts.clear();
            images.clear();
            collect(root, texts, images);
        } while (System.currentTimeMillis() < end && (images.size() < 2 || !allDrawn(images)));
        // the covers fade in
        for (int i = 0; i < 10; i++) {
            // Each idle moves the looper's clock 50 ms, so ten rounds give the fade-in 500 ms.
            KioskHost.idle();
        }

        System.out.println("The first screen of " + launcher.getSimpleName() + " shows:");
        for (TextView text : texts) {
            System.out.println("  " + text.getText());
        }
        // The bitmap takes the decor view's laid-out size; with the mdpi qualifier one dp is one
        // pixel.
        Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screenshot));
        // The path is relative to the working directory. FileOutputStream throws if the target
        // directory does not exist.
        File file = new File("target/kiosk-start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * An empty list counts as drawn; the loop's size check of at least two keeps that from ending
     * the wait early.
     */
    private static boolean allDrawn(List<ImageView> images) {
        for (ImageView image : images) {
            if (image.getDrawable() == null) {
                return false;
            }
        }
        return true;
    }
}
