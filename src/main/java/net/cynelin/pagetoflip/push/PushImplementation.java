/*
 * Supplies the app's content for push notifications: large icon, fallback title, the activity
 * opened on tap, and a big-picture style. Payloads are JSON holding a document_id and an optional
 * page. The Context is held weakly, so each method first checks it and returns null or an empty
 * value when it is gone. Opening a notification's target also queues a sync task. getStyle
 * downloads the document logo on the calling thread through Picasso. Sound, actions and
 * onPushPayload add nothing.
 */
package net.cynelin.pagetoflip.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

import net.cynelin.pagetoflip.R;
import net.cynelin.pagetoflip.content.Document;
import net.cynelin.pagetoflip.network.SyncTask;
import net.cynelin.pagetoflip.network.SyncTaskQueue;
import net.cynelin.push.Notification;
import net.cynelin.push.PushHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class PushImplementation implements PushHandler {

    private final WeakReference<Context> contextReference;

    public PushImplementation(Context context) {
        contextReference = new WeakReference<>(context);
    }

    @Override
    public int getSmallIcon() {
        return 0;
    }

    @Override
    public Bitmap getLargeIcon() {
        Context context = contextReference.get();
        return context != null ? BitmapFactory.decodeResource(context.getResources(), R.drawable.app_icon) : null;
    }

    @Override
    public String getTitleFallback() {
        Context context = contextReference.get();
        return context != null ? context.getString(R.string.app_name) : "";
    }

    @Nullable
    @Override
    public Uri getSoundUri(@Nullable String sound) {
        return null;
    }

    @Nullable
    @Override
    public PendingIntent getPendingIntent(@Nullable String payload) {
        // Returns null when the context is gone, the payload or its document_id is absent or 0, the
        // document is unknown or not openable, or the JSON is invalid.
        try {
            Context context = contextReference.get();
            if (context != null && payload != null) {
                Bundle extras = new Bundle();
                // Parse payload, so we're able to launch the correct activity
                JSONObject jsonPayload = new JSONObject(payload);
                // optLong gives 0 when the key is missing or not numeric, and 0 is taken to mean
                // "no document".
                long dbId = jsonPayload.optLong("document_id", 0);
                if (dbId != 0) {
                    Document document = Document.get(context, dbId);
                    // The Bundle needs the app's class loader to unparcel Document later.
                    extras.setClassLoader(Document.class.getClassLoader());
                    extras.putParcelable(Document.KEY, document);
                    // Load page from payload, if present
                    int page = jsonPayload.optInt("page", -1);
                    if (page != -1) {
                        extras.putInt(Document.KEY_PAGE, page);
                    }
                    if (document != null) {
                        // A document opens if it is downloaded, has no server purchase id, or has
                        // a preview URL; a paid, undownloaded document without a preview gets no
                        // intent.
                        if (document.isDownloaded() || TextUtils.isEmpty(document.getPurchaseIdServer()) || !TextUtils.isEmpty(document.getPreviewUrl())) {
                            Intent intent = new Intent("net.cynelin.pagetoflip.VIEW");
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.setExtrasClassLoader(Document.class.getClassLoader());
                            extras.putParcelable(Document.KEY, document);
                            intent.replaceExtras(extras);
                            // A sync task with no arguments is queued every time an openable
                            // intent is built, before the notification is tapped.
                            SyncTaskQueue.getInstance().add(SyncTask.newInstance(null), context);
                            // Request code 0 with FLAG_UPDATE_CURRENT makes every such
                            // PendingIntent match the same one, so the newest notification's
                            // extras replace those of earlier ones.
                            return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    @Nullable
    public NotificationCompat.Style getStyle(Notification notification, @Nullable String payload) {
        // Any failure in parsing, document lookup or image download is caught and results in null,
        // which leaves the notification without a style.
        try {
            Context context = contextReference.get();
            if (context != null) {
                JSONObject jsonPayload = new JSONObject(payload);
                long dbId = jsonPayload.optLong("document_id", 0);
                if (dbId != 0) {
                    Document document = Document.get(context, dbId);
                    // Picasso's get() blocks until the image is loaded; the URL suffix and the
                    // transformation both use 1024 by 512.
                    return new NotificationCompat.BigPictureStyle()
                            .bigPicture(Picasso.with(context)
                                    .load(document.getLogoUrl() + "/1024/512")
                                    .transform(new InsideTransformation(1024, 512))
                                    .get())
                            .setBigContentTitle(context.getString(R.string.app_name))
                            .setSummaryText(notification.body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Nullable
    @Override
    public List<NotificationCompat.Action> getActions(@Nullable String category, @Nullable String payload) {
        return null;
    }

    @Override
    public void onPushPayload(@Nullable String payload) {
    }
}
