/*
 * Forwards add and update to PriceUpdater only while the shared billing flag in PurchaseWrapper is
 * set. Any Throwable from the call, such as an error raised when billing classes cannot be loaded,
 * clears that flag, so every later billing call in this package is skipped.
 */
package net.cynelin.pagetoflip.purchase;

import android.content.Context;

public class PriceUpdaterWrapper {

    private static PriceUpdaterWrapper sPriceUpdaterWrapper;

    private static PriceUpdaterWrapper getInstance() {
        if (sPriceUpdaterWrapper == null) {
            sPriceUpdaterWrapper = new PriceUpdaterWrapper();
        }
        return sPriceUpdaterWrapper;
    }

    public static void add(Context context, long documentId, String purchaseId) {
        getInstance().addInternal(context, documentId, purchaseId);
    }

    private void addInternal(Context context, long documentId, String purchaseId) {
        // Once the flag is false it stays false for the process, because nothing in these classes
        // sets it back to true.
        if (PurchaseWrapper.sLibraryExists) {
            try {
                PriceUpdater.add(context, documentId, purchaseId);
            } catch (Throwable e) {
                PurchaseWrapper.sLibraryExists = false;
            }
        }
    }

    public static void update(Context context) {
        getInstance().updateInternal(context);
    }

    private void updateInternal(Context context) {
        if (PurchaseWrapper.sLibraryExists) {
            try {
                PriceUpdater.update(context);
            } catch (Throwable e) {
                PurchaseWrapper.sLibraryExists = false;
            }
        }
    }
}
