package net.cynelin.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item as Play reports it. The original JSON and its signature are kept unchanged, since
 * the content server checks them.
 */
public class Purchase {
    final String mItemType;
    final String mSku;
    final String mToken;
    final String mOriginalJson;
    final String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        // The string is stored as received, not re-serialized, so it still matches the signature
        // byte for byte.
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // getString throws JSONException when productId or purchaseToken is missing, so a Purchase
        // always has both.
        mSku = o.getString("productId");
        mToken = o.getString("purchaseToken");
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
