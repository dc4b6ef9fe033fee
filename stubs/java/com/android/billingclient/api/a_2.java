// Stand-in for the billing library's billing client (and its builder), under the names the code uses. The Play Store
// service behind it is a plain local one that answers unpaid: it connects, sells no product, knows no purchase, and its
// purchase screen is left without paying. Only test code (in this package, among the tests) adds products or a user who pays.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class a_2 {
    /** Builder: f(context).c(purchasesUpdatedListener).b().a(). */
    public static class b_2 {
        private g1.h_2 purchasesUpdatedListener;

        /** Purchases updated listener: receives each purchase flow's result. */
        public b_2 c(g1.h_2 purchasesUpdatedListener) {
            this.purchasesUpdatedListener = purchasesUpdatedListener;
            return this;
        }

        /** Enables pending purchases; the stand-in's store has none. */
        public b_2 b() {
            return this;
        }

        public a_2 a() {
            return new a_2(purchasesUpdatedListener);
        }
    }

    // Connection states.
    static final int DISCONNECTED = 0;
    static final int CONNECTING = 1;
    static final int CONNECTED = 2;

    /** The product details feature, the only optional feature this store has. */
    static final String FEATURE_PRODUCT_DETAILS = "fff";

    // The store service of the device, shared by every client: products for sale by id, owned
    // purchases by token, and what the user does on the purchase screen (null: leaves it unpaid).
    static final Map<String, e_2> products = new LinkedHashMap<>();
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    static Function<c_2, Purchase> purchaseScreen = params -> null;

    private final g1.h_2 purchasesUpdatedListener;
    // Replies come on the main thread, after the call returns.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int connectionState = DISCONNECTED;

    private a_2(g1.h_2 purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static b_2 f(Context context) {
        return new b_2();
    }

    /** Consumes an owned purchase by token; an unknown token is not owned. */
    public void a(final g1.c_2 consumeParams, final g1.d_2 listener) {
        final String token = consumeParams.purchaseToken;
        final d_2 result;
        if (!d()) {
            result = disconnected();
        } else if (owned.remove(token) == null) {
            result = new d_2(d_2.ITEM_NOT_OWNED, "Item is not owned by the user.");
        } else {
            result = new d_2(d_2.OK, "");
        }
        mainHandler.post(() -> listener.onConsumeResponse(result, token));
    }

    /** Connection state: 0 disconnected, 1 connecting, 2 connected. */
    public int b() {
        return connectionState;
    }

    /** Whether a feature is supported. */
    public d_2 c(String feature) {
        if (!d()) {
            return disconnected();
        }
        if (FEATURE_PRODUCT_DETAILS.equals(feature)) {
            return new d_2(d_2.OK, "");
        }
        return new d_2(d_2.FEATURE_NOT_SUPPORTED, "Feature is not supported: " + feature);
    }

    /** Ready: connected to the store service. */
    public boolean d() {
        return connectionState == CONNECTED;
    }

    /**
     * Launches the purchase flow. The result of the purchase screen goes to the purchases updated
     * listener: the purchase made (now owned), or "user canceled" with no purchase.
     */
    public d_2 e(Activity activity, c_2 flowParams) {
        if (!d()) {
            final d_2 result = disconnected();
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, null));
            return result;
        }
        final Purchase purchase = purchaseScreen.apply(flowParams);
        mainHandler.post(() -> {
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(new d_2(d_2.USER_CANCELED, "User canceled the purchase."), null);
            } else {
                owned.put(purchase.f(), purchase);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                purchasesUpdatedListener.onPurchasesUpdated(new d_2(d_2.OK, ""), purchases);
            }
        });
        return new d_2(d_2.OK, "");
    }

    /** Details of the requested products that the store sells with the requested type. */
    public void g(f_2 params, final g1.f_2 listener) {
        final d_2 result;
        final List<e_2> details = new ArrayList<>();
        if (!d()) {
            result = disconnected();
        } else {
            for (f_2.b_2 product : params.productList) {
                e_2 known = products.get(product.productId);
                if (known != null && known.d().equals(product.productType)) {
                    details.add(known);
                }
            }
            result = new d_2(d_2.OK, "");
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result, details));
    }

    /** Owned, unconsumed purchases of products of the requested type. */
    public void h(g1.i_2 params, final g1.g_2 listener) {
        final d_2 result;
        final List<Purchase> purchases = new ArrayList<>();
        if (!d()) {
            result = disconnected();
        } else {
            for (Purchase purchase : owned.values()) {
                for (String productId : purchase.c()) {
                    e_2 product = products.get(productId);
                    if (product != null && product.d().equals(params.productType)) {
                        purchases.add(purchase);
                        break;
                    }
                }
            }
            result = new d_2(d_2.OK, "");
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    /** Connects to the store service; setup finishes on the main thread. */
    public void i(final g1.b_2 listener) {
        if (d()) {
            mainHandler.post(() -> listener.onBillingSetupFinished(new d_2(d_2.OK, "")));
            return;
        }
        connectionState = CONNECTING;
        mainHandler.post(() -> {
            connectionState = CONNECTED;
            listener.onBillingSetupFinished(new d_2(d_2.OK, ""));
        });
    }

    private static d_2 disconnected() {
        return new d_2(d_2.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }
}
