/*
 * Consumes one purchase through the billing service and reports the outcome. Every failure,
 * whether a missing service, a nonzero response or a remote exception, is funneled into onError;
 * only a clean run reaches onSuccess.
 */
package net.cynelin.billing.utils;

import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Directs the IabHelper to make a Request of consumption
 */
class ConsumeRequest implements IapRequest {

    private final String mPackageName;
    private final Purchase mPurchase;
    private final ConsumeListener mConsumeListener;
    private final InAppRequestListener mRequestListener;
    private final ServiceProvider mServiceProvider;

    ConsumeRequest(String packageName, Purchase purchase, ConsumeListener consumeListener, InAppRequestListener requestListener, ServiceProvider serviceProvider)
    {
        this.mPackageName = packageName;
        this.mPurchase = purchase;
        this.mConsumeListener = consumeListener;
        this.mRequestListener = requestListener;
        this.mServiceProvider = serviceProvider;
    }

    @Override
    public void execute()
    {
        try
        {
            final IInAppBillingService service = mServiceProvider.getService();
            if (service == null)
            {
                // A missing service is reported with code 3 without attempting a call.
                final IabResult result = new IabResult(3, "Failed to send intent.");
                throw new IabException(result);
            }

            // 3 is the billing API version; the purchase is identified by its token.
            int response = service.consumePurchase(3, mPackageName, mPurchase.mToken);
            if (response != 0)
            {
                final IabResult result = new IabResult(response, "Unable to consume item");
                throw new IabException(result);
            }

        }
        catch (RemoteException e)
        {
            e.printStackTrace();
            final IabResult result = new IabResult(-1001, "Remote exception while starting consume flow");
            // The RemoteException is kept as the cause inside the IabException.
            onError(new IabException(result, e));
            return;
        }
        catch (IabException e)
        {
            onError(e);
            return;
        }
        onSuccess();
    }

    void onSuccess()
    {
        // The consume listener hears first, so IabHelperImpl erases the purchase and queues a
        // fresh inventory query before onRequestFinished lets the queue move on.
        if (mConsumeListener != null)
            mConsumeListener.onIabConsumeFinished(mPurchase);
        if (mRequestListener != null)
            mRequestListener.onRequestFinished();
    }

    void onError(Exception e)
    {
        // The consume listener is not told of failures; without a request listener an error goes
        // unreported.
        if (mRequestListener != null)
        {
            mRequestListener.onError(e);
            mRequestListener.onRequestFinished();
        }
    }
}
