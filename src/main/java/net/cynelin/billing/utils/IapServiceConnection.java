package net.cynelin.billing.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A small intermediate just to know if the service could be sucessfully binded and the service has IAP support.
 */
class IapServiceConnection implements ServiceConnection
{

    private final Context mContext;
    /**
     * Weak, so the connection does not keep the helper alive. Callbacks after the helper is
     * collected are dropped.
     */
    private final WeakReference<ConnectionStatusListener> mListenerReference;

    /**
     * Initializies the connection.
     * @param context The context to use.
     * @param listener A listener that gets notified about the states.
     */
    public IapServiceConnection(Context context, ConnectionStatusListener listener)
    {
        mContext = context;
        mListenerReference = new WeakReference<ConnectionStatusListener>(listener);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        IInAppBillingService billingService = IInAppBillingService.Stub.asInterface(service);
        boolean subscriptionsSupported = false;
        String packageName = mContext.getPackageName();
        try
        {
            // Version 3 in-app support is required. A nonzero response fails the connection
            // through onError, and onRequestFinished is not called.
            int response = billingService.isBillingSupported(3, packageName, "inapp");
            if (response != 0)
            {
                throw new Exception("Error checking for com.android.vending.billing v3 support. response: " + response);
            }

            // Subscription support is optional. Any nonzero response leaves it false.
            response = billingService.isBillingSupported(3, packageName, "subs");
            if (response == 0)
                subscriptionsSupported = true;

            // Binds again with an explicit component. The lookup throws unless exactly one service
            // matches, which fails the whole connection.
            final Intent serviceIntent = getExplicitIapIntent();

            List<ResolveInfo> ri = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
            if (!ri.isEmpty())
                mContext.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);

            // onConnect comes first, so the service is already set when the queue resumes.
            onSuccess(billingService, subscriptionsSupported);
            onRequestFinished();
        }
        catch (Exception e)
        {
            onError(e);
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Same order on disconnect. The queue then finds no service and starts setup again.
        onDisconnect();
        onRequestFinished();
    }

    public void disconnect() {
        mContext.unbindService(this);
        onDisconnect();
        onRequestFinished();
    }

    private Intent getExplicitIapIntent() {
        final PackageManager pm = mContext.getPackageManager();

        // First, get the implcit intent
        final Intent implicitLookupIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        implicitLookupIntent.setPackage("com.android.vending");

        // We now get every package capable of receiving that implicit intent.
        final List<ResolveInfo> resolveInfos = pm.queryIntentServices(implicitLookupIntent, 0);
        // Both zero and several matching services are rejected.
        if (resolveInfos == null || resolveInfos.size() != 1) {
            throw new IllegalStateException("Somebody else is trying to intercept our IAP !"); // Security
        }
        final ResolveInfo resolveInfo = resolveInfos.get(0);
        final String packageName = resolveInfo.serviceInfo.packageName;
        final String className = resolveInfo.serviceInfo.name;
        final ComponentName component = new ComponentName(packageName, className);


        // Finally, We have our explicit intent
        final Intent iapIntent = new Intent();
        iapIntent.setComponent(component);
        return iapIntent;
    }

    private void onSuccess(IInAppBillingService service, boolean subscriptionSupported) {
        final ConnectionStatusListener listener = mListenerReference.get();
        if (listener != null)
            listener.onConnect(service, subscriptionSupported);
    }

    private void onError(Throwable throwable) {
        throwable.printStackTrace();
        final ConnectionStatusListener listener = mListenerReference.get();
        if (listener != null)
            listener.onError(throwable);
    }

    private void onDisconnect() {
        final ConnectionStatusListener listener = mListenerReference.get();
        if (listener != null)
            listener.onDisconnect();
    }

    private void onRequestFinished() {
        final ConnectionStatusListener listener = mListenerReference.get();
        if (listener != null)
            listener.onRequestFinished();
    }

    /**
     * The listener gets notified of all callbacks of the handled connection.
     */
    interface ConnectionStatusListener extends InAppRequestListener {
        /**
         * The service has connected with the given connection.
         * @param service The connected IInAppBillingService.
         * @param subscriptionsSupported Whether subscriptions are supported.
         */
        void onConnect(IInAppBillingService service, boolean subscriptionsSupported);

        /**
         * The connectio to the billing service has been disconnected.
         */
        void onDisconnect();
    }
}
