/*
 * Flattens a billing-library ProductDetails into a plain record of id, type, price fields, title
 * and description, and encodes it as JSON. The static create reads price data only from the
 * one-time purchase offer. encodeToJson writes each field under a key named after it.
 */
package com.zalvovan.googleplay;

import com.android.billingclient.api.ProductDetails;
import com.zalvovan.googleplay.internal.JsonSerializable;
import com.zalvovan.googleplay.internal.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayBillingSkuDetails implements JsonSerializable {

    // Product Id.
    public String sku;

    // Product type to determine a one-time product or subscription product.
    public String type;

    // Localized formatted product price.
    public String price;

    // Price in micro-units, where 1,000,000 micro-units equal one unit of the currency.
    // (e.g. If price is 9.99 USD, price_amount_micros is 9990000.)
    public long priceAmountMicros;

    // ISO 4217 currency code
    public String priceCurrencyCode;

    // Product Title
    public String title;

    // Product description
    public String description;

    /**
     * Stores each argument as given, without validation, so null strings pass through to the JSON
     * output.
     */
    public GooglePlayBillingSkuDetails(String sku, String type, String price, long priceAmountMicros, String priceCurrencyCode, String title, String description) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.title = title;
        this.description = description;
    }

    /**
     * When the details carry no one-time purchase offer, a warning is logged and price and
     * currency stay "" with priceAmountMicros 0. A caller therefore receives a zero price instead
     * of an error.
     */
    public static GooglePlayBillingSkuDetails create(ProductDetails details) {
        String price = "";
        long priceAmountMicros = 0L;
        String priceCurrencyCode = "";
        ProductDetails.OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails = details.getOneTimePurchaseOfferDetails();
        if (oneTimePurchaseOfferDetails != null) {
            price = oneTimePurchaseOfferDetails.getFormattedPrice();
            priceAmountMicros = oneTimePurchaseOfferDetails.getPriceAmountMicros();
            priceCurrencyCode = oneTimePurchaseOfferDetails.getPriceCurrencyCode();
        } else {
            Log.w("GooglePlayBillingSkuDetails", "OneTimePurchaseOfferDetails is null");
        }

        return new GooglePlayBillingSkuDetails(
                details.getProductId(),
                details.getProductType(),
                price,
                priceAmountMicros,
                priceCurrencyCode,
                details.getTitle(),
                details.getDescription());
    }

    @Override
    public JSONObject encodeToJson() {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("sku", this.sku)
                    .put("type", this.type)
                    .put("price", this.price)
                    .put("priceAmountMicros", this.priceAmountMicros)
                    .put("priceCurrencyCode", this.priceCurrencyCode)
                    .put("title", this.title)
                    .put("description", this.description);
        } catch (JSONException e) {
            // On a JSONException the trace is printed and the object is returned holding only the
            // keys put before the failure.
            e.printStackTrace();
        }
        return jsonObj;
    }
}
