package net.cynelin.pagetoflip;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.util.Pair;

import com.android.vending.billing.InAppBillingService;

import java.lang.reflect.Method;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowInstrumentation;

/**
 * The device's part under Robolectric: the Play store's billing service is installed before the
 * app starts, the device is an emulator (so the sync's ping is skipped), and the services the app
 * starts are run, and so are the DownloadManager's downloads. Test classes using it need a lazy
 * application (@LazyApplication(LazyLoad.ON)), so that start() runs before Application.onCreate.
 */
public final class KioskHost {
    /**
     * The action the billing service is bound with; start() registers an intent filter for it.
     */
    public static final String BILLING_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

    /**
     * Keyed by service class name and kept across calls, so a running service gets later start
     * commands instead of a new instance. Cleared in start().
     */
    private static final Map<String, ServiceController<? extends Service>> sRunning = new HashMap<>();
    /**
     * Never reset, so start ids keep rising across every start() in the same JVM.
     */
    private static int sStartId;
    /** The DownloadManager requests done so far; Robolectric numbers them from 0. */
    private static long sDownloads;

    private KioskHost() {
    }

    /**
     * Installs the billing stand-in, waits for the stand-in servers and starts the app; returns the
     * billing service, on which a test may record purchases. The given products are recorded as
     * bought before the app first asks the billing service.
     */
    public static InAppBillingService start(String... purchases) throws Exception {
        // Static state would otherwise carry over from an earlier test in the same JVM.
        sRunning.clear();
        sDownloads = 0;
        ShadowBuild.setHardware("goldfish");
        InAppBillingService billing = new InAppBillingService();
        Context system = ActivityThread.currentActivityThread().getSystemContext();
        ComponentName component = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        PackageManager pm = system.getPackageManager();
        shadowOf(pm).addServiceIfNotPresent(component);
        shadowOf(pm).addIntentFilterForService(component, new IntentFilter(BILLING_ACTION));
        // The method is not public, so it is reached by reflection; if it is renamed, this fails
        // at run time with NoSuchMethodException.
        Method bind = ShadowInstrumentation.class.getDeclaredMethod("setComponentNameAndServiceForBindService",
                ComponentName.class, IBinder.class);
        bind.setAccessible(true);
        ShadowInstrumentation instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
        bind.invoke(instrumentation, component, billing.onBind(null));
        // A device does not deliver a bound service again to the same connection, as
        // Robolectric would for the billing library's second, explicit bind: that bind is left out.
        instrumentation.getUnbindableActions().add(null);
        // Each server gets up to 30 s: 300 tries, 100 ms apart.
        awaitServer("127.0.0.1", 80);
        awaitServer("127.0.0.2", 443);
        awaitServer("127.0.0.3", 443);
        // With a lazy application, this first call creates the Application, after the billing
        // service and the emulator hardware are in place.
        RuntimeEnvironment.getApplication();
        // Purchases are recorded before idle() below, the first time the main looper runs.
        for (String sku : purchases) {
            billing.recordPurchase(RuntimeEnvironment.getApplication().getPackageName(), sku);
        }
        idle();
        return billing;
    }

    /**
     * Waits until a stand-in server that the build starts (content, notify, PDF merge) accepts
     * connections.
     */
    private static void awaitServer(String host, int port) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            // A connection that opens and closes is the check; any exception counts as not
            // listening yet.
            try (Socket ignored = new Socket(host, port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("no stand-in server on " + host + ":" + port);
    }

    /**
     * Runs the main looper, with its clock 50 ms on, so that delayed work (animations, pre-draw)
     * comes due as in real time.
     */
    public static void idle() {
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        } catch (IllegalStateException e) {
            // A device gives each broadcast to a manifest receiver its own result. Robolectric sets
            // the result on the one receiver when the broadcast is sent, so of two broadcasts sent
            // (say by two syncs in a row) before the looper runs, both reach the receiver and the
            // later result is finished twice. The looper goes on.
            if (!"Broadcast already finished".equals(e.getMessage())) {
                throw e;
            }
            // Each retry moves the clock another 50 ms, and it recurses again if the exception
            // recurs.
            idle();
        }
    }

    /**
     * Runs the services the app has started, as the system would, and the main looper.
     */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        idle();
        Intent intent;
        // Taking the intent consumes it, so each start is handled once. Services started while
        // this runs are picked up by the same loop.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() == null) {
                // a bound host service, such as billing
                continue;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = sRunning.get(name);
            // A running service gets the new start command; one that stopped itself is created anew.
            if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                sRunning.put(name, controller);
            }
            // Start ids begin at 1 and only increase; flags are always 0.
            controller.withIntent(intent).startCommand(0, ++sStartId);
            // Work posted by onStartCommand runs before the next intent is taken.
            idle();
        }
        // Runs after the services, so downloads they enqueued are fetched in the same call.
        runDownloads();
    }

    /**
     * The device's DownloadManager: fetches each request the app enqueued into its destination,
     * then sends the completion broadcast.
     */
    private static void runDownloads() {
        Context app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request request;
        // sDownloads is the next unseen request id; the loop stops at the first id with no
        // request.
        while ((request = manager.getRequest(sDownloads)) != null) {
            // This id is the one carried by the completion broadcast.
            long id = sDownloads++;
            ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
            File file = new File(shadow.getDestination().getPath());
            try {
                URLConnection connection = new URL(shadow.getUri().toString()).openConnection();
                // Request headers are sent as given, as DownloadManager would send them.
                for (Pair<String, String> header : shadow.getRequestHeaders()) {
                    connection.setRequestProperty(header.first, header.second);
                }
                try (InputStream in = connection.getInputStream()) {
                    // A repeated download to the same destination overwrites the file.
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
                shadow.setTotalSize(file.length());
                shadow.setBytesSoFar(file.length());
            } catch (IOException e) {
                shadow.setStatus(DownloadManager.STATUS_FAILED);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            idle();
        }
    }

    /**
     * Runs started services and the main looper until the condition holds, for at most 20 s.
     */
    public static void await(Condition condition) throws Exception {
        // 20 s of wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            runStartedServices();
            Thread.sleep(50);
        }
        // One more pass after the condition holds lets the work it started settle.
        runStartedServices();
    }

    /**
     * A network on which every connection goes to the given server, which may never answer.
     */
    public static ProxySelector networkThrough(final ServerSocket server) {
        // Every URI goes through this proxy whatever its scheme; connectFailed does nothing, so
        // there is no fallback.
        return new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress("127.0.0.1", server.getLocalPort())));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        };
    }

    /**
     * Unlike Runnable or Supplier, a condition may throw checked exceptions.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }
}
