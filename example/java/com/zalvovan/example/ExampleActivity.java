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
        reportserver.ReportServer server = reportserver.ReportServer.shared(null);
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            kept.clear();
            for (String request : server.received()) {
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
        crashAgreementPopup();
    }

    /**
     * The agreement popup (README "## Crash"): the player's agreement flag, then a run that ends in an uncaught
     * exception; at the next start the SDK asks, and the player ticks "always send" and taps "send".
     */
    void crashAgreementPopup() throws Exception {
        reportserver.ReportServer server = reportserver.ReportServer.shared(null);
        int seen = server.received().size();
        CrashReportUnityPlugin.setAgreementFlag(false);
        awaitRequests(server, seen, "POST /crash/agreement", 1);
        print("crash setAgreementFlag(false), server asked", http(serverUrl + "/crash/agreement?gameCode=example_game&playerId=player-1"));

        // The game crashes: Android hands the uncaught exception to the handler the SDK installed.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("the dragon fell through the floor"));
        CrashReportUnityPlugin.initialize(this, "example_game");
        android.app.AlertDialog dialog = null;
        for (int i = 0; i < 200 && (dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()) == null; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        print("crash next start: agreement dialog", dialog == null ? null : ((android.widget.TextView) dialog.findViewById(
                com.zalvovan.game.R.id.nm_crash_alert_title)).getText() + " / " + ((android.widget.TextView) dialog.findViewById(
                com.zalvovan.game.R.id.nm_crash_alert_content)).getText());
        if (dialog == null) {
            return;
        }
        ((android.widget.CheckBox) dialog.findViewById(com.zalvovan.game.R.id.nm_crash_alert_checkbox)).setChecked(true);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        print("crash \"send\" with \"always send\" ticked, toast", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        for (String request : awaitRequests(server, seen, "POST /crash/agreement", 2)) {
            print("crash server received POST /crash/agreement", request.split("\n\n", 2)[1]);
        }
        for (String request : awaitRequests(server, seen, "POST /crash/crash", 1)) {
            JSONObject report = new JSONObject(request.split("\n\n", 2)[1]);
            print("crash server received POST /crash/crash", report.optString("exceptionDetail").split("\n")[0]
                    + " userKey=" + report.optString("userKey") + " type=" + report.optString("type"));
        }
        print("crash server asked again", http(serverUrl + "/crash/agreement?gameCode=example_game&playerId=player-1"));
    }

    /** The requests kept by the server after the first {@code seen} whose first line starts with the given text. */
    private static List<String> awaitRequests(reportserver.ReportServer server, int seen, String start, int count)
            throws Exception {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < 100 && found.size() < count; i++) {
            Thread.sleep(100);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            List<String> all = server.received();
            found.clear();
            for (String request : all.subList(seen, all.size())) {
                if (request.startsWith(start)) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    private static String http(String url) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
