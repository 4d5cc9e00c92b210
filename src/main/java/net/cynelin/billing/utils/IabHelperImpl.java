/*
 * Runs in-app billing operations one at a time through a FIFO queue of requests, binding to the
 * billing service on demand. Each asynchronous operation wraps itself in a request and calls
 * addRequest, which starts the head only when nothing is running; executeNext starts setup instead
 * when no service is connected and leaves the queue waiting. The helper itself is handed to each
 * request as listener and provider, and their onRequestFinished or onError callbacks clear the
 * busy flag. Purchases and consumptions update the local Inventory and queue a fresh inventory
 * query.
 */
package net.cynelin.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

class IabHelperImpl
        extends IabHelper
        implements IapServiceConnection.ConnectionStatusListener, ServiceProvider, SkuSetProvider, PurchaseListener, IapServiceConnectionProvider, ConsumeListener
{

    private final Context mContext;
    private Inventory mInventory;
    private WeakReference<OnErrorListener> mErrorListenerReference;
    private IInAppBillingService mService;
    private boolean mSubscriptionSupported;
    private IapServiceConnection mServiceConnection;
    private InventoryListener mInventoryListener;
    /**
     * True while a request or a setup is in progress; addRequest then only queues.
     */
    private boolean mBlocked;
    private LinkedList<IapRequest> mWaitingRequests = new LinkedList<IapRequest>();
    /**
     * SKUs gathered from queries, handed out and cleared by removeSkus.
     */
    private HashSet<String> mSkus = new HashSet<String>();

    public IabHelperImpl(Context context)
    {
        // The application context outlives any activity, so the bound service is not tied to one.
        mContext = context.getApplicationContext();
        mInventory = new Inventory();

        // Prepare setup
        startSetup();
        // mBlocked is already true from setup, so this query waits in the queue until the
        // connection calls onRequestFinished.
        queryInventoryAsyncInternal(null);
    }

    private synchronized void startSetup()
    {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        // Blocks the queue until the connection reports back through onConnect and
        // onRequestFinished, or through onError.
        mBlocked = true;
        mServiceConnection = new IapServiceConnection(mContext, this);
        List<ResolveInfo> ri = mContext.getPackageManager().queryIntentServices(serviceIntent, 0);
        // If no service answers the intent, nothing is bound.
        if (ri == null || ri.isEmpty())
            return;
        mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public synchronized void onConnect(IInAppBillingService service, boolean subscriptionsSupported)
    {
        mService = service;
        mSubscriptionSupported = subscriptionsSupported;
    }

    @Override
    public synchronized void onDisconnect()
    {
        mService = null;
        mServiceConnection = null;
        mSubscriptionSupported = false;
    }

    @Override
    public synchronized void onError(Throwable throwable)
    {
        final OnErrorListener listener;
        if (mErrorListenerReference != null)
            listener = mErrorListenerReference.get();
        else
            listener = null;
        if (listener != null)
            listener.onError(throwable);

        // Clears the busy flag without starting the next request; the next addRequest will.
        mBlocked = false;
    }

    @Override
    public synchronized void onRequestFinished()
    {
        mBlocked = false;
        // This is where a finished request or a completed connection lets the queue advance.
        executeNext();
    }

    @Override
    public synchronized IInAppBillingService getService()
    {
        return mService;
    }

    @Override
    public synchronized IapServiceConnection getServiceConnection()
    {
        return mServiceConnection;
    }

    @Override
    public synchronized Collection<String> removeSkus()
    {
        // Copies before clearing so each SKU is handed out once.
        final LinkedList<String> list = new LinkedList<String>(mSkus);
        mSkus.clear();
        return list;
    }

    @Override
    synchronized void setErrorListenerInternal(OnErrorListener errorListener)
    {
        // Only a weak reference is held, so the caller must keep the listener alive for errors to
        // reach it.
        mErrorListenerReference = new WeakReference<OnErrorListener>(errorListener);
    }

    /**
     * Asynchronous wrapper for purchase flow. This will launch the purchase flow for the given SKU. When it is completed, the callback will be called to notify of the result.
     *
     * @param act The activity to call for starting a purchase flow.
     * @param sku The SKU to purchase.
     * @param requestCode A request code (to differentiate from other responses --
     * 	if it's not a recognized request code, then we do nothing.)
     */
    @Override
    synchronized void launchPurchaseFlowInternal(Activity act, String sku, int requestCode)
    {
        PurchaseRequest request = new PurchaseRequest(
                act, mContext.getPackageName(), sku, requestCode, this, this
        );
        addRequest(request);
    }

    @Override
    synchronized void launchConsumeFlowInternal(String sku) {
        // Without a purchase for the SKU in the local inventory, nothing is queued and no callback
        // fires.
        if (hasPurchaseSync(sku))
        {
            ConsumeRequest request = new ConsumeRequest(
                    mContext.getPackageName(), getPurchaseSync(sku), this, this, this
            );
            addRequest(request);
        }
    }

    @Override
    synchronized void handleActivityResultInternal(int requestCode, int resultCode, Intent data)
    {
        // The result is handled in queue order, after any request already waiting.
        HandleActivityResultRequest request = new HandleActivityResultRequest(resultCode, data, this, this);
        addRequest(request);
    }

    @Override
    synchronized boolean hasPurchaseSyncInternal(String sku)
    {
        return mInventory.hasPurchase(sku);
    }

    @Override
    synchronized Purchase getPurchaseSyncInternal(String sku) {
        return mInventory.getPurchase(sku);
    }

    @Override
    synchronized boolean hasSkuDetailsSyncInternal(String sku) {
        return mInventory.hasDetails(sku);
    }

    @Override
    synchronized SkuDetails getSkuDetailsSyncInternal(String sku) {
        return mInventory.getSkuDetails(sku);
    }

    @Override
    void setInventoryListenerInternal(InventoryListener listener) {
        mInventoryListener = listener;
    }

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase)
    {
        mInventory.addPurchase(purchase);
        // Called while the purchase request is still running, so the query is queued and runs
        // after it finishes.
        queryInventoryAsyncInternal(mInventoryListener);
    }

    private void executeNext()
    {
        if (mWaitingRequests.size() >0)
        {
            // A lost or never-made connection triggers setup and leaves the request queued;
            // setup's callbacks restart the queue.
            if (mService == null || mServiceConnection == null)
            {
                startSetup();
                return;
            }
            final IapRequest request = mWaitingRequests.removeFirst();
            // Set before execute so a request queued during execution waits instead of running
            // nested.
            mBlocked = true;
            request.execute();
        }
    }

    private void addRequest(IapRequest request)
    {
        mWaitingRequests.add(request);
        if (!mBlocked)
        {
            executeNext();
        }
    }

    @Override
    synchronized void releaseInternal()
    {
        // Queued like any other request, so release happens after everything already waiting.
        ReleaseRequest request = new ReleaseRequest(this);
        addRequest(request);
    }

    @Override
    synchronized void queryInventoryAsyncInternal(final InventoryListener listener, final String... skus)
    {
        if (skus != null)
            mSkus.addAll(Arrays.asList(skus));

        // mSubscriptionSupported is read now, when the request is built, not when it runs.
        InventoryRequest request = new InventoryRequest(
                            mContext.getPackageName(),
                            mSubscriptionSupported,
                            this,
                            mInventory,
                            this,
                            this,
                            listener
        );
        addRequest(request);

    }

    static int getResponseCodeFromBundle(Bundle b) {
        Object o = b.get("RESPONSE_CODE");
        // A missing code counts as 0, success; a Long is narrowed to int and any other type
        // throws.
        if (o == null)
            return 0;
        if (o instanceof Integer)
            return ((Integer) o);
        else if (o instanceof Long)
            return (int) ((Long) o).longValue();
        else {
            throw new RuntimeException("Unexpected type for bundle response code: " + o.getClass().getName());
        }
    }

    /**
     * Reads the response code from the extras of the given intent.
     *
     * @param i The intent carrying the response code
     *
     * @return The response code, or 0 if none is present.
     */
    static int getResponseCodeFromIntent(Intent i) {
        Object o = i.getExtras().get("RESPONSE_CODE");
        if (o == null) {
            return 0;
        }
        else if (o instanceof Integer)
            return (Integer) o;
        else if (o instanceof Long)
            return (int) ((Long) o).longValue();
        else {
            throw new RuntimeException("Unexpected type for intent response code: " + o.getClass().getName());
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void onIabConsumeFinished(Purchase purchase)
    {
        // Erases by SKU, then queues an inventory query that runs after the consume request
        // finishes.
        mInventory.erasePurchase(purchase.getSku());
        queryInventoryAsyncInternal(mInventoryListener);
    }
}
