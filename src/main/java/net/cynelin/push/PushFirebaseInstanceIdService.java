/*
 * Forwards each Firebase token refresh to Push, which sends the new token if it changed.
 */
package net.cynelin.push;

import com.google.firebase.iid.FirebaseInstanceIdService;

public class PushFirebaseInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();
        Push.onTokenRefresh();
    }
}
