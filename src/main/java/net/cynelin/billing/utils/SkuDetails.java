package net.cynelin.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product details as Play reports them; the price is formatted for display.
 */
public class SkuDetails {
    final String mSku;
    final String mPrice;

    /**
     * itemType is not stored.
     */
    public SkuDetails(String itemType, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        // A missing price does not throw, unlike a missing productId.
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
