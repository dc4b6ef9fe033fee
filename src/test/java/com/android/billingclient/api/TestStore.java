package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Test side of the billing stand-in's store: puts products on sale and a user who pays. Test code only. */
public class TestStore {
    public static void reset() {
        BillingClient.products.clear();
        BillingClient.owned.clear();
        BillingClient.purchaseScreen = params -> null;
    }

    public static void sell(String productId, String type, String price, long micros, String currency) {
        BillingClient.products.put(productId, new ProductDetails(productId, type, "Title " + productId, "Description " + productId,
                new ProductDetails.OneTimePurchaseOfferDetails(price, micros, currency)));
    }

    /** From now on the user pays on the purchase screen: a purchased item with its own token. */
    public static void userPays() {
        BillingClient.purchaseScreen = params -> {
            String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
            try {
                return new Purchase(new JSONObject().put("orderId", "GPA.0001")
                        .put("productIds", new JSONArray().put(productId))
                        .put("purchaseToken", "token-" + productId).put("purchaseState", 1)
                        .put("purchaseTime", 1700000000000L)
                        .put("obfuscatedAccountId", params.obfuscatedAccountId)
                        .put("obfuscatedProfileId", params.obfuscatedProfileId).toString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        };
    }
}
