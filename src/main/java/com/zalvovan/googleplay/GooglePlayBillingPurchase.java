/*
 * Copies the fields of a billing-library Purchase into public fields and turns them into a
 * JSONObject with fixed keys. The Purchase-based constructor delegates to the field constructor.
 * encodeToJson builds a new JSONArray from skus on each call.
 */
package com.zalvovan.googleplay;

import com.android.billingclient.api.Purchase;
import com.zalvovan.googleplay.internal.JsonSerializable;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingPurchase implements JsonSerializable {

    // skus
    public List<String> skus;

    // Order Id
    public String orderId;

    // purchase token
    public String purchaseToken;

    // Purchase state
    public int purchaseState;

    // Purchase time
    public long purchaseTime;

    // Original Json
    public String originalJson;

    public GooglePlayBillingPurchase(Purchase purchase) {
        // The product list from getProducts goes straight into skus, because the field constructor
        // stores the list reference without copying it.
        this(
                purchase.getProducts(),
                purchase.getOrderId(),
                purchase.getPurchaseToken(),
                purchase.getPurchaseState(),
                purchase.getPurchaseTime(),
                purchase.getOriginalJson());
    }

    public GooglePlayBillingPurchase(List<String> skus, String orderId, String purchaseToken, int purchaseState, long purchaseTime, String originalJson) {
        this.skus = skus;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.originalJson = originalJson;
    }

    @Override
    public JSONObject encodeToJson() {
        JSONObject jsonObj = new JSONObject();
        JSONArray skus = new JSONArray();

        try {
            // A null skus list still produces an empty "skus" array, so that key is always present
            // in the output.
            if (this.skus != null) {
                for (String sku : this.skus) {
                    skus.put(sku);
                }
            }
            jsonObj.put("skus", skus)
                    .put("orderId", orderId)
                    .put("purchaseToken", purchaseToken)
                    .put("purchaseState", purchaseState)
                    .put("purchaseTime", purchaseTime)
                    .put("originalJson", originalJson);
        } catch (JSONException e) {
            // After a JSONException the trace is printed and the object is returned anyway,
            // holding only the keys put before the failure.
            e.printStackTrace();
        }
        return jsonObj;
    }
}
