/*
 * Reads a purchase for a server purchase id synchronously from the billing helper and keeps its
 * signature and original JSON. When no purchase is found, or the flag is already cleared, the
 * getters return null and hasPurchase returns false. A Throwable from the billing call clears the
 * shared flag.
 */
package net.cynelin.pagetoflip.purchase;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.billing.utils.Purchase;

public class PurchaseWrapper {

    /**
     * Public and static so PriceUpdaterWrapper reads and clears the same flag.
     */
    public static boolean sLibraryExists = true;

    private String mSignature;
    private String mOriginalJson;
    private boolean mHasPurchase;

    public PurchaseWrapper(String purchaseIdServer) {
        if (sLibraryExists) {
            try {
                Purchase purchase = IabHelper.getPurchaseSync(purchaseIdServer);
                if (purchase != null) {
                    mSignature = purchase.getSignature();
                    mOriginalJson = purchase.getOriginalJson();
                    mHasPurchase = true;
                }
            } catch (Throwable e) {
                sLibraryExists = false;
            }
        }
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public boolean hasPurchase() {
        return mHasPurchase;
    }
}
