/*
 * Checks a background push whose payload names the sync action. It runs a sync, and while the
 * browser is not in front it posts a notification on id 0 and advances the document's
 * version_notify in the content provider. The test resets the Welcome Guide's version_notify to 0
 * so the sync has something to report. It delivers the same payload once with the browser resumed
 * and once after stopping it. A last message names a downloaded document whose cover can't be
 * fetched and must still notify its text.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import net.cynelin.pagetoflip.network.SyncTaskQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A background push payload runs a sync whose result SyncFinishedReceiver notifies, unless the
 * browser is in front.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushSyncTest {
    /**
     * Row 101 of the documents provider, the Welcome Guide.
     */
    private static final Uri WELCOME_GUIDE = Uri.parse("content://net.cynelin.pagetoflip.documents/documents/101");

    private static int notifiedVersion(Context context) {
        // Assumes the row exists; with no row, moveToFirst returns false and getInt throws.
        try (Cursor cursor = context.getContentResolver().query(WELCOME_GUIDE, new String[]{"version_notify"}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    @Test
    public void backgroundPayloadSyncsAndNotifiesTheCountsUnlessTheBrowserIsInFront() throws Exception {
        android.app.Application app = PushMessageTest.startAndSync();
        ShadowNotificationManager notifications = PushMessageTest.notifications(app);
        // setup() runs create, start and resume, so the browser is in front for the first
        // delivery.
        ActivityController<CategoryBrowser> browser = Robolectric.buildActivity(CategoryBrowser.class).setup();
        // the user was not told of the server's version of the Welcome Guide
        ContentValues values = new ContentValues();
        values.put("version_notify", 0);
        // With version_notify at 0, the server's current version counts as not yet told to the
        // user.
        app.getContentResolver().update(WELCOME_GUIDE, values, null, null);

        String[] payload = {"background", "true", "payload", "{\"action\":\"net.cynelin.pagetoflip.SYNC\"}"};
        PushMessageTest.deliver(app, "sync", payload);
        // Nothing should be posted here, so the wait is for the sync queue to drain rather than
        // for a notification.
        KioskHost.await(() -> SyncTaskQueue.getInstance().size() == 0);
        // the browser in front took the sync's result: nothing notified
        assertEquals(0, notifiedVersion(app));
        assertTrue(notifications.getAllNotifications().isEmpty());

        // Pausing and stopping takes the browser out of front, so the same payload must now
        // produce a notification.
        browser.pause().stop();
        PushMessageTest.deliver(app, "sync", payload);
        KioskHost.await(() -> notifications.getNotification(0) != null);
        Notification notification = notifications.getNotification(0);
        assertEquals(app.getString(R.string.notification_new_document),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // version_notify is now 1, recording that the user was told of this version.
        assertEquals(1, notifiedVersion(app));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(CategoryBrowser.class.getName(), tap.getComponent().getClassName());

        // a message on a downloaded document whose cover can not be had is notified as text
        values = new ContentValues();
        values.put("_id", 998);
        values.put("title", "Kept");
        values.put("downloaded", true);
        values.put("logo", "http://titanic.cynelin.net/distserver/rest/cover/998");
        app.getContentResolver().insert(Uri.parse("content://net.cynelin.pagetoflip.documents/documents"), values);
        // Another notification on id 0 replaces the earlier one, so the wait below checks the text
        // rather than presence.
        PushMessageTest.deliver(app, "sync", "background", "true", "payload", "{\"message\":\"Read it\",\"document_id\":998}");
        // String.valueOf turns a missing text into "null" instead of throwing while polling.
        KioskHost.await(() -> "Read it".equals(String.valueOf(notifications.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
    }
}
