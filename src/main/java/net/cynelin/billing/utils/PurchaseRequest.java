/*
 * Starts the purchase flow for one in-app sku on the calling thread. It asks the billing service
 * for a buy intent and launches it from the activity, which receives the outcome under
 * mRequestCode. Every failure becomes an IabException passed to onError; reaching onSuccess only
 * means the flow was launched.
 */
package net.cynelin.billing.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.lang.ref.WeakReference;

class PurchaseRequest implements IapRequest {
	private final String mPackageName;
	private final String mSku;
	private final int mRequestCode;
	private final InAppRequestListener mRequestListener;
	private final ServiceProvider mServiceProvider;
	/**
	 * Weak, so a pending request does not keep a closed activity alive; execute fails with code 3
	 * once the activity has been collected.
	 */
	private final WeakReference<Activity> mActivityReference;

	PurchaseRequest(Activity activity, String packageName, String sku, int requestCode, InAppRequestListener requestListener, ServiceProvider serviceProvider) {
		mActivityReference = new WeakReference<Activity>(activity);
		mPackageName = packageName;
		mSku = sku;
		mRequestCode = requestCode;
		mRequestListener = requestListener;
		mServiceProvider = serviceProvider;
	}

	@Override
	public void execute() {
		try {
			IInAppBillingService service = mServiceProvider.getService();
			if (service == null) {
				IabResult result = new IabResult(3, "Failed to send intent.");
				throw new IabException(result);
			}
			// The item type is fixed to inapp and no developer payload is sent.
			Bundle buyIntentBundle = service.getBuyIntent(3, mPackageName, mSku, "inapp", null);
			int response = IabHelperImpl.getResponseCodeFromBundle(buyIntentBundle);
			if (response != 0) {
				IabResult result = new IabResult(response, "Unable to buy item");
				throw new IabException(result);
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			Activity activity = mActivityReference.get();
			if (activity == null) {
				IabResult result = new IabResult(3, "Listening Activity closed");
				throw new IabException(result);
			}
			// The purchase result arrives in the activity's onActivityResult with mRequestCode,
			// not through this request's listener.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), mRequestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
			IabResult result = new IabResult(-1004, "Failed to send intent.");
			onError(new IabException(result, e));
			return;
		} catch (RemoteException e) {
			e.printStackTrace();
			IabResult result = new IabResult(-1001, "Remote exception while starting purchase flow");
			onError(new IabException(result, e));
			return;
		} catch (IabException e) {
			onError(e);
			return;
		}
		onSuccess();
	}

	void onSuccess() {
		if (mRequestListener != null) {
			mRequestListener.onRequestFinished();
		}
	}

	void onError(Exception e) {
		if (mRequestListener != null) {
			// The listener gets the error and then the finished notice, the same order used for
			// every failure.
			mRequestListener.onError(e);
			mRequestListener.onRequestFinished();
		}
	}
}
