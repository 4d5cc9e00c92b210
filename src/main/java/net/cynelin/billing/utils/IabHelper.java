package net.cynelin.billing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Static entry point of the in-app billing library. All calls go to one IabHelperImpl, created by
 * the first call that brings a Context; calls without a Context answer "nothing owned" until then.
 */
public abstract class IabHelper {
    /**
     * Created once and never cleared; release unbinds but keeps this instance.
     */
    private static IabHelper sInstance;

    IabHelper() {
    }

    /**
     * Only the first caller's Context builds the helper; the Contexts of later calls are ignored.
     */
    private static synchronized IabHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IabHelperImpl(context);
        }
        return sInstance;
    }

    /**
     * Null until a call with a Context has run, so the Context-free calls below must handle null.
     */
    private static synchronized IabHelper getInstance() {
        return sInstance;
    }

    public static void setErrorListener(Context context, OnErrorListener errorListener) {
        getInstance(context).setErrorListenerInternal(errorListener);
    }

    /**
     * Starts the Play buy screen for the SKU; the result arrives in the activity's
     * onActivityResult under the request code and goes to {@link #handleActivityResult}.
     */
    public static void launchPurchaseFlow(Activity activity, String sku, int requestCode) {
        getInstance(activity).launchPurchaseFlowInternal(activity, sku, requestCode);
    }

    public static void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        getInstance(activity).handleActivityResultInternal(requestCode, resultCode, data);
    }

    /**
     * False, not an error, before any call with a Context created the helper.
     */
    public static boolean hasPurchaseSync(String sku) {
        IabHelper helper = getInstance();
        return helper != null && helper.hasPurchaseSyncInternal(sku);
    }

    public static Purchase getPurchaseSync(String sku) {
        IabHelper helper = getInstance();
        // Null before the helper exists.
        return helper == null ? null : helper.getPurchaseSyncInternal(sku);
    }

    /**
     * Unbinds the billing service; the helper binds again with its next request.
     */
    public static void release() {
        // Does not create a helper, so a release before first use does nothing.
        IabHelper helper = getInstance();
        if (helper != null) {
            helper.releaseInternal();
        }
    }

    /**
     * Refreshes the owned purchases and the details of the given SKUs; the listener is called on
     * the main thread on success only.
     */
    public static void queryInventoryAsync(Context context, InventoryListener listener, String... skus) {
        // Creates the helper if needed, so this call alone is enough to start billing.
        getInstance(context).queryInventoryAsyncInternal(listener, skus);
    }

    abstract void setErrorListenerInternal(OnErrorListener errorListener);

    abstract void launchPurchaseFlowInternal(Activity act, String sku, int requestCode);

    abstract void launchConsumeFlowInternal(String sku);

    abstract void handleActivityResultInternal(int requestCode, int resultCode, Intent data);

    abstract boolean hasPurchaseSyncInternal(String sku);

    abstract Purchase getPurchaseSyncInternal(String sku);

    abstract boolean hasSkuDetailsSyncInternal(String sku);

    abstract SkuDetails getSkuDetailsSyncInternal(String sku);

    abstract void setInventoryListenerInternal(InventoryListener listener);

    abstract void releaseInternal();

    abstract void queryInventoryAsyncInternal(InventoryListener listener, String... skus);

    /**
     * Receives every failed billing request.
     */
    public interface OnErrorListener {
        void onError(Throwable throwable);
    }
}
