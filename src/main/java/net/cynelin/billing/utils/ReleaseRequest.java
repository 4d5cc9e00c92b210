/*
 * Disconnects the current billing service connection, doing nothing when the provider returns
 * none.
 */
package net.cynelin.billing.utils;

/**
 * Will disconnect from InAppBillingService.
 */
class ReleaseRequest implements IapRequest {
	final IapServiceConnectionProvider mIapServiceConnectionProvider;

	public ReleaseRequest(IapServiceConnectionProvider iapServiceConnectionProvider) {
		mIapServiceConnectionProvider = iapServiceConnectionProvider;
	}

	@Override
	public void execute() {
		// The connection is looked up when execute runs, not when the request is built.
		IapServiceConnection iapServiceConnection = mIapServiceConnectionProvider.getServiceConnection();
		if (iapServiceConnection != null) {
			iapServiceConnection.disconnect();
		}
	}
}
