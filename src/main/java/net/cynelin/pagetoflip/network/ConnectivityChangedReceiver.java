/*
 * A one-shot connectivity receiver. When a broadcast arrives while the active network is
 * connected, it starts SyncTaskQueue and then disables its own component, so no further broadcasts
 * reach it until enable is called again. enable and disable switch the component through
 * PackageManager with DONT_KILL_APP, which keeps the app process alive.
 */
package net.cynelin.pagetoflip.network;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // When the device is offline nothing happens and the component stays enabled, so the next
        // connectivity broadcast is checked again.
        if(isOnline(context)) {
            try {
                SyncTaskQueue.startWith(context);
            } finally {
                // The receiver is disabled in finally, so it switches itself off even if starting
                // the queue throws.
                disable(context);
            }
        }
    }

    public static void enable(Context context) {
        PackageManager pm = context.getPackageManager();

        ComponentName connectivityReceiver = new ComponentName(context, ConnectivityChangedReceiver.class);
        pm.setComponentEnabledSetting(connectivityReceiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void disable(Context context) {
        PackageManager pm = context.getPackageManager();

        ComponentName connectivityReceiver = new ComponentName(context, ConnectivityChangedReceiver.class);
        pm.setComponentEnabledSetting(connectivityReceiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return (networkInfo != null && networkInfo.isConnected());

    }
}
