package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Test side of the billing stand-in's store: puts products on sale and a user who pays. Test code only. */
public class TestStore {
    public static void reset() {
        a_2.products.clear();
        a_2.owned.clear();
        a_2.purchaseScreen = params -> null;
    }

    public static void sell(String productId, String type, String price, long micros, String currency) {
        a_2.products.put(productId, new e_2(productId, type, "Title " + productId, "Description " + productId,
                new e_2.a_2(price, micros, currency)));
    }

    /** From now on the user pays on the purchase screen: a purchased item with its own token. */
    public static void userPays() {
        a_2.purchaseScreen = params -> {
            String productId = params.productDetailsParamsList.get(0).productDetails.c();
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
