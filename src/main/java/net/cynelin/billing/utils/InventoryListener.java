package net.cynelin.billing.utils;

/**
 * Listener that notifies when an inventory query operation completes.
 */
public interface InventoryListener {
    /**
     * Called to notify that an inventory query operation completed.
     *
     * @param result The result of the operation.
     * @param inv The queried inventory.
     */
    void onQueryInventoryFinished(IabResult result, Inventory inv);
}
