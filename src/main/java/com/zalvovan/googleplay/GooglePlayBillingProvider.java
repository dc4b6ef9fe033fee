/*
 * Bridges JSON-string requests from a caller to the Google Play Billing Library and returns every
 * result as a JSON string built by GooglePlayBillingResponse. Static entry points forward to one
 * lazily created instance that owns the BillingClient, the purchase listener and an executor.
 * createBillingClient has to run first, because later requests report an error while billingClient
 * is null. Each request parses its JSON, checks the required fields, then goes through
 * runAfterStartConnection, and the library's async callback builds the reply. Purchases take a
 * longer route: PurchaseContinuation queries the product on the executor and launches the flow on
 * the main thread, and onPurchasesUpdated passes the outcome to the callback that the task stored.
 */
package com.zalvovan.googleplay;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.zalvovan.googleplay.internal.BillingCallable;
import com.zalvovan.googleplay.internal.Callback;
import com.zalvovan.googleplay.internal.GooglePlayBillingExecutor;
import com.zalvovan.googleplay.internal.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton behind static entry points. Every public method forwards to the one instance, which
 * holds the billing client, listeners and executor. Implements PurchasesUpdatedListener so it can
 * be passed to the client builder and receive onPurchasesUpdated.
 */
public class GooglePlayBillingProvider implements PurchasesUpdatedListener {
    /**
     * Holder idiom: the JVM initializes this nested class only when instance is first read, so the
     * singleton is built lazily on the first getInstance call. Class initialization guarantees it
     * is built once, even when several threads race on that first call.
     */
    private static class GooglePlayBillingProviderHolder {
        static final GooglePlayBillingProvider instance = new GooglePlayBillingProvider();
    }

    /**
     * Tag shared by the direct android.util.Log call in the constructor and by the internal Log
     * wrapper.
     */
    private static final String TAG = "PlayBillingProvider";
    /**
     * Written to the debug log once, when the singleton is constructed.
     */
    private static final String VERSION = "5.0.4.1";

    /**
     * Used only by PurchaseContinuation to run the product-details lookup of a purchase. It is
     * package-private so the static nested classes can reach it through the provider reference.
     */
    final GooglePlayBillingExecutor executor = new GooglePlayBillingExecutor();

    /**
     * Private so that the holder is the only creator; the version line is therefore logged once
     * per process.
     */
    private GooglePlayBillingProvider() {
        android.util.Log.d(TAG, "[GooglePlayBillingProvider] version: " + VERSION);
    }

    /**
     * Common reply path for most requests. It serializes the builder once, logs that same string,
     * and then hands it to the listener. With a null listener the request still runs to
     * completion, but its result shows only in the log.
     */
    final void apiCallback(ResponseListener listener, String apiName, GooglePlayBillingResponse.Builder builder) {
        String encodedResponseData = builder.build().encodeToJsonString();
        Log.apiCallback(apiName, encodedResponseData);
        if (listener != null) {
            listener.onResponse(encodedResponseData);
        }
    }

    /**
     * Expects JSON such as {"purchaseToken":"..."}. The reply arrives asynchronously through
     * listener, and its responseData always holds a purchaseToken entry, even on errors.
     */
    public static void consume(final String jsonData, final ResponseListener listener) {
        GooglePlayBillingProvider.getInstance().consumeInternal(jsonData, listener);
    }

