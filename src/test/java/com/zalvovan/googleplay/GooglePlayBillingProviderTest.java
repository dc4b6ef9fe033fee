/*
 * Exercises the static GooglePlayBillingProvider API against TestStore, under Robolectric. Each
 * call takes a JSON request string and answers through a ResponseListener with a JSON reply. The
 * reply holds resultCode, resultMessage and one payload key, and it arrives on the main looper.
 * setUp clears the store and blanks the singleton's billingClient and purchaseListener, so every
 * test starts with no client created. Purchase results do not go to a listener passed per call.
 * They go to the listener given to createBillingClient or setPurchaseListener, which is why they
 * collect in purchaseReplies. The expected order is create, startConnection, then queries,
 * purchase and consume.
 */
package com.zalvovan.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.TestStore;
import com.zalvovan.googleplay.internal.Log;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayBillingProviderTest {
    /**
     * Carries only skuType. getRemainTransactions accepts it, while getSkuList answers it with
     * code 2 because it has no skuList.
     */
    private static final String INAPP = "{\"skuType\":\"inapp\"}";
    /**
     * The purchase listener's inbox, shared by every purchase in a test; purchase() clears it
     * before each call.
     */
    private final List<String> purchaseReplies = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Runs before the singleton is touched, so products, owned items and the purchase screen
        // from an earlier test are gone.
        TestStore.reset();
        // getInstance is reached by reflection with access forced, so the test can reset the
        // shared instance.
        Method getInstance = GooglePlayBillingProvider.class.getDeclaredMethod("getInstance");
        getInstance.setAccessible(true);
        GooglePlayBillingProvider provider = (GooglePlayBillingProvider) getInstance.invoke(null);
        // With billingClient null the provider counts as never created: startConnection then
        // answers 4, and other calls answer 5.
        provider.billingClient = null;
        provider.purchaseListener = null;
        // A fully set-up activity, used both as context and as the host of the purchase screen.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs one API call, lets the main looper deliver, and returns its single reply. */
    private static JSONObject reply(Consumer<ResponseListener> call) throws Exception {
        // Replies are only collected here. idleMainLooper then runs the posted callbacks, and the
        // size check fails if a call answers twice or never.
        List<String> replies = new ArrayList<>();
        call.accept(replies::add);
        ShadowLooper.idleMainLooper();
        assertEquals(1, replies.size());
        return new JSONObject(replies.get(0));
    }

    private JSONObject purchase(String json) throws Exception {
        // Cleared first, so only this purchase's reply is counted.
        purchaseReplies.clear();
        GooglePlayBillingProvider.purchase(activity, json);
        ShadowLooper.idleMainLooper();
        assertEquals(1, purchaseReplies.size());
        return new JSONObject(purchaseReplies.get(0));
    }

    private static String purchaseJson(String skuType, String sku, String playerId, String profileId) throws Exception {
        return new JSONObject().put("skuType", skuType).put("sku", sku).put("playerId", playerId)
                .put("profileId", profileId).toString();
    }

    /**
     * Creates the client with purchaseReplies as its purchase listener and requires a successful
     * connection before the test goes on.
     */
    private void connect() throws Exception {
        GooglePlayBillingProvider.createBillingClient(activity, purchaseReplies::add);
        assertEquals(0, reply(GooglePlayBillingProvider::startConnection).getInt("resultCode"));
    }

    private static void assertReply(JSONObject reply, int code, String message, String key, String data) throws Exception {
        assertEquals(code, reply.getInt("resultCode"));
        assertEquals(message, reply.getString("resultMessage"));
        // The payload is compared as JSON text, so an empty array must read "[]".
        assertEquals(data, reply.get(key).toString());
    }

    @Test
    public void createAndStartConnection_readyThenAlreadyInitialized() throws Exception {
        activity.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit().putString("UseLog", "TRUE").commit();
        GooglePlayBillingProvider.createBillingClient(activity, purchaseReplies::add);
        assertTrue(Log.useLog);
        // Creating the client does not connect it; readiness comes only after startConnection.
        assertFalse(GooglePlayBillingProvider.isBillingClientReady());

        JSONObject connected = reply(GooglePlayBillingProvider::startConnection);
        // The exact text also fixes the key order and a detailCode of 0 on success.
        assertEquals("{\"resultCode\":0,\"resultMessage\":\"Success.\",\"detailCode\":0}", connected.toString());
        assertTrue(GooglePlayBillingProvider.isBillingClientReady());

        // A second startConnection does not reconnect; it answers 6 with detailCode -1.
        JSONObject again = reply(GooglePlayBillingProvider::startConnection);
        assertEquals(6, again.getInt("resultCode"));
        assertEquals(-1, again.getInt("detailCode"));
    }

    @Test
    public void beforeCreate_notCreatedAndNotInitialized() throws Exception {
        assertFalse(GooglePlayBillingProvider.isBillingClientReady());
        // Code 4 comes from startConnection with no client, while the other calls give 5.
        assertEquals(4, reply(GooglePlayBillingProvider::startConnection).getInt("resultCode"));
        String notInitialized = "BillingClient was not initialized.";
        // Error replies still echo their payload key: empty skuDetails and purchases, and consume
        // returns the token it was given, here t1.
        assertReply(reply(l -> GooglePlayBillingProvider.getSkuList("{\"skuType\":\"inapp\",\"skuList\":[\"gem\"]}", l)),
                5, notInitialized, "skuDetails", "[]");
        assertReply(reply(l -> GooglePlayBillingProvider.getRemainTransactions(INAPP, l)), 5, notInitialized, "purchases", "[]");
        assertReply(reply(l -> GooglePlayBillingProvider.consume("{\"purchaseToken\":\"t1\"}", l)),
                5, notInitialized, "purchaseToken", "t1");
        // Without this, purchase would have no listener to answer.
        GooglePlayBillingProvider.setPurchaseListener(purchaseReplies::add);
        assertReply(purchase(purchaseJson("inapp", "gem", "p1", "prof")), 5, notInitialized, "purchases", "[]");
    }

    @Test
    public void requestParsingErrors() throws Exception {
        // Created but never connected: parse errors are reported before any connection is needed.
        GooglePlayBillingProvider.createBillingClient(activity, purchaseReplies::add);
        JSONObject consume = reply(l -> GooglePlayBillingProvider.consume("not json", l));
        assertEquals(2, consume.getInt("resultCode"));
        assertTrue(consume.getString("resultMessage").startsWith("Request Json parsing error. ("));
        // An unparsable request has no token to echo, so purchaseToken is "".
        assertEquals("", consume.getString("purchaseToken"));
        assertEquals(2, reply(l -> GooglePlayBillingProvider.getSkuList(INAPP, l)).getInt("resultCode"));
        assertEquals(2, reply(l -> GooglePlayBillingProvider.getRemainTransactions("{}", l)).getInt("resultCode"));
        // playerId and profileId are missing, not empty, so this is a parse error (2) rather than
        // a parameter error (3).
        JSONObject purchase = purchase("{\"skuType\":\"inapp\",\"sku\":\"gem\"}");
        assertEquals(2, purchase.getInt("resultCode"));
        assertEquals("[]", purchase.get("purchases").toString());
    }

    @Test
    public void emptyFieldsAndUnknownSku_requestParameterError() throws Exception {
        connect();
        // Parameter errors read "Request parameter is invalid. (<detail>)".
        String invalid = "Request parameter is invalid. (";
        assertReply(reply(l -> GooglePlayBillingProvider.consume("{\"purchaseToken\":\"\"}", l)),
                3, invalid + "purchaseToken is empty.)", "purchaseToken", "");
        assertReply(reply(l -> GooglePlayBillingProvider.getRemainTransactions("{\"skuType\":\"\"}", l)),
                3, invalid + "skuType is empty.)", "purchases", "[]");
        assertReply(reply(l -> GooglePlayBillingProvider.getSkuList("{\"skuType\":\"\",\"skuList\":[\"gem\"]}", l)),
                3, invalid + "skuType is empty.)", "skuDetails", "[]");
        assertReply(reply(l -> GooglePlayBillingProvider.getSkuList("{\"skuType\":\"inapp\",\"skuList\":[]}", l)),
                3, invalid + "skuList is empty.)", "skuDetails", "[]");
        String[] fields = {"skuType", "sku", "playerId", "profileId"};
        // Each pass blanks exactly one field, so the message names that field alone. For example,
        // i=1 blanks sku and expects "sku is empty.)".
        for (int i = 0; i < fields.length; i++) {
            String[] v = {"inapp", "gem", "p1", "prof"};
            v[i] = "";
            assertReply(purchase(purchaseJson(v[0], v[1], v[2], v[3])), 3, invalid + fields[i] + " is empty.)", "purchases", "[]");
        }
        // The store sells nothing: the sku is unknown.
        JSONObject unknown = purchase(purchaseJson("inapp", "gem", "p1", "prof"));
        // The client is connected but nothing is on sale, so the sku check fails with the same
        // code 3.
        assertEquals(3, unknown.getInt("resultCode"));
        assertTrue(unknown.getString("resultMessage").contains("sku is invalid."));
    }

    @Test
    public void getSkuList_reconnectsAndReturnsProductsOnSale() throws Exception {
        TestStore.sell("gem100", "inapp", "$0.99", 990000L, "USD");
        TestStore.sell("pass", "subs", "$4.99", 4990000L, "USD");
        // Created but never connected: the call connects first.
        GooglePlayBillingProvider.createBillingClient(activity, purchaseReplies::add);
        // Of gem100, pass and other, only gem100 comes back. pass is sold as subs, not inapp, and
        // other is not sold at all.
        JSONObject reply = reply(l -> GooglePlayBillingProvider.getSkuList(
                "{\"skuType\":\"inapp\",\"skuList\":[\"gem100\",\"pass\",\"other\"]}", l));
        assertEquals(0, reply.getInt("resultCode"));
        assertEquals("[{\"sku\":\"gem100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"priceAmountMicros\":990000,"
                + "\"priceCurrencyCode\":\"USD\",\"title\":\"Title gem100\",\"description\":\"Description gem100\"}]",
                reply.get("skuDetails").toString());
        // The getSkuList call connected the client on its own.
        assertTrue(GooglePlayBillingProvider.isBillingClientReady());
    }

    @Test
    public void purchase_unpaidUserCanceledAndNothingRemains() throws Exception {
        TestStore.sell("gem100", "inapp", "$0.99", 990000L, "USD");
        connect();
        // Without userPays the purchase screen yields no purchase, which is reported as 1 "User
        // canceled."; nothing becomes owned.
        assertReply(purchase(purchaseJson("inapp", "gem100", "p1", "prof")), 1, "User canceled.", "purchases", "[]");
        assertReply(reply(l -> GooglePlayBillingProvider.getRemainTransactions(INAPP, l)), 0, "Success.", "purchases", "[]");
    }

    @Test
    public void paidPurchase_reachesListener_remainsUntilConsumed_thenMarketError() throws Exception {
        TestStore.sell("gem100", "inapp", "$0.99", 990000L, "USD");
        // From here the screen returns a purchase whose token is "token-" plus the product id.
        TestStore.userPays();
        connect();

        JSONObject paid = purchase(purchaseJson("inapp", "gem100", "player-1", "prof-9"));
        assertEquals(0, paid.getInt("resultCode"));
        JSONObject bought = paid.getJSONArray("purchases").getJSONObject(0);
        assertEquals("token-gem100", bought.getString("purchaseToken"));
        // The store's productIds array is reported under the key skus.
        assertEquals("[\"gem100\"]", bought.get("skus").toString());
        assertEquals(1, bought.getInt("purchaseState"));
        // Only the SHA-256 hex of the player id goes to the store, with the profile id.
        JSONObject sent = new JSONObject(bought.getString("originalJson"));
        // Lowercase hex, two digits per byte, so a SHA-256 digest gives 64 characters.
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest("player-1".getBytes("UTF-8"))) {
            sha.append(String.format("%02x", b));
        }
        assertEquals(sha.toString(), sent.getString("obfuscatedAccountId"));
        assertEquals("prof-9", sent.getString("obfuscatedProfileId"));

        // A paid purchase stays in the remaining transactions until it is consumed.
        JSONObject remain = reply(l -> GooglePlayBillingProvider.getRemainTransactions(INAPP, l));
        assertEquals("token-gem100", remain.getJSONArray("purchases").getJSONObject(0).getString("purchaseToken"));

        String token = "{\"purchaseToken\":\"token-gem100\"}";
        assertReply(reply(l -> GooglePlayBillingProvider.consume(token, l)), 0, "Success.", "purchaseToken", "token-gem100");
        assertReply(reply(l -> GooglePlayBillingProvider.getRemainTransactions(INAPP, l)), 0, "Success.", "purchases", "[]");

        // Consumed: the token is no longer owned, and the store's error code is passed on.
        JSONObject again = reply(l -> GooglePlayBillingProvider.consume(token, l));
        // Consuming a token that is no longer owned gives code 7, with the store's own code 8
        // passed through as detailCode.
        assertEquals(7, again.getInt("resultCode"));
        assertEquals(8, again.getInt("detailCode"));
        assertTrue(again.getString("resultMessage").startsWith("Market error occurred. ("));
    }
}
