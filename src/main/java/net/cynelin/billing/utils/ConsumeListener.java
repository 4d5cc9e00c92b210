package net.cynelin.billing.utils;

/**
 * Called only after the store returns 0 for the consumption. Failures go to the request listener
 * instead.
 */
interface ConsumeListener
{
	/**
	 * Callback that notifies when a consumption is finished.
	 *
	 * @param purchase The consumed purchase.
	 */
	void onIabConsumeFinished(Purchase purchase);
}
