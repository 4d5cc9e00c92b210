/*
 * Turns the result of the purchase screen into a Purchase or an error. Each failure is thrown as
 * an IabException with its own code and caught once at the end, so every path ends in either
 * onSuccess or onError.
 */
package net.cynelin.billing.utils;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;

class HandleActivityResultRequest implements IapRequest {

    private final int mResultCode;
    private final Intent mData;
    private final PurchaseListener mPurchaseListener;
    private final InAppRequestListener mRequestListener;

    public HandleActivityResultRequest(int resultCode, Intent data, PurchaseListener purchaseListener, InAppRequestListener requestListener) {
        mResultCode = resultCode;
        mData = data;
        mPurchaseListener = purchaseListener;
        mRequestListener = requestListener;
    }

    @Override
    public void execute() {
        try
        {
            if (mData == null)
            {
                final IabResult result = new IabResult(-1002, "Null data in IAB result");
                throw new IabException(result);
            }

            // Reads the billing response code from the intent extras; a missing code counts as 0,
            // success.
            int responseCode = IabHelperImpl.getResponseCodeFromIntent(mData);
            String purchaseData = mData.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = mData.getStringExtra("INAPP_DATA_SIGNATURE");

            // Both the activity result and the billing code must signal success; e.g. RESULT_OK
            // with code 7 takes the next branch and reports code 7.
            if (mResultCode == Activity.RESULT_OK && responseCode == 0)
            {
                if (purchaseData == null || dataSignature == null)
                {
                    final IabResult result = new IabResult(-1008, "IAB returned null purchaseData or dataSignature");
                    throw new IabException(result);
                }

                Purchase purchase;
                try
                {
                    // Parses the purchase JSON as an in-app item, together with its signature.
                    purchase = new Purchase("inapp", purchaseData, dataSignature);
               }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    final IabResult result = new IabResult(-1002, "Failed to parse purchase data.");
                    throw new IabException(result);
                }
                IabResult result = new IabResult(0, "Success");
                onSuccess(result, purchase);
            }
            else if (mResultCode == Activity.RESULT_OK)
            {
                // result code was OK, but in-app billing response was not OK.
                final IabResult result = new IabResult(responseCode, "Problem purchashing item.");
                throw new IabException(result);
            }
            else if (mResultCode == Activity.RESULT_CANCELED)
            {
                // A cancelled purchase screen maps to -1005 regardless of the billing code.
                final IabResult result = new IabResult(-1005, "User canceled.");
                throw new IabException(result);
            }
            else
            {
                final IabResult result = new IabResult(-1006, "Unknown purchase response.");
                throw new IabException(result);
            }
        } catch (Throwable e)
        {
            // Catching Throwable also routes a RuntimeException from an unexpected response code
            // type into onError.
            onError(e);
        }
    }


    private void onSuccess(IabResult result, Purchase purchase) {
        // IabHelperImpl, as purchase listener, adds the purchase to its inventory and queues an
        // inventory query, which runs after onRequestFinished unblocks the queue.
        if (mPurchaseListener != null)
            mPurchaseListener.onIabPurchaseFinished(result, purchase);
        if (mRequestListener != null)
            mRequestListener.onRequestFinished();
    }

    private void onError(Throwable e)
    {
        // Without a request listener the failure goes unreported.
        if (mRequestListener != null)
        {
            mRequestListener.onRequestFinished();
            mRequestListener.onError(e);
        }
    }
}
