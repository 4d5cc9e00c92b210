/*
 * Drives the app's push message handling under Robolectric and checks the notification that
 * results. startAndSync boots the app through KioskHost and waits for the sync queue to drain.
 * deliver builds the messaging intent the push service receives and runs it, and notifications
 * reads the posted notifications from the shadow manager. A message with a notification and a
 * document payload must post a notification whose tap opens the viewer at that document and page.
 * A message without a payload must post one that opens the browser. PushSyncTest reuses these
 * helpers.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.SyncTaskQueue;
import net.cynelin.push.PushFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * A push message with a notification posts one whose tap opens the payload's document.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushMessageTest {

    /** Starts the app and waits until its first sync is done and its result broadcast. */
    static android.app.Application startAndSync() throws Exception {
        KioskHost.start();
        // An empty SyncTaskQueue means the first sync and anything it queued are done, so document
        // 101 is known before a message refers to it.
        KioskHost.await(() -> SyncTaskQueue.getInstance().size() == 0);
        return RuntimeEnvironment.getApplication();
    }

    /** A push message (data as key, value, ...) as the device's push service hands it to the app. */
    static void deliver(Context context, String collapseKey, String... data) throws Exception {
        // Mimics what the messaging library hands its service: the action it listens for, a sender
        // on the default topic and the collapse key, whose hashCode the test later uses as the
        // notification id.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(context, PushFirebaseMessagingService.class)
                .putExtra("from", "/topics/default").putExtra("collapse_key", collapseKey);
        // data must have an even length, as key then value; {"notification", json, "payload",
        // json} gives two extras, and an odd length makes data[i + 1] run past the end.
        for (int i = 0; i < data.length; i += 2) {
            message.putExtra(data[i], data[i + 1]);
        }
        // Under Robolectric startService only records the intent, so runStartedServices is called
        // right after it.
        context.startService(message);
        KioskHost.runStartedServices();
    }

    static ShadowNotificationManager notifications(Context context) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void messageNotificationOpensItsDocumentAtItsPage() throws Exception {
        android.app.Application app = startAndSync();
        deliver(app, "welcome", "notification", "{\"title\":\"Welcome\",\"body\":\"Read the guide\",\"sound\":\"default\"}",
                "payload", "{\"document_id\":101,\"page\":3}");
        // The notification can appear after deliver returns, so the test polls for the id
        // "welcome".hashCode() before reading it.
        KioskHost.await(() -> notifications(app).getNotification("welcome".hashCode()) != null);

        Notification notification = notifications(app).getNotification("welcome".hashCode());
        assertEquals("Welcome", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Read the guide", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A "sound" of "default" in the notification JSON must come out as the system's default
        // notification ringtone.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), notification.sound);
        // the document's cover as big picture
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));

        // The shadow PendingIntent yields the intent that a tap would send.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // Resolving through the package manager checks that the tap really reaches CurlActivity,
        // whether the intent names it or not.
        assertEquals(CurlActivity.class.getName(), app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
        // Without the app's class loader, unmarshalling the Document extra can fail with a
        // class-not-found error.
        tap.setExtrasClassLoader(Document.class.getClassLoader());
        assertEquals(101, ((Document) tap.getParcelableExtra("DOCUMENT_KEY")).getId());
        assertEquals(3, tap.getIntExtra("DOCUMENT_PAGE", -1));

        // a message without a payload opens the app
        deliver(app, "news", "notification", "{\"title\":\"News\"}");
        KioskHost.await(() -> notifications(app).getNotification("news".hashCode()) != null);
        tap = shadowOf(notifications(app).getNotification("news".hashCode()).contentIntent).getSavedIntent();
        // Reading getComponent directly requires this tap intent to be explicit; a null component
        // would throw here.
        assertEquals(CategoryBrowser.class.getName(), tap.getComponent().getClassName());
    }
}
