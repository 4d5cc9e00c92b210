/*
 * Registers the device's Firebase token and its topic subscriptions as a client of a remote
 * notification service, and turns incoming data messages into system notifications. The client id,
 * the token JSON and the auto-sync flag are kept in the default SharedPreferences, so a new
 * process resumes the same client. Push is the OkHttp callback for every request it sends, so
 * onResponse and onFailure handle creates, updates and deletes alike. The creating and
 * sendAfterCreate flags keep a change made during a create from posting a second client. init must
 * run first: the public statics throw RuntimeException without it, while the Firebase-driven entry
 * points ignore the call.
 */
package net.cynelin.push;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Push implements Callback {

    /**
     * Preference keys are prefixed with the class name to keep them apart from the app's own keys
     * in the shared default preferences.
     */
    private static final String CLIENT_ID = Push.class.getName() + ".client_id";
    private static final String PUSH_TOKEN = Push.class.getName() + ".push_token";
    private static final String AUTO_SYNC = Push.class.getName() + ".auto_sync";

    /**
     * Format templates filled with ident and, for update and delete, with the stored client id.
     */
    private static final String POST_URL = "https://notify.example/api/application/%s/clients";
    private static final String PUT_URL = "https://notify.example/api/application/%s/clients/%s";
    private static final String DELETE_URL = "https://notify.example/api/application/%s/clients/%s";

    private static final String KEY_BACKGROUND = "background";
    private static final String KEY_NOTIFICATION = "notification";
    private static final String KEY_PAYLOAD = "payload";
    private static Push instance;

    /**
     * One client serves all calls, so deleteInternal can cancel every queued or running request
     * through its dispatcher.
     */
    private OkHttpClient client = new OkHttpClient.Builder().followRedirects(true).followSslRedirects(true).build();
    private Gson gson = new Gson();

    private final String ident;
    private final PushHandler pushHandler;

    private PushToken pushToken;
    private String clientId;
    private WeakReference<Context> contextReference;
    /**
     * Becomes false only in delete, which also stores it in preferences; any subscribe or
     * unsubscribe sets it back to true.
     */
    private boolean autoSync;
    private SharedPreferences prefs;
    /**
     * True while a POST that creates the client is in flight; sendAfterCreate records any change
     * made in the meantime.
     */
    private boolean creating;
    private boolean sendAfterCreate;

    /**
     * Firebase returns null here until a token has been issued; the stored token then stays
     * invalid and nothing is sent.
     */
    private static String getToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Replaces any earlier instance; the constructor may already start a network request.
     */
    public static void init(@NonNull Context context, @NonNull String ident, @Nullable PushHandler pushHandler) {
        instance = new Push(context, ident, pushHandler);
    }

    public static void delete() {
        if (instance != null)
            instance.deleteInternal();
        else
            throw new RuntimeException("Push init not called");
    }

    public static void subscribeTopic(@NonNull String... subscriptions) {
        if (instance != null)
            instance.subscribeTopicInternal(subscriptions);
        else
            throw new RuntimeException("Push init not called");
    }

    public static void unsubscribeTopic(@NonNull String... subscriptions) {
        if (instance != null)
            instance.unsubscribeTopicInternal(subscriptions);
        else
            throw new RuntimeException("Push init not called");
    }

    @NonNull
    public static String[] getSubscriptions() {
        if (instance != null)
            return instance.getSubscriptionsInternal();
        else
            throw new RuntimeException("Push init not called");
    }

    /**
     * Called by the instance-id service; without init the refresh is dropped.
     */
    static void onTokenRefresh() {
        if (instance != null)
            instance.updateToken();
    }

    private Push(@NonNull Context context, @NonNull String ident, @Nullable PushHandler pushHandler) {
        this.contextReference = new WeakReference<>(context.getApplicationContext());
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.clientId = prefs.getString(CLIENT_ID, null);
        String pushTokenString = prefs.getString(PUSH_TOKEN, null);
        if (TextUtils.isEmpty(pushTokenString)) {
            pushToken = new PushToken();
        } else {
            pushToken = gson.fromJson(pushTokenString, PushToken.class);
        }
        this.ident = ident;
        this.pushHandler = pushHandler;
        this.autoSync = prefs.getBoolean(AUTO_SYNC, true);
        // A sync runs on start when auto-sync is on or no valid token is stored; delete removes
        // the stored token, so the next init still registers again.
        if (autoSync || !pushToken.isValid()) {
            updateToken();
        }
    }

    private void subscribeTopicInternal(@NonNull String... subscriptions) {
        autoSync = true;
        prefs.edit().putBoolean(AUTO_SYNC, true).apply();
        boolean syncNow = false;
        for (String subscription : subscriptions) {
            // Names are normalised to a leading slash, e.g. news becomes /news; empty or null
            // names are kept as given.
            if (!TextUtils.isEmpty(subscription) && !subscription.startsWith("/")) {
                subscription = "/" + subscription;
            }
            // Duplicates are skipped, so the service is contacted only when the list actually
            // changed.
            if (!pushToken.subscriptions.contains(subscription)) {
                pushToken.subscriptions.add(subscription);
                syncNow = true;
            }
        }
        if (syncNow) {
            prefs.edit().putString(PUSH_TOKEN, gson.toJson(pushToken)).apply();
            sendPushTokenInternal();
        }
    }

    private void unsubscribeTopicInternal(@NonNull String... subscriptions) {
        autoSync = true;
        prefs.edit().putBoolean(AUTO_SYNC, true).apply();
        boolean syncNow = false;
        for (String subscription : subscriptions) {
            if (!TextUtils.isEmpty(subscription) && !subscription.startsWith("/")) {
                subscription = "/" + subscription;
            }
            // remove reports whether the normalised name was present, so an unknown topic causes
            // no request.
            if (pushToken.subscriptions.remove(subscription)) {
                syncNow = true;
            }
        }
        if (syncNow) {
            prefs.edit().putString(PUSH_TOKEN, gson.toJson(pushToken)).apply();
            sendPushTokenInternal();
        }
    }

    @NonNull
    private String[] getSubscriptionsInternal() {
        return pushToken.subscriptions.toArray(new String[pushToken.subscriptions.size()]);
    }

    private synchronized void deleteInternal() {
        autoSync = false;
        // Pending and running calls are cancelled before the delete is queued; OkHttp reports each
        // cancelled call to onFailure.
        client.dispatcher().cancelAll();
        prefs.edit().remove(CLIENT_ID).remove(PUSH_TOKEN).putBoolean(AUTO_SYNC, false).apply();
        // Without a stored client id, only the local preferences are cleared.
        if (!TextUtils.isEmpty(clientId)) {
            String url = String.format(DELETE_URL, ident, clientId);
            Request request = new Request.Builder().url(url).delete().build();
            client.newCall(request).enqueue(this);
        }
    }

    private void updateToken() {
        String token = getToken();
        // Only a changed token is stored and sent; the same token after a refresh causes no
        // request.
        if (!pushToken.sameToken(token)) {
            pushToken.setDeviceToken(token);
            prefs.edit().putString(PUSH_TOKEN, gson.toJson(pushToken)).apply();
            sendPushTokenInternal();
        }
    }

    private synchronized void sendPushTokenInternal() {
        if (pushToken.isValid()) {
            // While a client is being created, a change is sent to it once its id is known, so
            // that one device makes one client.
            if (creating) {
                sendAfterCreate = true;
                return;
            }
            // An empty client id means the service has not assigned one yet, so this call creates
            // the client with a POST to the collection URL; otherwise the token is posted to the
            // client's own URL.
            creating = TextUtils.isEmpty(clientId);
            RequestBody body = RequestBody.create(MediaType.parse("application/json"), gson.toJson(pushToken));
            String url = (TextUtils.isEmpty(clientId)) ? String.format(POST_URL, ident) : String.format(PUT_URL, ident, clientId);
            Request request = new Request.Builder().url(url).post(body).build();
            client.newCall(request).enqueue(this);
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A Location header from a create names the new client; its last path segment, e.g. 42
        // from .../clients/42, becomes the stored id.
        String location = response.headers().get("Location");
        if (!TextUtils.isEmpty(location)) {
            Uri uri = Uri.parse(location);
            clientId = uri.getLastPathSegment();
            prefs.edit().putString(CLIENT_ID, clientId).apply();
        } else {
            // A failed response without Location drops the client id and the device token, so the
            // next updateToken sees a changed token and creates a new client.
            if (!response.isSuccessful()) {
                clientId = null;
                pushToken.setDeviceToken(null);
                prefs.edit().remove(CLIENT_ID).putString(PUSH_TOKEN, gson.toJson(pushToken)).apply();
            }
        }
        // Closing releases the connection, since the body is never read.
        response.close();
        // The flag is cleared under the lock, so a queued change is sent now, as an update if the
        // create returned an id.
        synchronized (this) {
            if (creating) {
                creating = false;
                if (sendAfterCreate) {
                    sendAfterCreate = false;
                    sendPushTokenInternal();
                }
            }
        }
    }

    @Override
    public synchronized void onFailure(Call call, IOException e) {
        e.printStackTrace();
        creating = false;
        pushToken.setDeviceToken(null);
        prefs.edit().putString(PUSH_TOKEN, gson.toJson(pushToken)).apply();
    }

    /**
     * Entry point for the messaging service; messages that arrive before init are dropped.
     */
    static void onMessage(String collapseKey, Map<String, String> data) {
        if (instance != null)
            instance.onMessageInternal(collapseKey, data);
    }

    private void onMessageInternal(String collapseKey, Map<String, String> data) {
        if (data != null) {
            // The notification value must be longer than two characters, so an empty JSON object
            // such as {} shows nothing.
            if (data.containsKey(KEY_NOTIFICATION) && data.get(KEY_NOTIFICATION) != null && data.get(KEY_NOTIFICATION).length() > 2) {
                // Messages sharing a collapse key replace each other's notification
                int id;
                if (TextUtils.isEmpty(collapseKey) || "do_not_collapse".equals(collapseKey)) {
                    // Without a usable collapse key, the id comes from the whole data map, so
                    // differing messages normally get separate notifications.
                    id = data.hashCode();
                } else {
                    id = collapseKey.hashCode();
                }
                sendNotification(id, data.get(KEY_NOTIFICATION), data.get(KEY_PAYLOAD));
            }

            // parseBoolean accepts only true, in any case, so any other value keeps the payload
            // from the handler.
            if (pushHandler != null && data.containsKey(KEY_BACKGROUND) && Boolean.parseBoolean(data.get(KEY_BACKGROUND))) {
                pushHandler.onPushPayload(data.get(KEY_PAYLOAD));
            }
        }
    }

    private void sendNotification(final int id, final String notificationString, final String payload) {
        // Building runs on a new thread, so handler callbacks such as loading a large icon stay
        // off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = contextReference.get();
                if (context != null) {
                    Notification notification = gson.fromJson(notificationString, Notification.class);
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setAutoCancel(true);

                    // A handler icon of zero or less falls back to the platform info icon, because
                    // a notification needs a small icon.
                    if (pushHandler != null && pushHandler.getSmallIcon() > 0) {
                        notificationBuilder.setSmallIcon(pushHandler.getSmallIcon());
                    } else {
                        notificationBuilder.setSmallIcon(android.R.drawable.ic_dialog_info);
                    }

                    if (pushHandler != null && pushHandler.getLargeIcon() != null) {
                        notificationBuilder.setLargeIcon(pushHandler.getLargeIcon());
                    }

                    if (!TextUtils.isEmpty(notification.title)) {
                        notificationBuilder.setContentTitle(notification.title);
                    } else if (pushHandler != null && pushHandler.getTitleFallback() != null) {
                        notificationBuilder.setContentTitle(pushHandler.getTitleFallback());
                    }

                    if (!TextUtils.isEmpty(notification.body)) {
                        notificationBuilder.setContentText(notification.body);
                    }

                    if (!TextUtils.isEmpty(notification.sound)) {
                        Uri soundUri = null;
                        if (pushHandler != null) {
                            soundUri = pushHandler.getSoundUri(notification.sound);
                        }
                        // The handler's sound wins; the literal default maps to the system
                        // notification sound, and Uri.EMPTY from the handler sets no sound.
                        if (soundUri == null && "default".equals(notification.sound)) {
                            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        }
                        if (soundUri != null && !soundUri.equals(Uri.EMPTY)) {
                            notificationBuilder.setSound(soundUri);
                        }
                    }

                    PendingIntent pendingIntent = null;
                    if (pushHandler != null) {
                        pendingIntent = pushHandler.getPendingIntent(payload);
                        NotificationCompat.Style style = pushHandler.getStyle(notification, payload);
                        if (style != null) {
                            notificationBuilder.setStyle(style);
                        }
                    }

                    if (pendingIntent == null) {
                        // getLaunchIntentForPackage returns null when the app has no launcher
                        // activity; the notification then opens nothing.
                        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        if (intent != null) {
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // The notification id doubles as the request code, so each
                            // notification keeps its own pending intent; FLAG_ONE_SHOT lets it
                            // fire once.
                            pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT);
                        }
                    }

                    notificationBuilder.setContentIntent(pendingIntent);

                    if (pushHandler != null) {
                        List<NotificationCompat.Action> actions = pushHandler.getActions(notification.category, payload);
                        if (actions != null) {
                            for (NotificationCompat.Action action : actions) {
                                notificationBuilder.addAction(action);
                            }
                        }
                    }

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Posting with an id already in use replaces that notification, which is how
                    // collapse keys merge messages.
                    notificationManager.notify(id, notificationBuilder.build());
                }
            }
        }).start();
    }
}
