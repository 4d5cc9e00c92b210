/*
 * Collects pairs of document id and billing SKU, asks the billing helper for those SKUs' details,
 * and writes each price it gets back into the documents content provider in one batch. add fills a
 * map shared by the singleton, update starts an asynchronous inventory query for the map's current
 * SKUs, and onQueryInventoryFinished runs later on this instance as the listener. Pairs whose
 * price is queued are removed, while pairs with no price stay for the next update call. All three
 * methods that touch the map synchronize on the same singleton.
 */
package net.cynelin.pagetoflip.purchase;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.cynelin.billing.utils.IabHelper;
import net.cynelin.billing.utils.IabResult;
import net.cynelin.billing.utils.Inventory;
import net.cynelin.billing.utils.InventoryListener;
import net.cynelin.billing.utils.SkuDetails;
import net.cynelin.pagetoflip.PageToFlip;
import net.cynelin.pagetoflip.content.DocumentsProvider;

public class PriceUpdater implements InventoryListener {

    private static PriceUpdater sPriceUpdater;

    private final String mAuthority;
    private final HashMap<Long, String> mPurchaseIds;
    private final ContentResolver mContentResolver;

    /**
     * The first Context passed in builds the single instance, so its package name and resolver are
     * kept for every later call.
     */
    private static PriceUpdater getInstance(Context context) {
        if (sPriceUpdater == null) {
            sPriceUpdater = new PriceUpdater(context);
        }
        return sPriceUpdater;
    }

    public static void add(Context context, long documentId, String purchaseId) {
        getInstance(context).addInternal(documentId, purchaseId);
    }

    private synchronized void addInternal(long documentId, String purchaseId) {
        // Keyed by document id, so adding the same document again replaces its SKU rather than
        // adding a second entry.
        mPurchaseIds.put(documentId, purchaseId);
    }

    public static void update(Context context) {
        getInstance(context).updateInternal(context);
    }

    private synchronized void updateInternal(Context context) {
        // With an empty map no query starts and the callback never runs.
        if (mPurchaseIds.size() > 0) {
            // Two documents sharing one SKU put that SKU twice into the array; each document still
            // gets the price, since the callback looks up every map entry.
            IabHelper.queryInventoryAsync(
                    context,
                    this,
                    mPurchaseIds.values().toArray(new String[mPurchaseIds.values().size()])
            );
        }
    }

    public PriceUpdater(Context context) {
        // The same authority string is used both to build each document URI and as the target of
        // applyBatch.
        mAuthority = context.getPackageName() + ".documents";
        mPurchaseIds = new HashMap<>();
        mContentResolver = context.getContentResolver();
    }

    @Override
    public synchronized void onQueryInventoryFinished(IabResult result, Inventory inv) {
        try {
            ArrayList<ContentProviderOperation> operations = new ArrayList<>();
            // An explicit iterator is used so entries can be removed during the loop; removing
            // through the map itself would throw ConcurrentModificationException.
            Iterator<Map.Entry<Long, String>> iterator = mPurchaseIds.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Long, String> entry = iterator.next();
                Long documentId = entry.getKey();
                String purchaseId = entry.getValue();
                // A null inventory yields no price for any entry, so nothing is removed and every
                // pair is queried again on the next update.
                SkuDetails skuDetails = inv == null ? null : inv.getSkuDetails(purchaseId);
                String price = skuDetails == null ? null : skuDetails.getPrice();
                if (price != null) {
                    Uri uri = new Uri.Builder()
                            .scheme(ContentResolver.SCHEME_CONTENT)
                            .authority(mAuthority)
                            .appendPath(DocumentsProvider.DOCUMENTS_TABLE)
                            .appendPath(String.valueOf(documentId))
                            .build();
                    try {
                        operations.add(ContentProviderOperation.newUpdate(uri)
                                .withValue(DocumentsProvider.KEY_PRICE, price)
                                .build()
                        );
                        // Removal happens only after the operation is built, so an entry whose
                        // build throws stays in the map.
                        iterator.remove();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            // Entries were removed before this call, so if applyBatch throws, their prices are
            // reported through onError and not queried again.
            mContentResolver.applyBatch(mAuthority, operations);
        } catch (Exception e) {
            e.printStackTrace();
            PageToFlip.onError(e);
        }
    }

}
