/*
 * Starts the app under Robolectric and checks what the start leaves behind. That is an injection
 * graph that fills a fragment's provider, the API key and server read from the manifest, one
 * queued sync with its service started, and a tracker. It then removes the API key from the
 * manifest's metadata and expects a second init to fail.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;

import net.cynelin.pagetoflip.network.SyncTaskQueue;
import net.cynelin.pagetoflip.network.SyncTaskService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStartTest {

    @Test
    public void applicationStartsAsTheManifestDeclares() throws Exception {
        KioskHost.start();
        Application app = (Application) RuntimeEnvironment.getApplication();

        // the graph of the four modules injects a fragment
        BrowserFragment fragment = new BrowserFragment();
        app.inject(fragment);
        assertNotNull(fragment.mBrowserComponentProvider);

        // PageToFlip.init read the manifest and queued the first sync
        assertEquals("kiosk-demo", PageToFlip.getApiKey());
        assertEquals("http://titanic.cynelin.net/distserver", PageToFlip.getServer());
        assertEquals(1, SyncTaskQueue.getInstance().size());
        boolean syncStarted = false;
        // Looks through every service start the app made for one whose component is the sync
        // service; intents without a component are skipped.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            syncStarted |= started.getComponent() != null
                    && SyncTaskService.class.getName().equals(started.getComponent().getClassName());
        }
        assertTrue(syncStarted);
        assertNotNull(app.getTracker());

        // The package info Robolectric keeps is mutable, so removing the key here changes what the
        // next init reads from the manifest.
        ApplicationInfo info = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        info.metaData.remove("net.cynelin.pagetoflip.API_KEY");
        try {
            PageToFlip.init(app);
            fail("an app without API key must not start");
        } catch (IllegalStateException e) {
            // Checks the message as well as the type, so an unrelated IllegalStateException fails
            // the test.
            assertTrue(e.getMessage().contains("API Key not found in manifest"));
        }
    }
}
