/*
 * Checks the access-code login against a started host. Document 102 is absent after the first sync
 * and appears once a good login has triggered a new sync. The issued token is stored in the
 * preferences and returned by HeaderProvider for X-AccessCode. A wrong password removes the stored
 * login but keeps the token. A refused login followed by a good one in the queue still yields a
 * new token and leaves the queue empty. The token read after the first login is kept and used by
 * the later checks, so the steps depend on their order.
 */
package net.cynelin.pagetoflip.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.cynelin.pagetoflip.KioskHost;
import net.cynelin.pagetoflip.network.HeaderProvider;
import net.cynelin.pagetoflip.network.LoginTask;
import net.cynelin.pagetoflip.network.LoginTaskQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The access-code login: the token is stored, later requests carry it, bad credentials are
 * forgotten.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LoginTest {

    @Test
    public void accessCodeLoginUnlocksPrivateDocumentsAndBadCredentialsAreForgotten() throws Exception {
        KioskHost.start();
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        KioskHost.await(() -> prefs.getBoolean(DocumentHelper.FIRST_SYNC_DONE, false));
        // Null before any login shows that the first sync, made without a token, does not list the
        // private document.
        assertNull(Document.get(app, 102));

        LoginTaskQueue.getInstance().add(LoginTask.newInstance(app, "demo", "secret"), app);
        // the login queues a sync, which carries the token and so lists the private document
        KioskHost.await(() -> Document.get(app, 102) != null);
        String token = prefs.getString(LoginTask.PREF_KEY_ACCESS_TOKEN, null);
        assertEquals(token, HeaderProvider.getHeaderField("X-AccessCode"));
        assertEquals("PRIVATE", Document.get(app, 102).getAccessLevel());

        LoginTaskQueue.getInstance().add(LoginTask.newInstance(app, "demo", "wrong"), app);
        // The removal of the stored login is the sign that the refused login was handled. The
        // check below then shows that the earlier token survived the refusal.
        KioskHost.await(() -> !prefs.contains(LoginTask.PREF_KEY_LOGIN));
        assertEquals(token, prefs.getString(LoginTask.PREF_KEY_ACCESS_TOKEN, null));

        // a refused login does not hold up the one queued after it
        LoginTaskQueue.getInstance().add(LoginTask.newInstance(app, "demo", "wrong"), app);
        LoginTaskQueue.getInstance().add(LoginTask.newInstance(app, "demo", "secret"), app);
        // Only the good login queued second can replace the captured token, so a new value shows
        // it ran after the refused one.
        KioskHost.await(() -> !token.equals(prefs.getString(LoginTask.PREF_KEY_ACCESS_TOKEN, null)));
        assertEquals(0, LoginTaskQueue.getInstance().size());
    }
}
