/*
 * Stand-in for the Play store's billing service (package com.android.vending, action
 * com.android.vending.billing.InAppBillingService.BIND). It takes no payment, so it answers
 * unpaid: billing is supported, product details come from its price table, nothing is owned
 * until a test records a purchase with recordPurchase, every buy request is refused, and only
 * owned products can be consumed.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    /** Products on offer: SKU to display price. */
    private static final Map<String, String> PRICES = new LinkedHashMap<>();

    static {
        PRICES.put("magazine_spring", "2,99 €");
        PRICES.put("member_report", "4,99 €");
    }

    /** Owned products: SKU to purchase JSON, as Play reports it. */
    private final Map<String, String> mOwned = new LinkedHashMap<>();

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String price = PRICES.get(sku);
                // Subscription SKUs get no details here, and the entries lack the
                // price_amount_micros and price_currency_code fields that Play adds.
                if (price != null && "inapp".equals(type)) {
                    details.add(json("productId", sku, "type", type, "price", price, "title", sku, "description", sku));
                }
            }
            Bundle result = response(RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            synchronized (mOwned) {
                if (mOwned.containsKey(sku)) {
                    return response(RESULT_ITEM_ALREADY_OWNED);
                }
            }
            // No payment can be taken here, so an offered product is refused as unpaid.
            return response(PRICES.containsKey(sku) ? RESULT_BILLING_UNAVAILABLE : RESULT_ITEM_UNAVAILABLE);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            if ("inapp".equals(type)) {
                synchronized (mOwned) {
                    for (Map.Entry<String, String> entry : mOwned.entrySet()) {
                        skus.add(entry.getKey());
                        data.add(entry.getValue());
                        signatures.add(sign(entry.getValue()));
                    }
                }
            }
            Bundle result = response(RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (mOwned) {
                for (Map.Entry<String, String> entry : mOwned.entrySet()) {
                    if (entry.getValue().contains("\"" + purchaseToken + "\"")) {
                        mOwned.remove(entry.getKey());
                        return RESULT_OK;
                    }
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Records a purchase of the product, as if the user had paid for it; for tests only. Returns
     * the purchase JSON.
     */
    public String recordPurchase(String packageName, String sku) {
        // purchaseTime and purchaseState come out as JSON strings here, where Play writes them as
        // numbers.
        String purchase = json("orderId", "GPA." + UUID.randomUUID(), "packageName", packageName, "productId", sku,
                "purchaseTime", String.valueOf(System.currentTimeMillis()), "purchaseState", "0",
                "purchaseToken", UUID.randomUUID().toString());
        synchronized (mOwned) {
            mOwned.put(sku, purchase);
        }
        return purchase;
    }

    /**
     * The signature of the purchase data: a digest of it, since this stand-in holds no Play key.
     */
    public static String sign(String purchaseData) {
        try {
            // A purchase check against the app's public key rejects this digest, unlike the RSA
            // signatures Play returns.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private static String json(String... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }
}
