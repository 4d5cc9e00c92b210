package net.cynelin.billing.utils;

/**
 * PurchaseListener setup to return details of completed purchase operation
 *
 */
interface PurchaseListener {
	/**
	 * Called to notify that an in-app purchase finished.
	 *
	 * @param result The result of the purchase.
	 * @param purchase The purchase information
	 */
	void onIabPurchaseFinished(IabResult result, Purchase purchase);
}
