package com.zalvovan.googleplay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.zalvovan.googleplay.internal.BillingCallable;
import com.zalvovan.googleplay.internal.Callback;
import com.zalvovan.googleplay.internal.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Continuation of purchase() once the connection state is known. It queries details for the single
 * product, then launches the purchase flow on the main thread.
 */
class GooglePlayBillingProvider$3 implements Callback<Boolean> {
    final GooglePlayBillingProvider provider;
    final Activity activity;
    final QueryProductDetailsParams.Product product;
    final String profileId;
    final String playerId;

    GooglePlayBillingProvider$3(GooglePlayBillingProvider provider, QueryProductDetailsParams.Product product, String profileId, String playerId, Activity activity) {
        this.provider = provider;
        this.product = product;
        this.profileId = profileId;
        this.playerId = playerId;
        this.activity = activity;
    }

    @Override
    public void invoke(Boolean isReady) {
        // Errors before the query go straight to purchaseListener. Later errors go through the
        // executor task's callback instead.
        if (!isReady) {
            GooglePlayBillingResponse.Builder builder =
                    GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR.getBuilder()
                            .setResponseData(provider.getSingleMap("purchases", new JSONArray()));
            provider.apiCallback(provider.purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
            return;
        }
        // Same nonzero check as getSkuList. The flow is not started when it fails.
        if (provider.billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() != BillingClient.BillingResponseCode.OK) {
            GooglePlayBillingResponse.Builder builder =
                    GooglePlayBillingResponse.Response.FEATURE_NOT_SUPPORTED_ERROR.getBuilder()
                            .setResponseData(provider.getSingleMap("purchases", new JSONArray()));
            provider.apiCallback(provider.purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
            return;
        }

        ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(product);
        final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList).build();
        // Every path in this task hands exactly one encoded response to callback: either directly
        // on error, or later through onPurchasesUpdated via purchaseCallback.
        BillingCallable queryProductDetailsTask = new BillingCallable() {
            @Override
            public void work(Callback<String> callback) {
                provider.billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        Log.d("PlayBillingProvider", "[queryProductDetailsAsync::onProductDetailsResponse]" +
                                " result: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage() +
                                ", size: " + list.size());

                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            String encodedResponseData = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                                    .setDetailCode(billingResult.getResponseCode())
                                    .setDetailMessage(billingResult.getDebugMessage())
                                    .setResponseData(provider.getSingleMap("purchases", new JSONArray()))
                                    .build().encodeToJsonString();
                            callback.invoke(encodedResponseData);
                            return;
                        }
                        // Code 0 with no details means the client does not know the sku.
                        if (list.isEmpty()) {
                            String encodedResponseData = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                                    .setDetailMessage("sku is invalid. The product is not registered on GooglePlayConsole.")
                                    .setResponseData(provider.getSingleMap("purchases", new JSONArray()))
                                    .build().encodeToJsonString();
                            callback.invoke(encodedResponseData);
                            return;
                        }

                        // Stored before the flow is posted, so onPurchasesUpdated always finds a
                        // callback for this purchase. A newer purchase replaces it.
                        provider.purchaseCallback = callback;
                        // Posting to the main looper runs the flow launch on the UI thread,
                        // whichever thread delivers the details response.
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // Only the first returned details entry is used. The query holds
                                // exactly one product.
                                BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(list.get(0)).build();

                                ArrayList<BillingFlowParams.ProductDetailsParams> productParamsList = new ArrayList<>();
                                productParamsList.add(productParams);
                                BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder()
                                        .setProductDetailsParamsList(productParamsList)
                                        .setObfuscatedProfileId(profileId);

                                // The raw playerId is never passed on, only its SHA-256 hex. If
                                // hashing yields null, that parameter is left unset and the flow
                                // still launches.
                                String digestedString = provider.digestSha256(playerId);
                                if (digestedString != null) {
                                    Log.d("PlayBillingProvider", "digested playerId: " + digestedString);
                                    flowParams.setObfuscatedAccountId(digestedString);
                                }

                                provider.billingClient.launchBillingFlow(activity, flowParams.build());
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                });
            }
        };
        provider.executor.execute(queryProductDetailsTask, new GooglePlayBillingProvider$3$2(this));
    }
}
