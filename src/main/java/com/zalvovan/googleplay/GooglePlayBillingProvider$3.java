package com.zalvovan.googleplay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.c_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f_2;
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
    final f_2.b_2 product;
    final String profileId;
    final String playerId;

    GooglePlayBillingProvider$3(GooglePlayBillingProvider provider, f_2.b_2 product, String profileId, String playerId, Activity activity) {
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
        if (provider.billingClient.c("fff").b() != 0) {
            GooglePlayBillingResponse.Builder builder =
                    GooglePlayBillingResponse.Response.FEATURE_NOT_SUPPORTED_ERROR.getBuilder()
                            .setResponseData(provider.getSingleMap("purchases", new JSONArray()));
            provider.apiCallback(provider.purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
            return;
        }

        ArrayList<f_2.b_2> productList = new ArrayList<>();
        productList.add(product);
        final f_2 params = f_2.a()
                .b(productList).a();
        // Every path in this task hands exactly one encoded response to callback: either directly
        // on error, or later through onPurchasesUpdated via purchaseCallback.
        BillingCallable queryProductDetailsTask = new BillingCallable() {
            @Override
            public void work(Callback<String> callback) {
                provider.billingClient.g(params, new g1.f_2() {
                    @Override
                    public void onProductDetailsResponse(com.android.billingclient.api.d_2 billingResult, List<e_2> list) {
                        Log.d("PlayBillingProvider", "[queryProductDetailsAsync::onProductDetailsResponse]" +
                                " result: " + billingResult.b() + ", " + billingResult.a() +
                                ", size: " + list.size());

                        if (billingResult.b() != 0) {
                            String encodedResponseData = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                                    .setDetailCode(billingResult.b())
                                    .setDetailMessage(billingResult.a())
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
                                c_2.b_2 productParams = c_2.b_2.a()
                                        .b(list.get(0)).a();

                                ArrayList<c_2.b_2> productParamsList = new ArrayList<>();
                                productParamsList.add(productParams);
                                c_2.a_2 flowParams = c_2.a()
                                        .d(productParamsList)
                                        .c(profileId);

                                // The raw playerId is never passed on, only its SHA-256 hex. If
                                // hashing yields null, that parameter is left unset and the flow
                                // still launches.
                                String digestedString = provider.digestSha256(playerId);
                                if (digestedString != null) {
                                    Log.d("PlayBillingProvider", "digested playerId: " + digestedString);
                                    flowParams.b(digestedString);
                                }

                                provider.billingClient.e(activity, flowParams.a());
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
