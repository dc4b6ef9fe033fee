package com.zalvovan.example;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zalvovan.googleplay.GooglePlayBillingProvider;

/**
 * The host's part, as Unity does it on Android: the game's activity writes the settings of the game's
 * native layer (cpp_native_shared) and calls the plug-ins' static entry points, printing each reply.
 */
public class ExampleActivity extends Activity {

    /** Base URL of the local report server (stubs/server); the runner sets it. */
    public static String serverUrl = "http://127.0.0.1:8765";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences.Editor settings = getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit();
        settings.putString("UseLog", "true");
        settings.putString("GameCode", "example_game");
        settings.putString("PlayerID", "player-1");
        settings.putString("LogURL", serverUrl + "/push/log");
        settings.apply();
    }

    static void print(String job, Object reply) {
        System.out.println("[example] " + job + " -> " + reply);
    }

    // ---- billing ----
    void billing() {
        final Activity activity = this;
        GooglePlayBillingProvider.createBillingClient(activity, reply -> print("billing purchase", reply));
        print("billing isBillingClientReady", GooglePlayBillingProvider.isBillingClientReady());
        // As the game does: the other calls once the connection is set up.
        GooglePlayBillingProvider.startConnection(reply -> {
            print("billing startConnection", reply);
            print("billing isBillingClientReady", GooglePlayBillingProvider.isBillingClientReady());
            GooglePlayBillingProvider.getSkuList("{\"skuType\":\"inapp\",\"skuList\":[\"gem_100\",\"gem_500\"]}",
                    r -> print("billing getSkuList", r));
            GooglePlayBillingProvider.purchase(activity,
                    "{\"skuType\":\"inapp\",\"sku\":\"gem_100\",\"playerId\":\"player-1\",\"profileId\":\"profile-1\"}");
            GooglePlayBillingProvider.getRemainTransactions("{\"skuType\":\"inapp\"}",
                    r -> print("billing getRemainTransactions", r));
            GooglePlayBillingProvider.consume("{\"purchaseToken\":\"token-of-an-earlier-purchase\"}",
                    r -> print("billing consume", r));
        });
    }

    // ---- play games ----
    void playGames() {
        com.zalvovan.pgs.PGS pgs = new com.zalvovan.pgs.PGS();
        String webClientId = "example-web-client.apps.googleusercontent.com";
        // Before sign-in the player id request stops at the authentication check.
        pgs.getPlayerIdWithAuthCode(this, webClientId, (isSuccess, errorMessage, playerId) ->
                print("PGS.getPlayerIdWithAuthCode", isSuccess + ", " + errorMessage + ", " + playerId));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        pgs.signIn(this, (isSuccess, errorMessage, playerId) ->
                print("PGS.signIn", isSuccess + ", " + errorMessage + ", " + playerId));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        pgs.getPlayerIdWithAuthCode(this, webClientId, (isSuccess, errorMessage, playerId) ->
                print("PGS.getPlayerIdWithAuthCode", isSuccess + ", " + errorMessage + ", " + playerId));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    // ---- push ----
    void push() {
    }

    // ---- crash ----
    void crash() {
    }
}
