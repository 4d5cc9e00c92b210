/*
 * Records a purchase in the billing service that the test host starts. It then checks that the
 * asynchronous inventory query, the synchronous purchase lookups and the purchase flow all agree
 * with that record. They must give prices and ownership per SKU, and the purchase JSON with its
 * signature and token. A buy the service refuses must end in a logged IabException.
 */
package net.cynelin.pagetoflip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.android.vending.billing.InAppBillingService;
import com.crashlytics.android.Crashlytics;

import net.cynelin.billing.utils.IabException;
import net.cynelin.billing.utils.IabHelper;
import net.cynelin.billing.utils.IabResult;
import net.cynelin.billing.utils.Inventory;
import net.cynelin.billing.utils.InventoryListener;
import net.cynelin.billing.utils.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Billing through IabHelper and IabHelperImpl against the unpaid stand-in of the Play store's
 * billing service.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class BillingTest {
    /**
     * Written by the inventory listener and polled by await, which returns once the callback has
     * run.
     */
    private Inventory mInventory;

    @Test
    public void purchasesPricesAndRefusedBuys() throws Exception {
        InAppBillingService billing = KioskHost.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Before anything is recorded, the SKU is not owned.
        assertFalse(IabHelper.hasPurchaseSync("magazine_spring"));

        // The returned JSON is what the lookup must later give back, unchanged, as the original
        // JSON.
        String json = billing.recordPurchase(app.getPackageName(), "magazine_spring");
        IabHelper.queryInventoryAsync(app, new InventoryListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                mInventory = inv;
            }
        }, "magazine_spring", "member_report");
        KioskHost.await(() -> mInventory != null);

        assertEquals("2,99 €", mInventory.getSkuDetails("magazine_spring").getPrice());
        assertTrue(mInventory.hasPurchase("magazine_spring"));
        assertFalse(mInventory.hasPurchase("member_report"));
        Purchase purchase = IabHelper.getPurchaseSync("magazine_spring");
        assertEquals(json, purchase.getOriginalJson());
        // The signature must equal what the service's own sign gives for that JSON, and the token
        // is the JSON's purchaseToken field.
        assertEquals(InAppBillingService.sign(json), purchase.getSignature());
        assertEquals(new JSONObject(json).getString("purchaseToken"), purchase.getToken());
        assertNull(IabHelper.getPurchaseSync("member_report"));

        // the stand-in takes no payment: the buy is refused and reaches the app's error listener
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        IabHelper.launchPurchaseFlow(activity, "member_report", 102);
        // The refusal is not thrown to the test. It arrives as the first exception logged through
        // Crashlytics, which the test waits for.
        KioskHost.await(() -> !Crashlytics.loggedExceptions.isEmpty());
        IabException refused = (IabException) Crashlytics.loggedExceptions.get(0);
        assertFalse(refused.getResult().isSuccess());
        // A refused buy leaves the SKU unowned.
        assertFalse(IabHelper.hasPurchaseSync("member_report"));
    }
}
