/*
 * Request body and stored form of the client registration: Gson serialises these fields by name,
 * so renaming one changes the JSON sent to the service and how stored copies are read.
 */
package net.cynelin.push;

import android.text.TextUtils;

import java.util.ArrayList;

public class PushToken {

    final String system;
    final Object systemSubscriptionInfo;
    final ArrayList<String> subscriptions;
    String systemident;

    public PushToken() {
        this.system = "firebase";
        this.systemSubscriptionInfo = new Object();
        subscriptions = new ArrayList<>();
    }

    public void setDeviceToken(String deviceToken) {
        this.systemident = deviceToken;
    }

    /**
     * Two null tokens count as the same, so a token Firebase has not yet issued causes no update.
     */
    public boolean sameToken(String deviceToken) {
        return (systemident == null && deviceToken == null || (systemident != null && systemident.equals(deviceToken)));
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(systemident);
    }

}
