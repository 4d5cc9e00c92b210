package net.cynelin.billing.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Owned purchases and product details by SKU. Written on the billing thread and read on the main
 * thread, so every method is synchronized.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public synchronized SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public synchronized Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public synchronized boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public synchronized boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    /**
     * True when details of every given SKU are held.
     */
    public synchronized boolean hasDetails(Collection<String> skus) {
        // An empty collection gives true.
        return mSkuMap.keySet().containsAll(skus);
    }

    synchronized void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    synchronized List<String> getAllOwnedSkus(String itemType) {
        // A fresh list, so the caller may iterate it after the lock is released.
        List<String> result = new ArrayList<String>();
        for (Purchase p : mPurchaseMap.values()) {
            // Purchases of other item types are left out; the comparison is exact.
            if (p.getItemType().equals(itemType)) {
                result.add(p.getSku());
            }
        }
        return result;
    }

    synchronized void addSkuDetails(SkuDetails d) {
        // A later entry for the same SKU replaces the earlier one.
        mSkuMap.put(d.getSku(), d);
    }

    synchronized void addPurchase(Purchase p) {
        // One purchase per SKU; a later one replaces the earlier.
        mPurchaseMap.put(p.getSku(), p);
    }
}
