// Stand-in for the billing library's billing client (and its builder). The Play Store service behind it is a plain
// local one that answers unpaid: it connects, sells no product, knows no purchase, and its purchase screen is left
// without paying. Only test code (in this package, among the tests) adds products or a user who pays.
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

public class BillingClient {
    public static class Builder {
        private PurchasesUpdatedListener purchasesUpdatedListener;

        /** Receives each purchase flow's result. */
        public Builder setListener(PurchasesUpdatedListener purchasesUpdatedListener) {
            this.purchasesUpdatedListener = purchasesUpdatedListener;
            return this;
        }

        /** The stand-in's store has no pending purchases. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(purchasesUpdatedListener);
        }
    }

    /** Response codes that the stand-in answers with and the code reads. */
    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ConnectionState {
        int DISCONNECTED = 0;
        int CONNECTING = 1;
        int CONNECTED = 2;
        int CLOSED = 3;
    }

    /** The product details feature, the only optional feature this store has. */
    public interface FeatureType {
        String PRODUCT_DETAILS = "fff";
    }

    // The store service of the device, shared by every client: products for sale by id, owned
    // purchases by token, and what the user does on the purchase screen (null: leaves it unpaid).
    static final Map<String, ProductDetails> products = new LinkedHashMap<>();
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    static Function<BillingFlowParams, Purchase> purchaseScreen = params -> null;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    // Replies come on the main thread, after the call returns.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int connectionState = ConnectionState.DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** Consumes an owned purchase by token; an unknown token is not owned. */
    public void consumeAsync(final ConsumeParams consumeParams, final ConsumeResponseListener listener) {
        final String token = consumeParams.purchaseToken;
        final BillingResult result;
        if (!isReady()) {
            result = disconnected();
        } else if (owned.remove(token) == null) {
            result = new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned by the user.");
        } else {
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        mainHandler.post(() -> listener.onConsumeResponse(result, token));
    }

    public int getConnectionState() {
        return connectionState;
    }

    public BillingResult isFeatureSupported(String feature) {
        if (!isReady()) {
            return disconnected();
        }
        if (FeatureType.PRODUCT_DETAILS.equals(feature)) {
            return new BillingResult(BillingResponseCode.OK, "");
        }
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature is not supported: " + feature);
    }

    /** Ready: connected to the store service. */
    public boolean isReady() {
        return connectionState == ConnectionState.CONNECTED;
    }

    /**
     * The result of the purchase screen goes to the purchases updated listener: the purchase made
     * (now owned), or "user canceled" with no purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams flowParams) {
        if (!isReady()) {
            final BillingResult result = disconnected();
            mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, null));
            return result;
        }
        final Purchase purchase = purchaseScreen.apply(flowParams);
        mainHandler.post(() -> {
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(
                        new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null);
            } else {
                owned.put(purchase.getPurchaseToken(), purchase);
                List<Purchase> purchases = new ArrayList<>();
                purchases.add(purchase);
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** Details of the requested products that the store sells with the requested type. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final BillingResult result;
        final List<ProductDetails> details = new ArrayList<>();
        if (!isReady()) {
            result = disconnected();
        } else {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails known = products.get(product.productId);
                if (known != null && known.getProductType().equals(product.productType)) {
                    details.add(known);
                }
            }
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        mainHandler.post(() -> listener.onProductDetailsResponse(result, details));
    }

    /** Owned, unconsumed purchases of products of the requested type. */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final BillingResult result;
        final List<Purchase> purchases = new ArrayList<>();
        if (!isReady()) {
            result = disconnected();
        } else {
            for (Purchase purchase : owned.values()) {
                for (String productId : purchase.getProducts()) {
                    ProductDetails product = products.get(productId);
                    if (product != null && product.getProductType().equals(params.productType)) {
                        purchases.add(purchase);
                        break;
                    }
                }
            }
            result = new BillingResult(BillingResponseCode.OK, "");
        }
        mainHandler.post(() -> listener.onQueryPurchasesResponse(result, purchases));
    }

    /** Connects to the store service; setup finishes on the main thread. */
    public void startConnection(final BillingClientStateListener listener) {
        if (isReady()) {
            mainHandler.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
            return;
        }
        connectionState = ConnectionState.CONNECTING;
        mainHandler.post(() -> {
            connectionState = ConnectionState.CONNECTED;
            listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
        });
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }
}
