/*
 * Supplies the billing service binder; requests treat a null return as unavailable.
 */
package net.cynelin.billing.utils;

import com.android.vending.billing.IInAppBillingService;

interface ServiceProvider {
	IInAppBillingService getService();
}
