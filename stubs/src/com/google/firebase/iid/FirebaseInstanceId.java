/*
 * Stand-in for Firebase Instance ID: Firebase is not available here, so the device's push token
 * is made on this device, once per process and anew on each refresh, instead of being issued by
 * the Firebase server.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    private String mToken = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    /**
     * Never null here, unlike Firebase before a token is generated.
     */
    public String getToken() {
        return mToken;
    }

    /** A new token, as Firebase issues one when it refreshes the device's token. */
    void refresh() {
        mToken = UUID.randomUUID().toString();
    }
}
