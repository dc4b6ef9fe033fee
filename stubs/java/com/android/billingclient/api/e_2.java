// Stand-in for the billing library's product details (with its one-time purchase offer), under the names the code uses.
package com.android.billingclient.api;

public class e_2 {
    /** One-time purchase offer: formatted price, price in micro-units and ISO 4217 currency code. */
    public static class a_2 {
        private final String formattedPrice;
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        a_2(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String a() {
            return formattedPrice;
        }

        public long b() {
            return priceAmountMicros;
        }

        public String c() {
            return priceCurrencyCode;
        }
    }

    private final String productId;
    private final String productType;
    private final String title;
    private final String description;
    private final a_2 oneTimePurchaseOfferDetails;

    e_2(String productId, String productType, String title, String description, a_2 oneTimePurchaseOfferDetails) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        this.description = description;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
    }

    /** Description. */
    public String a() {
        return description;
    }

    /** One-time purchase offer, or null (e.g. a subscription). */
    public a_2 b() {
        return oneTimePurchaseOfferDetails;
    }

    /** Product id. */
    public String c() {
        return productId;
    }

    /** Product type ("inapp", "subs"). */
    public String d() {
        return productType;
    }

    /** Title. */
    public String e() {
        return title;
    }
}
