/*
 * Receives Firebase messages, logs the sender and data, and hands the collapse key and data map to
 * Push, which builds any notification and delivers background payloads; before Push.init it drops
 * them.
 */
package net.cynelin.push;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = PushFirebaseMessagingService.class.getSimpleName();

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "remoteMessage From: " + remoteMessage.getFrom());

        Map<String, String> data = remoteMessage.getData();
        Log.e(TAG, "remoteMessage data: " + data);

        Push.onMessage(remoteMessage.getCollapseKey(), data);
    }
}