    private void consumeInternal(final String jsonData, final ResponseListener listener) {
        Log.apiCalled("GooglePlayBillingProvider.consume()", jsonData);
        final String purchaseToken;
        // A missing key or malformed JSON lands in the catch below. The reply then carries an
        // empty purchaseToken, so callers can read the same field on every outcome.
        try {
            JSONObject json = new JSONObject(jsonData);
            purchaseToken = json.getString("purchaseToken");
        } catch (JSONException e) {
            e.printStackTrace();
            apiCallback(listener, "GooglePlayBillingProvider.consume()",
                    GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR.getBuilder()
                            .setDetailMessage(e.getMessage())
                            .setResponseData(getSingleMap("purchaseToken", ""))
            );
            return;
        }
        // getString accepts a key that is present with an empty value, so emptiness is checked
        // separately. It is reported as a parameter error, not a parsing error.
        if (purchaseToken.isEmpty()) {
            apiCallback(listener, "GooglePlayBillingProvider.consume()",
                    GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                            .setDetailMessage("purchaseToken is empty.")
                            .setResponseData(getSingleMap("purchaseToken", ""))
            );
            return;
        }

        // Built before the connection step, so the callback only captures the finished, immutable
        // params.
        final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken).build();
        runAfterStartConnection(new Callback<Boolean>() {
            @Override
            public void invoke(Boolean isReady) {
                // isReady is false only when no client has been created, as
                // runAfterStartConnection shows. The reply then echoes the token parsed from
                // jsonData.
                if (!isReady) {
                    GooglePlayBillingResponse.Builder builder =
                            GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR.getBuilder()
                                    .setResponseData(getSingleMap("purchaseToken", purchaseToken));
                    apiCallback(listener, "GooglePlayBillingProvider.consume()", builder);
                    return;
                }
                billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        Log.d(TAG, "[consumeAsync::onConsumeResponse]" +
                                " result: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage() +
                                ", purchaseToken: " + purchaseToken);

                        GooglePlayBillingResponse.Builder builder;
                        // Any non-OK code becomes MARKET_ERROR, with the library's code and debug
                        // message kept as detail fields.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            builder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
                        } else {
                            builder = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                                    .setDetailCode(billingResult.getResponseCode())
                                    .setDetailMessage(billingResult.getDebugMessage());
                        }
                        // purchaseToken here is the onConsumeResponse parameter, which shadows the
                        // value parsed from jsonData. The reply echoes the token the library
                        // reports.
                        builder.setResponseData(getSingleMap("purchaseToken", purchaseToken));
                        apiCallback(listener, "GooglePlayBillingProvider.consume()", builder);
                    }
                });
            }
        });
    }

    /**
     * Later requests report NOT_CREATED_ERROR or NOT_INITIALIZED_ERROR until a call to this method
     * with a non-null activity has created the client.
     */
    public static void createBillingClient(final Activity activity, final ResponseListener purchaseListener) {
        GooglePlayBillingProvider.getInstance().createBillingClientInternal(activity, purchaseListener);
    }

    private void createBillingClientInternal(final Activity activity, final ResponseListener purchaseListener) {
        Log.apiCalled("GooglePlayBillingProvider.createBillingClient()");
        if (activity != null) {
            // Reads the UseLog string from this private preferences file on every call. Logging is
            // on only for "true" in any letter case: "TRUE" enables it, while "yes" or a missing
            // key ("false") disables it.
            SharedPreferences sharedPref = activity.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                String useLog = sharedPref.getString("UseLog", "false");
                Log.useLog = useLog.equalsIgnoreCase("true");
            }

            // Only the first call that reaches here creates the client and stores
            // purchaseListener. Later calls just refresh the log flag, so a different listener
            // passed later is not stored.
            if (billingClient == null) {
                setPurchaseListener(purchaseListener);
                // Registers this singleton as the PurchasesUpdatedListener, so every purchase
                // result comes back to onPurchasesUpdated. enablePendingPurchases lets the library
                // report purchases whose payment is still pending.
                billingClient = BillingClient.newBuilder(activity)
                        .setListener(GooglePlayBillingProvider.this)
                        .enablePendingPurchases()
                        .build();
            }
        } else {
            // With a null activity nothing is created, and billingClient keeps whatever value it
            // had.
            Log.d(TAG, "Activity is NULL.");
        }
        Log.apiReturn("GooglePlayBillingProvider.createBillingClient()");
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 bytes of playerId. That is 64 characters for
     * the 32-byte digest, or null for null or empty input or when hashing throws.
     */
    final String digestSha256(String playerId) {
        if (TextUtils.isEmpty(playerId)) {
            Log.d(TAG, "plainText is Empty.");
            return null;
        }

        String digestedString = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] encodedHash = digest.digest(
                    playerId.getBytes(StandardCharsets.UTF_8));

            StringBuilder hexString = new StringBuilder();
            for (byte aByte : encodedHash) {
                // Adding 0x100 forces three hex digits, and dropping the first keeps a leading
                // zero. Byte 10 gives 266, "10a", then "0a". Byte -1 masks to 255, gives 511,
                // "1ff", then "ff".
                String hex = Integer.toString((0xff & aByte) + 0x100, 16).substring(1);
                hexString.append(hex);
            }
            digestedString = hexString.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digestedString;
    }

    /**
     * The first call triggers holder initialization and so constructs the singleton.
     */
    private static GooglePlayBillingProvider getInstance() {
        return GooglePlayBillingProviderHolder.instance;
    }

    /**
     * Expects {"skuType": type}. The reply lists purchases in a purchases array, which is empty on
     * every error path.
     */
    public static void getRemainTransactions(final String jsonData, final ResponseListener listener) {
        GooglePlayBillingProvider.getInstance().getRemainTransactionsInternal(jsonData, listener);
    }

    private void getRemainTransactionsInternal(final String jsonData, final ResponseListener listener) {
        Log.apiCalled("GooglePlayBillingProvider.getRemainTransactions()", jsonData);
        final String skuType;
        try {
            JSONObject json = new JSONObject(jsonData);
            skuType = json.getString("skuType");
        } catch (JSONException e) {
            apiCallback(listener, "GooglePlayBillingProvider.getRemainTransactions()",
                    GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR.getBuilder()
                            .setDetailMessage(e.getMessage())
                            .setResponseData(getSingleMap("purchases", new JSONArray()))
            );
            return;
        }
        // An empty type is rejected here. Any other string goes to the library unchanged, so an
        // unknown type is left for the library to reject.
        if (skuType.isEmpty()) {
            apiCallback(listener, "GooglePlayBillingProvider.getRemainTransactions()",
                    GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                            .setDetailMessage("skuType is empty.")
                            .setResponseData(getSingleMap("purchases", new JSONArray()))
            );
            return;
        }

        final QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(skuType)
                .build();
        runAfterStartConnection(new Callback<Boolean>() {
            @Override
            public void invoke(Boolean isReady) {
                if (!isReady) {
                    GooglePlayBillingResponse.Builder builder =
                            GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR.getBuilder()
                                    .setResponseData(getSingleMap("purchases", new JSONArray()));
                    apiCallback(listener, "GooglePlayBillingProvider.getRemainTransactions()", builder);
                    return;
                }
                // Asks the library for the purchases it currently holds for this product type. The
                // listener replies once the query completes.
                billingClient.queryPurchasesAsync(params, new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        Log.d(TAG, "[queryPurchasesAsync::onQueryPurchasesResponse]" +
                                " result: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage() +
                                ", size: " + list.size());

                        // The array is filled before the result code is checked, so an error reply
                        // still carries whatever list the library supplied.
                        JSONArray purchasesArray = new JSONArray();
                        for (Purchase purchase : list) {
                            GooglePlayBillingPurchase googlePlayPurchase = new GooglePlayBillingPurchase(purchase);
                            purchasesArray.put(googlePlayPurchase.encodeToJson());
                        }

                        GooglePlayBillingResponse.Builder builder;
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            builder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
                        } else {
                            builder = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                                    .setDetailCode(billingResult.getResponseCode())
                                    .setDetailMessage(billingResult.getDebugMessage());
                        }
                        builder.setResponseData(getSingleMap("purchases", purchasesArray));
                        apiCallback(listener, "GooglePlayBillingProvider.getRemainTransactions()", builder);
                    }
                });
            }
        });
    }

    /**
     * Wraps one key and value as the responseData that each reply carries. Each call returns a new
     * mutable map, so replies never share one.
     */
    final HashMap<String, Object> getSingleMap(String key, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Expects {"skuType": type, "skuList": [ids]}. Every id is queried with the same type, and
     * replies list skuDetails, which is empty on every error path.
     */
    public static void getSkuList(final String jsonData, final ResponseListener listener) {
        GooglePlayBillingProvider.getInstance().getSkuListInternal(jsonData, listener);
    }

    private void getSkuListInternal(final String jsonData, final ResponseListener listener) {
        Log.apiCalled("GooglePlayBillingProvider.getSkuList()", jsonData);
        final ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        final String skuType;
        try {
            JSONObject json = new JSONObject(jsonData);
            skuType = json.getString("skuType");
            JSONArray skuListJson = json.getJSONArray("skuList");
            // Builds one Product per id in array order. Duplicate ids are passed on as given.
            for (int i = 0; i < skuListJson.length(); i++)
            {
                String sku = skuListJson.getString(i);
                QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(skuType)
                        .build();
                productList.add(product);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            apiCallback(listener, "GooglePlayBillingProvider.getSkuList()",
                    GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR.getBuilder()
                            .setDetailMessage(e.getMessage())
                            .setResponseData(getSingleMap("skuDetails", new JSONArray()))
            );
            return;
        }
        // skuType is checked after the loop, so when both the type and the list are empty, the
        // type error is the one reported.
        if (skuType.isEmpty()) {
            apiCallback(listener, "GooglePlayBillingProvider.getSkuList()",
                    GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                            .setDetailMessage("skuType is empty.")
                            .setResponseData(getSingleMap("skuDetails", new JSONArray()))
            );
            return;
        }
        // An empty skuList array is rejected here rather than sent to the library.
        if (productList.isEmpty()) {
            apiCallback(listener, "GooglePlayBillingProvider.getSkuList()",
                    GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                            .setDetailMessage("skuList is empty.")
                            .setResponseData(getSingleMap("skuDetails", new JSONArray()))
            );
            return;
        }

        runAfterStartConnection(new Callback<Boolean>() {
            @Override
            public void invoke(Boolean isReady) {
                if (!isReady) {
                    GooglePlayBillingResponse.Builder builder =
                            GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR.getBuilder()
                                    .setResponseData(getSingleMap("skuDetails", new JSONArray()));
                    apiCallback(listener, "GooglePlayBillingProvider.getSkuList()", builder);
                    return;
                }

                // Checked on every request after the connection step. When the library does not
                // report OK for product details, the request ends with FEATURE_NOT_SUPPORTED_ERROR
                // and no query is made.
                if (billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    GooglePlayBillingResponse.Builder builder =
                            GooglePlayBillingResponse.Response.FEATURE_NOT_SUPPORTED_ERROR.getBuilder()
                                    .setResponseData(getSingleMap("skuDetails", new JSONArray()));
                    apiCallback(listener, "GooglePlayBillingProvider.getSkuList()", builder);
                    return;
                }

                final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(productList).build();
                billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        Log.d(TAG, "[querySkuDetailsAsync::onSkuDetailsResponse]" +
                                " result: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage() +
                                ", size: " + list.size());

                        JSONArray skuDetailsArray = new JSONArray();
                        // GooglePlayBillingSkuDetails.create converts each ProductDetails, keeping
                        // the order in which the library returned them.
                        for (ProductDetails skuDetails : list) {
                            GooglePlayBillingSkuDetails googlePlaySkuDetails =
                                    GooglePlayBillingSkuDetails.create(skuDetails);
                            skuDetailsArray.put(googlePlaySkuDetails.encodeToJson());
                        }

                        GooglePlayBillingResponse.Builder builder;
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            builder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
                        } else {
                            builder = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                                    .setDetailCode(billingResult.getResponseCode())
                                    .setDetailMessage(billingResult.getDebugMessage());
                        }
                        builder.setResponseData(getSingleMap("skuDetails", skuDetailsArray));
                        apiCallback(listener, "GooglePlayBillingProvider.getSkuList()", builder);
                    }
                });
            }
        });
    }

    /**
     * True only when a client exists and the library reports it ready. runAfterStartConnection
     * uses this to skip reconnecting.
     */
    public static boolean isBillingClientReady() {
        return GooglePlayBillingProvider.getInstance().isBillingClientReadyInternal();
    }

    private boolean isBillingClientReadyInternal() {
        if (billingClient == null) {
            Log.e(TAG, "billingClient is null");
            return false;
        }
        return billingClient.isReady();
    }

    /**
     * Expects JSON with skuType, sku, playerId and profileId, all non-empty. There is no per-call
     * listener: every outcome, including validation errors, goes to the purchaseListener stored by
     * createBillingClient.
     */
    public static void purchase(final Activity activity, final String jsonData) {
        GooglePlayBillingProvider.getInstance().purchaseInternal(activity, jsonData);
    }

    private void purchaseInternal(final Activity activity, final String jsonData) {
        Log.apiCalled("GooglePlayBillingProvider.purchase()", jsonData);
        final String skuType, sku, playerId, profileId;
        try {
            JSONObject json = new JSONObject(jsonData);
            skuType = json.getString("skuType");
            sku = json.getString("sku");
            playerId = json.getString("playerId");
            profileId = json.getString("profileId");
        } catch (JSONException e) {
            e.printStackTrace();
            GooglePlayBillingResponse.Builder builder =
                    GooglePlayBillingResponse.Response.REQUEST_PARSING_ERROR.getBuilder()
                            .setDetailMessage(e.getMessage())
                            .setResponseData(getSingleMap("purchases", new JSONArray()));
            // purchaseListener is null until createBillingClient has stored one; until then
            // apiCallback only logs the error.
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
            return;
        }
        // Fields are checked in this order, and only the first empty one is reported.
        if (skuType.isEmpty()) {
            GooglePlayBillingResponse.Builder builder =
                    GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                            .setDetailMessage("skuType is empty.")
                            .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
            return;
        }
        if (sku.isEmpty()) {
            GooglePlayBillingResponse.Builder builder =
                    GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                            .setDetailMessage("sku is empty.")
                            .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
            return;
        }
        // playerId is later hashed into the account id and profileId is sent as given, so both are
        // required before any connection is attempted.
        if (playerId.isEmpty()) {
            GooglePlayBillingResponse.Builder builder =
                    GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                            .setDetailMessage("playerId is empty.")
                            .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
            return;
        }
        if (profileId.isEmpty()) {
            GooglePlayBillingResponse.Builder builder =
                    GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                            .setDetailMessage("profileId is empty.")
                            .setResponseData(getSingleMap("purchases", new JSONArray()));
            apiCallback(purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
            return;
        }
        // The product is built here so that the continuation queries details for exactly this id
        // and type.
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(skuType)
                .build();
        // The connection check, product lookup and flow launch continue in PurchaseContinuation.
        runAfterStartConnection(new PurchaseContinuation(this, product, profileId, playerId, activity));
    }

    /**
     * Invokes callback with false only when no client exists. Otherwise it invokes callback with
     * true, either at once or after a new connection attempt finishes, so each request's own
     * library call reports any failure.
     */
    private void runAfterStartConnection(final Callback<Boolean> callback) {
        if (billingClient == null) {
            callback.invoke(false);
        } else {
            // Goes through the static entry point, which reaches this same singleton.
            if (isBillingClientReady()) {
                callback.invoke(true);
            } else {
                // Reached only when a client exists but does not report ready.
                int connectionState = billingClient.getConnectionState();
                // Connecting and closed are left to settle; any other state reconnects first.
                switch (connectionState) {
                    case BillingClient.ConnectionState.CONNECTING:
                    case BillingClient.ConnectionState.CLOSED:
                        Log.w(TAG, "Reconnecting connectionState: " + connectionState + ". potentially transient state.");
                        // The callback gets true here although isReady was false. The request
                        // proceeds at once, with no new connection attempt.
                        callback.invoke(true);
                        break;
                    default:
                        Log.d(TAG, "Reconnect billingClient.");
                        billingClient.startConnection(new BillingClientStateListener() {
                            @Override
                            public void onBillingSetupFinished(BillingResult billingResult) {
                                Log.d(TAG, "[startConnection::onBillingSetupFinished]" +
                                        " result: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                                // The callback receives true whatever code setup returned; that
                                // code is only logged here.
                                callback.invoke(true);
                            }

                            @Override
                            public void onBillingServiceDisconnected() {
                                // Only logged; this path never invokes the callback.
                                Log.d(TAG, "[startConnection::onBillingServiceDisconnected]");
                            }
                        });
                }
            }
        }
    }

    /**
     * Stores the listener that receives every purchase reply. createBillingClient calls it only
     * when it creates the client.
     */
    static void setPurchaseListener(final ResponseListener purchaseListener) {
        GooglePlayBillingProvider.getInstance().setPurchaseListenerInternal(purchaseListener);
    }

    private void setPurchaseListenerInternal(final ResponseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    /**
     * Explicit connect. It replies NOT_CREATED_ERROR without a client, ALREADY_INITIALIZED_ERROR
     * when already ready, and otherwise the setup result.
     */
    public static void startConnection(final ResponseListener listener) {
        GooglePlayBillingProvider.getInstance().startConnectionInternal(listener);
    }

    private void startConnectionInternal(final ResponseListener listener) {
        Log.apiCalled("GooglePlayBillingProvider.startConnection()");
        if (billingClient == null) {
            apiCallback(listener, "GooglePlayBillingProvider.startConnection()",
                    GooglePlayBillingResponse.Response.NOT_CREATED_ERROR.getBuilder());
        } else {
            if (billingClient.isReady()) {
                apiCallback(listener, "GooglePlayBillingProvider.startConnection()",
                        GooglePlayBillingResponse.Response.ALREADY_INITIALIZED_ERROR.getBuilder());
            } else {
                // Unlike runAfterStartConnection, the reply here reports the setup's actual result
                // code, turning non-OK codes into MARKET_ERROR.
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        Log.d(TAG, "[startConnection::onBillingSetupFinished]" +
                                " result: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
                        GooglePlayBillingResponse.Builder builder;
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            builder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
                        } else {
                            builder = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                                    .setDetailCode(billingResult.getResponseCode())
                                    .setDetailMessage(billingResult.getDebugMessage());
                        }
                        apiCallback(listener, "GooglePlayBillingProvider.startConnection()", builder);
                    }

                    @Override
                    public void onBillingServiceDisconnected() {
                        // A disconnect sends no reply to listener; only the setup result is
                        // reported.
                        Log.d(TAG, "[startConnection::onBillingServiceDisconnected]");
                    }
                });
            }
        }
    }

    /**
     * Set by PurchaseContinuation just before launching a purchase flow. onPurchasesUpdated
     * delivers purchase results only here, not to purchaseListener.
     */
    Callback<String> purchaseCallback = null;

    /**
     * Receives every purchase reply and purchase error, through apiCallback or
     * PurchaseReplyCallback. It is written only by setPurchaseListener.
     */
    ResponseListener purchaseListener = null;

    /**
     * Null until createBillingClient runs with an activity. runAfterStartConnection,
     * startConnection and isBillingClientReady each check it before use.
     */
    BillingClient billingClient = null;

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // purchases may be null, which the size log and the loop below both allow for; a null list
        // yields an empty array.
        Log.d(TAG, "[onPurchasesUpdated]" +
                " result: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage() +
                ", size: " + (purchases != null ? purchases.size() : ""));

        JSONArray purchasesArray = new JSONArray();
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                GooglePlayBillingPurchase googlePlayPurchase = new GooglePlayBillingPurchase(purchase);
                purchasesArray.put(googlePlayPurchase.encodeToJson());
            }
        }
        GooglePlayBillingResponse.Builder builder;
        // USER_CANCELED gets its own response so that callers can tell a dismissed purchase from a
        // failure. Every other non-OK code becomes MARKET_ERROR.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                builder = GooglePlayBillingResponse.Response.SUCCESS.getBuilder();
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                builder = GooglePlayBillingResponse.Response.USER_CANCELED.getBuilder();
                break;
            default:
                builder = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                        .setDetailCode(billingResult.getResponseCode())
                        .setDetailMessage(billingResult.getDebugMessage());
        }
        builder.setResponseData(getSingleMap("purchases", purchasesArray));

        // Encoded directly instead of through apiCallback, so nothing is logged or sent to a
        // ResponseListener here. The string goes only to purchaseCallback.
        String encodedResponseData = builder.build().encodeToJsonString();
        // The result is dropped if no purchase has been started through PurchaseContinuation.
        if (purchaseCallback != null) {
            purchaseCallback.invoke(encodedResponseData);
        }
    }

    /**
     * Second half of a purchase. It runs with the readiness flag from runAfterStartConnection,
     * checks product-details support, queries the single product on the executor, and launches the
     * flow on the main thread.
     */
    static class PurchaseContinuation implements Callback<Boolean> {
        /**
         * All fields are captured from purchaseInternal. The activity is the one the billing flow
         * is launched from.
         */
        final GooglePlayBillingProvider provider;
        final Activity activity;
        final QueryProductDetailsParams.Product product;
        final String profileId;
        final String playerId;

        PurchaseContinuation(GooglePlayBillingProvider provider, QueryProductDetailsParams.Product product, String profileId, String playerId, Activity activity) {
            this.provider = provider;
            this.product = product;
            this.profileId = profileId;
            this.playerId = playerId;
            this.activity = activity;
        }

        @Override
        public void invoke(Boolean isReady) {
            // Errors found before the executor is used go straight to purchaseListener through
            // apiCallback.
            if (!isReady) {
                GooglePlayBillingResponse.Builder builder =
                        GooglePlayBillingResponse.Response.NOT_INITIALIZED_ERROR.getBuilder()
                                .setResponseData(provider.getSingleMap("purchases", new JSONArray()));
                provider.apiCallback(provider.purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
                return;
            }
            if (provider.billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).getResponseCode() != BillingClient.BillingResponseCode.OK) {
                GooglePlayBillingResponse.Builder builder =
                        GooglePlayBillingResponse.Response.FEATURE_NOT_SUPPORTED_ERROR.getBuilder()
                                .setResponseData(provider.getSingleMap("purchases", new JSONArray()));
                provider.apiCallback(provider.purchaseListener, "GooglePlayBillingProvider.purchase()", builder);
                return;
            }

            // A single-element list, so each purchase covers exactly one product.
            ArrayList<QueryProductDetailsParams.Product> productList = new ArrayList<>();
            productList.add(product);
            final QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                    .setProductList(productList).build();
            // On a query error or an empty result, the task invokes callback at once. On success
            // it stores callback as purchaseCallback, so onPurchasesUpdated can deliver the
            // purchase result later.
            BillingCallable queryProductDetailsTask = new BillingCallable() {
                @Override
                public void work(Callback<String> callback) {
                    provider.billingClient.queryProductDetailsAsync(params, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                            Log.d(TAG, "[queryProductDetailsAsync::onProductDetailsResponse]" +
                                    " result: " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage() +
                                    ", size: " + list.size());

                            // A failed lookup ends the purchase with MARKET_ERROR, and the flow is
                            // never opened.
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                String encodedResponseData = GooglePlayBillingResponse.Response.MARKET_ERROR.getBuilder()
                                        .setDetailCode(billingResult.getResponseCode())
                                        .setDetailMessage(billingResult.getDebugMessage())
                                        .setResponseData(provider.getSingleMap("purchases", new JSONArray()))
                                        .build().encodeToJsonString();
                                callback.invoke(encodedResponseData);
                                return;
                            }
                            // An OK result with no details is reported as an invalid sku rather
                            // than as a market error.
                            if (list.isEmpty()) {
                                String encodedResponseData = GooglePlayBillingResponse.Response.REQUEST_PARAMETER_ERROR.getBuilder()
                                        .setDetailMessage("sku is invalid. The product is not registered on GooglePlayConsole.")
                                        .setResponseData(provider.getSingleMap("purchases", new JSONArray()))
                                        .build().encodeToJsonString();
                                callback.invoke(encodedResponseData);
                                return;
                            }

                            // Stored before the flow is posted, so a result from the launched flow
                            // finds it set. It replaces any callback left from an earlier
                            // purchase.
                            provider.purchaseCallback = callback;
                            // launchBillingFlow runs on the main looper, the UI thread, whichever
                            // thread delivered the details response.
                            Handler mainHandler = new Handler(Looper.getMainLooper());
                            Runnable launchBillingFlow = new Runnable() {
                                @Override
                                public void run() {
                                    BillingFlowParams.ProductDetailsParams productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                                            .setProductDetails(list.get(0)).build();

                                    ArrayList<BillingFlowParams.ProductDetailsParams> productParamsList = new ArrayList<>();
                                    productParamsList.add(productParams);
                                    BillingFlowParams.Builder flowParams = BillingFlowParams.newBuilder()
                                            .setProductDetailsParamsList(productParamsList)
                                            .setObfuscatedProfileId(profileId);

                                    String digestedString = provider.digestSha256(playerId);
                                    if (digestedString != null) {
                                        Log.d(TAG, "digested playerId: " + digestedString);
                                        flowParams.setObfuscatedAccountId(digestedString);
                                    }

                                    // The returned BillingResult is discarded; the purchase
                                    // outcome arrives through onPurchasesUpdated.
                                    provider.billingClient.launchBillingFlow(activity, flowParams.build());
                                }
                            };
                            mainHandler.post(launchBillingFlow);
                        }
                    });
                }
            };
            // The task and PurchaseReplyCallback are both handed to the executor, which this class
            // uses only for this lookup.
            provider.executor.execute(queryProductDetailsTask, new PurchaseReplyCallback(this));
        }
    }

    /**
     * Callback of the purchase task started by PurchaseContinuation: hands the task's one encoded
     * reply to the purchase listener set by createBillingClient.
     */
    static class PurchaseReplyCallback implements Callback<String> {
        /**
         * Kept to reach the provider and its purchaseListener when the reply arrives.
         */
        final PurchaseContinuation task;

        PurchaseReplyCallback(PurchaseContinuation task) {
            this.task = task;
        }

        @Override
        public void invoke(String encodedResponseData) {
            // Logs the reply under the purchase API name, matching the entries that apiCallback
            // writes for the other requests.
            Log.apiCallback("GooglePlayBillingProvider.purchase()", encodedResponseData);
            // Read when the reply arrives, not when the purchase began. With a null listener, only
            // the log entry above remains.
            ResponseListener listener = task.provider.purchaseListener;
            if (listener != null) {
                listener.onResponse(encodedResponseData);
            }
        }
    }
}
