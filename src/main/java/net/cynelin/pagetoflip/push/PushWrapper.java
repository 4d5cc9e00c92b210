/*
 * Bridges the app to the push library, and is built only when the library's Push class can be
 * loaded; otherwise every static method does nothing. An enabled flag is persisted in default
 * shared preferences (true when never set). When it is on, Push is initialised with an identifier
 * read from manifest metadata and the topic "default" is subscribed. As the library's handler it
 * forwards each callback to an optional delegate set through setPushHandler, and for each payload
 * it also queues a sync task. synchronizePushState must run first: it loads the flag and stores
 * the context that onPushPayload needs to queue syncs.
 */
package net.cynelin.pagetoflip.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.List;

import net.cynelin.pagetoflip.network.SyncTask;
import net.cynelin.pagetoflip.network.SyncTaskQueue;
import net.cynelin.push.Notification;
import net.cynelin.push.Push;
import net.cynelin.push.PushHandler;

public class PushWrapper implements PushHandler {

    private static final String META_PUSH_IDENT = "net.cynelin.pagetoflip.PUSH_INDENT";
    private static final String PREFS_KEY_PUSH_ENABLED =
            "net.cynelin.pagetoflip.PREFS_KEY_PUSH_ENABLED";

    /**
     * Evaluated once when the class loads; isLibraryAvailable catches only ClassNotFoundException.
     */
    private static final PushWrapper instance = isLibraryAvailable() ? new PushWrapper() : null;

    private boolean enabled;

    private WeakReference<Context> contextReference;

    private PushHandler pushHandler;

    public static boolean isPushEnabled() {
        // Reads the in-memory flag, which stays false until synchronizePushState or setPushEnabled
        // has run.
        return instance != null && instance.isPushEnabledInternal();
    }

    public static void setPushEnabled(Context context, boolean enabled) {
        if (instance != null) {
            instance.setPushEnabledInternal(context, enabled);
        }
    }

    public static void synchronizePushState(Context context) {
        if (instance != null) {
            instance.synchronizePushStateInternal(context);
        }
    }

    public static void setPushHandler(PushHandler pushHandler) {
        if (instance != null) {
            instance.pushHandler = pushHandler;
        }
    }

    private static boolean isLibraryAvailable() {
        boolean pushAvailable = false;
        try {
            Class.forName("net.cynelin.push.Push");
            pushAvailable = true;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return pushAvailable;
    }

    private boolean isPushEnabledInternal() {
        return this.enabled;
    }

    /**
     * The preference is written on every call, but Push is started only on a false-to-true change
     * and deleted only on a true-to-false change.
     */
    private synchronized void setPushEnabledInternal(Context context, boolean enabled) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(PREFS_KEY_PUSH_ENABLED, enabled).apply();
        if (enabled) {
            if (!this.enabled) {
                // Set before enableInternal because that method acts only when the flag is true;
                // it may set it back to false while the stored preference stays true.
                this.enabled = true;
                enableInternal(context);
            }
        } else {
            if (this.enabled) {
                Push.delete();
                this.enabled = false;
            }
        }
    }

    private void synchronizePushStateInternal(Context context) {
        // The application context is stored so the weak reference outlives any single activity.
        contextReference = new WeakReference<>(context.getApplicationContext());
        enabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(PREFS_KEY_PUSH_ENABLED, true);
        // If push service was enabled before
        enableInternal(context);
    }

    private void enableInternal(Context context) {
        if (enabled) {
            try {
                // Enable service
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    final ApplicationInfo info = packageManager.getApplicationInfo(
                            context.getPackageName(),
                            PackageManager.GET_META_DATA
                    );
                    // Missing metadata returns with the flag still true, while an empty identifier
                    // below turns it off.
                    if (info == null || info.metaData == null) {
                        Log.e("PushWrapper", "info == null || info.metaData == null");
                        return;
                    }
                    String ident = info.metaData.getString(META_PUSH_IDENT);
                    if (!TextUtils.isEmpty(ident)) {
                        // Passing this makes the library call the delegating methods below.
                        Push.init(context, ident, this);
                        Push.subscribeTopic("default");
                    } else {
                        enabled = false;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Only the in-memory flag is cleared here; the stored preference is unchanged.
                enabled = false;
            }
        }
    }

    @Override
    public int getSmallIcon() {
        // Without a delegate each callback returns the same neutral value it would get from a
        // context-less PushImplementation: 0, null or an empty string.
        return pushHandler != null ? pushHandler.getSmallIcon() : 0;
    }

    @Override
    public Bitmap getLargeIcon() {
        return pushHandler != null ? pushHandler.getLargeIcon() : null;
    }

    @Override
    public String getTitleFallback() {
        return pushHandler != null ? pushHandler.getTitleFallback() : "";
    }

    @Override
    public Uri getSoundUri(String sound) {
        return pushHandler != null ? pushHandler.getSoundUri(sound) : null;
    }

    @Override
    public PendingIntent getPendingIntent(String payload) {
        return pushHandler != null ? pushHandler.getPendingIntent(payload) : null;
    }

    @Override
    @Nullable
    public NotificationCompat.Style getStyle(Notification notification, @Nullable String payload) {
        return pushHandler != null ? pushHandler.getStyle(notification, payload) : null;
    }

    @Override
    public List<NotificationCompat.Action> getActions(String category, String payload) {
        return pushHandler != null ? pushHandler.getActions(category, payload) : null;
    }

    @Override
    public void onPushPayload(String payload) {
        if (pushHandler != null) {
            pushHandler.onPushPayload(payload);
        }
        // contextReference is null until synchronizePushState runs, so earlier payloads queue no
        // sync.
        Context context = contextReference == null ? null : contextReference.get();
        if (context != null) {
            Bundle args = new Bundle();
            // The raw payload string is passed to the sync task under the key "payload".
            args.putString("payload", payload);
            SyncTaskQueue
                    .getInstance()
                    .add(SyncTask.newInstance(args), context);
        }
    }
}
