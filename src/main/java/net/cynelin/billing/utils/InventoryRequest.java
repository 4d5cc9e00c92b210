/*
 * Refreshes the shared Inventory from the in-app billing service on its own thread. Owned
 * purchases are loaded page by page, then product details when skus are pending, for in-app items
 * and, if supported, for subscriptions. queryInventory stops at the first non-zero response code
 * and reports it through onError. Success reaches the inventory listener through a main-looper
 * Handler, while the request listener is called on the worker thread.
 */
package net.cynelin.billing.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;

class InventoryRequest implements IapRequest {
	/**
	 * Maximum skus per getSkuDetails call; querySkuDetails splits longer lists into chunks of this
	 * size.
	 */
	public static final int MAX_ITEMS_PER_REQUEST = 19;
	private final String mPackageName;
	private final boolean mSubscriptionsSupported;
	private final SkuSetProvider mSkuSetProvider;
	private final Inventory mInventory;
	private final ServiceProvider mServiceProvider;
	private final InAppRequestListener mRequestListener;
	private final InventoryListener mInventoryListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public InventoryRequest(String packageName, boolean subscriptionsSupported, SkuSetProvider skuSetProvider, Inventory inventory, ServiceProvider serviceProvider, InAppRequestListener requestListener, InventoryListener inventoryListener) {
		mPackageName = packageName;
		mSubscriptionsSupported = subscriptionsSupported;
		mSkuSetProvider = skuSetProvider;
		mInventory = inventory;
		mServiceProvider = serviceProvider;
		mRequestListener = requestListener;
		mInventoryListener = inventoryListener;
	}

	@Override
	public void execute() {
		new Thread(new Runnable() {
			public void run() {
				queryInventory();
			}
		}).start();
	}

	void queryInventory() {
		Collection<String> skus = mSkuSetProvider.removeSkus();
		boolean queryDetails = skus != null && skus.size() > 0;
		// If the inventory already reports details for these skus, success is reported at once
		// without contacting the service.
		if (queryDetails && mInventory.hasDetails(skus)) {
			IabResult result = new IabResult(0, "Details found");
			onSuccess(result);
			return;
		}
		try {
			// First find out which items are already owned
			int r = queryPurchases("inapp");
			if (r != 0) {
				throw new IabException(r, "Error refreshing inventory (querying owned items).");
			}
			if (queryDetails) {
				// Query details for owned skus and the requested skus
				r = querySkuDetails(skus, "inapp");
				if (r != 0) {
					throw new IabException(r, "Error refreshing inventory (querying prices of items).");
				}
			}
			// If subscriptions supported, then also query for subscriptions
			if (mSubscriptionsSupported) {
				r = queryPurchases("subs");
				if (r != 0) {
					throw new IabException(r, "Error refreshing inventory (querying owned subscriptions).");
				}
				if (queryDetails) {
					r = querySkuDetails(skus, "subs");
					if (r != 0) {
						throw new IabException(r, "Error refreshing inventory (querying prices of subscriptions).");
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including JSON parsing and remote errors, ends the whole refresh;
			// purchases added before the failure stay in the inventory.
			e.printStackTrace();
			onError(e);
			// error, we return
			return;
		}
		// all done
		IabResult result = new IabResult(0, queryDetails ? "Details found" : "Purchase found");
		onSuccess(result);
	}

	int queryPurchases(String itemType) throws JSONException, RemoteException {
		// Query purchases
		IInAppBillingService service = mServiceProvider.getService();
		if (service == null) {
			return 3;
		}
		// A null token asks for the first page; each response's continuation token requests the
		// next page until it comes back empty or missing.
		String continueToken = null;
		do {
			Bundle ownedItems = service.getPurchases(3, mPackageName, itemType, continueToken);
			int response = IabHelperImpl.getResponseCodeFromBundle(ownedItems);
			if (response != 0) {
				return response;
			}
			// All three lists must be present; a response lacking any of them returns -1002 and
			// stops paging.
			if (!ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") || !ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST") || !ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
				return -1002;
			}
			ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Entries at the same index in the data and signature lists belong together, so both
			// lists are assumed to have the same length.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String purchaseData = purchaseDataList.get(i);
				String signature = signatureList.get(i);
				Purchase purchase = new Purchase(itemType, purchaseData, signature);
				mInventory.addPurchase(purchase);
			}
			continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return 0;
	}

	int querySkuDetails(Collection<String> skus, String itemType) throws RemoteException, JSONException {
		int response = 0;
		ArrayList<String> skuList = new ArrayList<String>();
		// All purchase skus and detail skus will be fetched
		skuList.addAll(mInventory.getAllOwnedSkus(itemType));
		if (skus != null) {
			skuList.addAll(skus);
		}
		if (skuList.size() == 0) {
			return response;
		}
		// Query the skus in chunks of at most MAX_ITEMS_PER_REQUEST
		IInAppBillingService service = mServiceProvider.getService();
		if (service == null) {
			return 3;
		}
		while (skuList.size() > 0) {
			ArrayList<String> smallerSkuList = new ArrayList<String>();
			Bundle querySkus = new Bundle();
			smallerSkuList.addAll(skuList.subList(0, Math.min(MAX_ITEMS_PER_REQUEST, skuList.size())));
			// removeAll drops every occurrence of the chunk's skus, so a sku that is both owned
			// and requested is sent once; for example, 45 distinct skus go out as 19, 19 and 7.
			skuList.removeAll(smallerSkuList);
			querySkus.putStringArrayList("ITEM_ID_LIST", smallerSkuList);
			Bundle skuDetails = service.getSkuDetails(3, mPackageName, itemType, querySkus);
			// A response without DETAILS_LIST fails; a zero code is replaced by -1002 so the
			// caller still sees an error, and earlier chunks stay in the inventory.
			if (!skuDetails.containsKey("DETAILS_LIST")) {
				response = IabHelperImpl.getResponseCodeFromBundle(skuDetails);
				if (response == 0) {
					response = -1002;
				}
				return response;
			}
			ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
			for (String thisResponse : responseList) {
				SkuDetails d = new SkuDetails(itemType, thisResponse);
				mInventory.addSkuDetails(d);
			}
		}
		return response;
	}

	void onSuccess(final IabResult result) {
		if (mInventoryListener != null) {
			//we must return on ui thread
			mHandler.post(new Runnable() {
				public void run() {
					mInventoryListener.onQueryInventoryFinished(result, mInventory);
				}
			});
		}
		if (mRequestListener != null) {
			mRequestListener.onRequestFinished();
		}
	}

	void onError(final Exception e) {
		if (mRequestListener != null) {
			mRequestListener.onError(e);
			mRequestListener.onRequestFinished();
		}
	}
}
