package com.zalvovan.example;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zalvovan.googleplay.GooglePlayBillingProvider;

import net.zalvovan.crash.impl.CrashReportUnityPlugin;
import net.zalvovan.crash.impl.CrashReporterImpl;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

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
    void crash() throws Exception {
        reportserver.ReportServer server = reportserver.ReportServer.shared(null);
        int before = server.received().size();
        // The game's setting for the crash SDK's config request (README "## Crash").
        getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit()
                .putString("CrashConfigURL", serverUrl + "/crash/config").commit();
        CrashReportUnityPlugin.initialize(this, "example_game");
        for (int i = 0; i < 100 && !CrashReporterImpl.getInstance().isEnabled(); i++) {
            Thread.sleep(100);
        }
        print("crash initialize (config from " + serverUrl + "/crash/config)", CrashReporterImpl.getInstance().isEnabled());

        CrashReportUnityPlugin.setUserKey("player-1");
        CrashReportUnityPlugin.reportCustomLog("stage", "forest-3");
        CrashReportUnityPlugin.leaveBreadcrumb("opened the shop");
        CrashReportUnityPlugin.leaveBreadcrumb("bought a sword");
        Thread.sleep(500); // time passes in the game; breadcrumbs are written on their own thread
        CrashReportUnityPlugin._logHandledException("NullReferenceException", "Object reference not set to an instance of an object",
                "Shop.Buy (Item item) (at Assets/Scripts/Shop.cs:42)\nShopButton.OnClick () (at Assets/Scripts/ShopButton.cs:17)\n");
        CrashReportUnityPlugin.logHandledException(new IllegalStateException("inventory is full"));

        // What the local report server received from the crash SDK.
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            kept.clear();
            List<String> received = server.received();
            for (String request : received.subList(before, received.size())) {
                if (request.startsWith("POST /crash/")) {
                    kept.add(request);
                }
            }
            if (kept.size() >= 3) {
                break;
            }
            Thread.sleep(100);
        }
        for (String request : kept) {
            String[] parts = request.split("\n\n", 2);
            StringBuilder headers = new StringBuilder();
            for (String line : parts[0].split("\n")) {
                if (line.matches("(?i)(game-code|crash-type|session-key|content-format|log-type):.*")) {
                    headers.append(" ").append(line.trim()).append(";");
                }
            }
            JSONObject body = new JSONObject(parts.length > 1 ? parts[1] : "{}");
            String summary = body.has("exceptionName")
                    ? "exceptionName=" + body.optString("exceptionName") + " userKey=" + body.optString("userKey")
                            + " context=" + body.optString("context") + " breadcrumbs=" + body.optJSONArray("breadcrumbs")
                    : "gameCd=" + body.optString("gameCd") + " userKey=" + body.optString("userKey")
                            + " networkKind=" + body.optString("networkKind");
            print("crash server received " + parts[0].split("\n")[0], headers + " " + summary);
        }
    }
}
