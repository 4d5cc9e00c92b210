/*
 * Callbacks through which the app shapes the notifications Push builds and receives background
 * payloads. All except onPushPayload run on the notification-building thread; returning null, or
 * zero for the small icon, leaves that part unset or to Push's fallback.
 */
package net.cynelin.push;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import java.util.List;

public interface PushHandler {

    /**
     * Return Uri.EMPTY for no sound; null lets the literal default use the system sound.
     */
    @Nullable
    Uri getSoundUri(@Nullable String sound);

    @DrawableRes
    int getSmallIcon();

    Bitmap getLargeIcon();

    String getTitleFallback();

    @Nullable
    PendingIntent getPendingIntent(@Nullable String payload);

    @Nullable
    NotificationCompat.Style getStyle(Notification notification, @Nullable String payload);

    @Nullable
    List<NotificationCompat.Action> getActions(@Nullable String category, @Nullable String payload);

    void onPushPayload(@Nullable String payload);
}
