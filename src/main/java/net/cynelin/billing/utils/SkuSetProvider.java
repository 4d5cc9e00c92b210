/*
 * Hands InventoryRequest the skus to query; null or empty means purchases only.
 */
package net.cynelin.billing.utils;

import java.util.Collection;

interface SkuSetProvider {
	Collection<String> removeSkus();
}
