/*
 * Checks the app's client record on the notify server over one push lifecycle, reading the
 * server's client list each time. clients fetches the whole map of clients by id. registered tests
 * whether the client id stored in preferences maps to a client holding the given token and only
 * the default topic. clientsWith counts the clients holding a token, so a duplicate registration
 * shows. The test turns push on at start, fires a token refresh, then turns push off and on again,
 * waiting each time until the server shows the change.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import net.cynelin.push.PushFirebaseInstanceIdService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Push on registers the device with the stand-in notify server, a token refresh updates its
 * client and push off deletes it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushRegistrationTest {
    private static final String CLIENTS = "https://notify.example/api/application/kiosk-demo/clients";
    /**
     * Preference key under which the push code keeps the id the server gave its client.
     */
    private static final String CLIENT_ID = "net.cynelin.push.Push.client_id";

    /** The clients the notify server keeps for the app, by id. */
    private static JSONObject clients() throws Exception {
        // try-with-resources closes the response; the body is a JSON object keyed by client id.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(CLIENTS).build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Whether the stored client holds the token and the default topic on the server. */
    private static boolean registered(SharedPreferences prefs, String token) throws Exception {
        // optJSONObject gives null for an id the server doesn't know, so an unregistered device
        // yields false instead of an exception.
        JSONObject client = clients().optJSONObject(prefs.getString(CLIENT_ID, ""));
        // Subscriptions are compared as JSON text, so exactly one topic "/default" matches; the
        // expected text is written with the slash escaped, as this JSON library writes it.
        return client != null && token.equals(client.getString("systemident"))
                && "[\"\\/default\"]".equals(client.getJSONArray("subscriptions").toString());
    }

    private static int clientsWith(String token) throws Exception {
        JSONObject clients = clients();
        JSONArray ids = clients.names();
        int count = 0;
        // names() returns null for an empty object, so the guard makes an empty client list count
        // 0.
        for (int i = 0; ids != null && i < ids.length(); i++) {
            count += token.equals(clients.getJSONObject(ids.getString(i)).getString("systemident")) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void pushOnRegistersTokenRefreshUpdatesPushOffDeletes() throws Exception {
        KioskHost.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // push is on from the start: one client with the device's token and the default topic
        String token = FirebaseInstanceId.getInstance().getToken();
        // Registration shows up on the server only some time after start, so this polls the
        // server.
        KioskHost.await(() -> registered(prefs, token));
        String clientId = prefs.getString(CLIENT_ID, null);
        // Exactly one client per token: start-up must not register the device twice.
        assertEquals(1, clientsWith(token));

        // This event makes the instance id service handle a token refresh; the next getToken must
        // return a different token.
        app.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setClass(app, PushFirebaseInstanceIdService.class));
        KioskHost.runStartedServices();
        String newToken = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals(token, newToken);
        KioskHost.await(() -> registered(prefs, newToken));
        // A refresh updates the existing client in place, so the stored client id stays the same.
        assertEquals(clientId, prefs.getString(CLIENT_ID, null));

        PageToFlip.setPushDisabled(app);
        // Turning push off deletes the client on the server and clears the stored id.
        KioskHost.await(() -> !clients().has(clientId));
        assertNull(prefs.getString(CLIENT_ID, null));

        PageToFlip.setPushEnabled(app);
        KioskHost.await(() -> registered(prefs, newToken));
        // Turning push on again creates a new client with a new id, and the count checks that the
        // old one was not left alongside it.
        assertNotEquals(clientId, prefs.getString(CLIENT_ID, null));
        assertEquals(1, clientsWith(newToken));
    }
}
