/*
 * Turns push payloads and sync results into a single status-bar notification. After the parent
 * receiver's work, and only when push is enabled, a payload with a message is handled first. It
 * links to a document when one is given and can be opened, and to the app's launch screen
 * otherwise. When no payload message was handled, counts of updated and new documents produce a
 * summary text, provided the payload marks the action as sync. Notifications are built on a
 * background thread, with a large picture from the document logo when one is given.
 */
package net.cynelin.pagetoflip;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;

import java.io.IOException;

import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.SyncTaskService;
import net.cynelin.pagetoflip.push.InsideTransformation;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncFinishedReceiver extends GenerateDefaultLanguageReceiver {

    /**
     * The payload key and value that handleUpdates requires before it posts a count summary.
     */
    public static final String ACTION_KEY = "action";
    public static final String SYNC_VALUE = "net.cynelin.pagetoflip.SYNC";

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        if (PageToFlip.isPushEnabled()) {
            boolean isHandled = false;
            if (intent.hasExtra("payload")) {
                isHandled = handleData(context, intent.getStringExtra("payload"));
            }
            // Counts are used only when the payload was not handled. That covers a missing
            // payload, one without a message and one that is not valid JSON. A missing count extra
            // reads as 0.
            if (!isHandled
                    && (intent
                            .hasExtra(SyncTaskService.EXTRA_NUM_UPDATED)
                            || intent
                                    .hasExtra(SyncTaskService.EXTRA_NUM_NEW))) {
                handleUpdates(
                        context,
                        intent.getIntExtra(SyncTaskService.EXTRA_NUM_UPDATED,
                                0),
                        intent.getIntExtra(SyncTaskService.EXTRA_NUM_NEW, 0),
                        intent.getStringExtra("payload"));
            }
        }
    }

    /**
     * Returns true exactly when a notification was posted. A JSON error before posting is reported
     * and yields false, which lets the caller try the counts.
     */
    private boolean handleData(Context context, String payload) {
        boolean isHandled = false;
        try {
            JSONObject data = new JSONObject(payload);
            String message = data.optString("message");
            if (!TextUtils.isEmpty(message)) {
                Intent appIntent;
                Bundle extras = new Bundle();
                long id = data.optLong("document_id", 0);
                // A document_id of 0, or no document_id at all, skips the document link.
                if (id != 0) {
                    Document document = Document.get(context, id);
                    // The class loader lets the Document parcelable be read back out of these
                    // extras.
                    extras.setClassLoader(Document.class.getClassLoader());
                    extras.putParcelable(Document.KEY, document);
                    // A page of -1, or no page at all, adds no page extra.
                    final int page = data.optInt("page", -1);
                    if (page != -1) {
                        extras.putInt(Document.KEY_PAGE, page);
                    }
                    // The document link is used only when the document exists and is downloaded,
                    // has no server purchase id or has a preview URL. Otherwise the message is
                    // still posted, but it opens the launch screen.
                    if (document != null
                            && (document.isDownloaded()
                                    || TextUtils.isEmpty(document
                                            .getPurchaseIdServer()) || !TextUtils
                                        .isEmpty(document.getPreviewUrl()))) {

                        postNotification(
                                context,
                                message,
                                "net.cynelin.pagetoflip.VIEW",
                                extras, document.getLogoUrl());
                        isHandled = true;
                    }
                }
                if (!isHandled) {
                    final PackageManager pm = context.getPackageManager();
                    appIntent = pm.getLaunchIntentForPackage(context
                            .getPackageName());
                    postNotification(context, message, appIntent, null);
                    isHandled = true;
                }
            }
        } catch (JSONException e) {
            PageToFlip.onError(e);
        }
        return isHandled;
    }

    /**
     * Posts nothing unless the payload is valid JSON whose action equals SYNC_VALUE and at least
     * one count is positive. Any error during that check is reported and ends the call.
     */
    private void handleUpdates(Context context, int updated, int added,
            String payload) {
        try {
            if (TextUtils.isEmpty(payload)) {
                return;
            }
            JSONObject data = new JSONObject(payload);
            if (!SYNC_VALUE.equals(data.optString(ACTION_KEY))) {
                return;
            } else if (updated <= 0 && added <= 0) {
                return;
            }
        } catch (Throwable t) {
            t.printStackTrace();
            PageToFlip.onError(t);
            return;
        }
        Document.setNotified(context);

        // The text is picked from the two counts. For example, updated 3 and added 2 gives the
        // string carrying both counts, updated 1 and added 0 gives the single-update text, and
        // updated 0 and added 4 gives the new-documents text with 4.
        String message = "";
        if (updated > 1 && added > 1) {
            message = context.getString(
                    R.string.notification_new_documents_and_updates_s, updated,
                    added);
        } else if (updated > 1 && added == 1) {
            message = context.getString(
                    R.string.notification_new_document_and_updates_s, updated);
        } else if (updated > 1 && added == 0) {
            message = context.getString(R.string.notification_updates_s,
                    updated);
        } else if (updated == 1 && added == 0) {
            message = context.getString(R.string.notification_update);
        } else if (updated == 1 && added == 1) {
            message = context.getString(R.string.notification_new_document_and_update);
        } else if (updated == 1 && added > 1) {
            message = context.getString(
                    R.string.notification_new_documents_and_update_s, added);
        } else if (updated == 0 && added == 1) {
            message = context.getString(R.string.notification_new_document);
        } else if (updated == 0 && added > 1) {
            message = context.getString(R.string.notification_new_documents_s, added);
        }

        final PackageManager pm = context.getPackageManager();
        Intent appIntent = pm.getLaunchIntentForPackage(context
                .getPackageName());
        postNotification(context, message, appIntent, null);
    }

    /**
     * Builds the in-app intent for an action string. The given extras replace any already on the
     * intent, and FLAG_ACTIVITY_CLEAR_TOP clears activities above an existing instance of the
     * target. The class loader lets the receiving side unparcel the Document.
     */
    private void postNotification(Context context, String message,
            String action, Bundle extras, String defaultImageUrl) {
        Intent appIntent = new Intent(action);
        if (extras != null) {
            appIntent.replaceExtras(extras);
        }
        appIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        appIntent.setExtrasClassLoader(Document.class.getClassLoader());
        postNotification(context, message, appIntent, defaultImageUrl);
    }

    private void postNotification(final Context context,
            final String message, final Intent appIntent, final String logoUrl) {
        // The work runs on a new thread because Picasso's get() loads the image synchronously and
        // refuses to run on the main thread.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Request code 0 with FLAG_UPDATE_CURRENT reuses any pending intent matching
                    // this intent and overwrites its extras. An earlier notification with an equal
                    // intent therefore opens with the newest extras.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            context, 0, appIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    NotificationCompat.Style style;
                    if (TextUtils.isEmpty(logoUrl)) {
                        style = new NotificationCompat.BigTextStyle()
                                .bigText(message).setBigContentTitle(
                                        context.getString(R.string.app_name));
                    } else {
                        // The logo URL is fetched with /1024/512 appended and passed through
                        // InsideTransformation with the same sizes. The picture fills the expanded
                        // view, with the message as its summary.
                        style = new NotificationCompat.BigPictureStyle()
                                .bigPicture(
                                        Picasso.with(context).load(logoUrl + "/1024/512")
                                                .transform(new InsideTransformation(1024, 512))
                                                .get())
                                .setBigContentTitle(context.getString(R.string.app_name))
                                .setSummaryText(message);
                    }

                    Notification notification = new NotificationCompat.Builder(
                            context)
                            .setContentText(message)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setStyle(style)
                            .setContentIntent(pendingIntent)
                            .setAutoCancel(true)
                            .setLargeIcon(
                                    BitmapFactory.decodeResource(
                                            context.getResources(),
                                            R.drawable.app_icon))
                            .setSmallIcon(R.drawable.app_icon).build();
                    NotificationManager nm = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // The notification id is always 0, so each new notification replaces the one
                    // before it.
                    nm.notify(0, notification);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Without its image the message is still posted, as text.
                    postNotification(context, message, appIntent, null);
                }
            }
        }).start();
    }

}
