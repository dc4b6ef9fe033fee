// Stand-in for the billing library's purchase, read from its original JSON, under the name and accessors the code uses.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String originalJson;
    private final JSONObject json;

    public Purchase(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    /** Order id, null when absent. */
    public String a() {
        return json.isNull("orderId") ? null : json.optString("orderId");
    }

    /** Original JSON. */
    public String b() {
        return originalJson;
    }

    /** Product ids. */
    public List<String> c() {
        List<String> products = new ArrayList<>();
        JSONArray array = json.optJSONArray("productIds");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                products.add(array.optString(i));
            }
        }
        return products;
    }

    /** Purchase state: 0 unspecified, 1 purchased, 2 pending. */
    public int d() {
        return json.optInt("purchaseState", 0);
    }

    /** Purchase time in milliseconds since the epoch. */
    public long e() {
        return json.optLong("purchaseTime");
    }

    /** Purchase token. */
    public String f() {
        return json.optString("purchaseToken");
    }
}
