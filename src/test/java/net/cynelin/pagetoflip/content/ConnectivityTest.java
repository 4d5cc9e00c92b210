/*
 * Starts the kiosk with the network routed through a socket that never answers, so the first sync
 * fails, stays queued and enables ConnectivityChangedReceiver. With the network restored, a
 * connectivity broadcast makes the queued sync run again, which sets FIRST_SYNC_DONE and disables
 * the receiver.
 */
package net.cynelin.pagetoflip.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import java.net.ProxySelector;
import java.net.ServerSocket;

import net.cynelin.pagetoflip.KioskHost;
import net.cynelin.pagetoflip.network.ConnectivityChangedReceiver;
import net.cynelin.pagetoflip.network.SyncTaskQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * A sync that fails while the network is down runs again when the connectivity comes back.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConnectivityTest {

    @Test
    public void failedSyncRunsAgainWhenTheConnectionReturns() throws Exception {
        KioskHost.start();
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        ComponentName receiver = new ComponentName(app, ConnectivityChangedReceiver.class);
        // the network is down: the sync's request is never answered and times out
        ProxySelector online = ProxySelector.getDefault();
        // Port 0 lets the system pick any free port, and nothing ever reads from this socket.
        try (ServerSocket down = new ServerSocket(0)) {
            ProxySelector.setDefault(KioskHost.networkThrough(down));
            // The receiver being enabled is the sign that the failed sync was seen, and the proxy
            // is reset in finally so that a failed wait still leaves the network restored.
            KioskHost.await(() -> app.getPackageManager().getComponentEnabledSetting(receiver)
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        } finally {
            ProxySelector.setDefault(online);
        }
        // Runs the services started so far before the queue and the preference are checked.
        KioskHost.runStartedServices();
        assertFalse(prefs.getBoolean(DocumentHelper.FIRST_SYNC_DONE, false));
        // Exactly one task waits in the queue: the failed sync.
        assertEquals(1, SyncTaskQueue.getInstance().size());

        // ConnectivityChangedReceiver is enabled at this point, so it receives this broadcast.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        KioskHost.await(() -> prefs.getBoolean(DocumentHelper.FIRST_SYNC_DONE, false));
        // Once the sync succeeds the receiver is switched off again, so later connectivity changes
        // no longer start syncs.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
    }
}
