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
            JSONObject body = new JSONObject(parts.length > 1 && parts[1].startsWith("{") ? parts[1] : "{}");
            String summary = body.has("exceptionName")
                    ? "exceptionName=" + body.optString("exceptionName") + " userKey=" + body.optString("userKey")
                            + " context=" + body.optString("context") + " breadcrumbs=" + body.optJSONArray("breadcrumbs")
                    : "gameCd=" + body.optString("gameCd") + " userKey=" + body.optString("userKey")
                            + " networkKind=" + body.optString("networkKind");
            print("crash server received " + parts[0].split("\n")[0], headers + " " + summary);
        }
        crashMonitoring(server);
    }

    /**
     * What the game does to see the SDK's monitoring: its main thread blocked (an ANR report), a network change
     * and the freeze as system-event breadcrumbs of a later report, a request of its own (a network log batch),
     * and a server reply with Console-Tracking (a console file, uploaded at the next start).
     */
    void crashMonitoring(reportserver.ReportServer server) throws Exception {
        java.util.function.Function<String, List<String>> posts = path -> {
            List<String> found = new ArrayList<>();
            try {
                for (String request : server.received()) {
                    if (request.startsWith("POST " + path)) {
                        found.add(request);
                    }
                }
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            }
            return found;
        };
        // The main thread is busy (no message runs) until the SDK's watchdog has reported it.
        int anrs = posts.apply("/crash/anr").size();
        for (int i = 0; i < 120 && posts.apply("/crash/anr").size() == anrs; i++) {
            Thread.sleep(100);
        }
        List<String> anr = posts.apply("/crash/anr");
        String stacks = new JSONObject(anr.get(anr.size() - 1).split("\n\n", 2)[1]).getString("exceptionDetail");
        String[] mainThread = stacks.substring(stacks.indexOf("Thread 1:")).split("\n", 5);
        print("crash ANR report", stacks.split("\n")[0] + " / " + mainThread[1] + " / " + mainThread[2] + " / " + mainThread[3]);

        sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        int exceptions = posts.apply("/crash/exception").size();
        CrashReportUnityPlugin.logHandledException(new IllegalStateException("after the freeze"));
        for (int i = 0; i < 100 && posts.apply("/crash/exception").size() == exceptions; i++) {
            Thread.sleep(100);
        }
        org.json.JSONArray breadcrumbs = new JSONObject(posts.apply("/crash/exception").get(exceptions).split("\n\n", 2)[1])
                .getJSONArray("breadcrumbs");
        for (int i = 0; i < breadcrumbs.length(); i++) {
            print("crash later report's breadcrumb", breadcrumbs.get(i));
        }

        // A request of the game's own. On a device the SDK's socket hook hands every socket tracking streams; this
        // JVM refuses the hook (java.net is closed to reflection), so the request goes through the SDK's tracking
        // streams as the hook would set them up. The SDK leaves out requests to its own report host (127.0.0.1),
        // so the request names the game's server localhost (it is the same local server).
        Object reporter = CrashReporterImpl.getInstance();
        java.lang.reflect.Field settingsField = reporter.getClass().getDeclaredField("settings");
        java.lang.reflect.Field logHandlerField = reporter.getClass().getDeclaredField("logHandler");
        settingsField.setAccessible(true);
        logHandlerField.setAccessible(true);
        Class<?> eventClass = Class.forName("net.zalvovan.crash.impl.NetworkEventData");
        java.lang.reflect.Constructor<?> eventConstructor = eventClass.getDeclaredConstructors()[0];
        eventConstructor.setAccessible(true);
        Object request = eventConstructor.newInstance(settingsField.get(reporter), logHandlerField.get(reporter));
        java.lang.reflect.Method setRequestStart = eventClass.getDeclaredMethod("setRequestStart", long.class);
        setRequestStart.setAccessible(true);
        java.lang.reflect.Method now = Class.forName("net.zalvovan.crash.impl.DeviceInfo").getDeclaredMethod("getElapsedTime");
        now.setAccessible(true);
        setRequestStart.invoke(request, now.invoke(null));
        Class<?> registryClass = Class.forName("net.zalvovan.crash.impl.BreadcrumbRegistry");
        java.lang.reflect.Method registry = registryClass.getDeclaredMethod("getInstance");
        java.lang.reflect.Method register = registryClass.getDeclaredMethod("register", long.class, eventClass);
        registry.setAccessible(true);
        register.setAccessible(true);
        register.invoke(registry.invoke(null), Thread.currentThread().getId(), request);
        int batches = posts.apply("/crash/latency").size();
        java.net.URL url = new java.net.URL(serverUrl);
        try (java.net.Socket socket = new java.net.Socket(url.getHost(), url.getPort())) {
            java.lang.reflect.Constructor<?> out = Class.forName("net.zalvovan.crash.impl.HttpTrackingOutputStream")
                    .getDeclaredConstructor(java.io.OutputStream.class);
            java.lang.reflect.Constructor<?> in = Class.forName("net.zalvovan.crash.impl.TrackedInputStream")
                    .getDeclaredConstructor(java.io.InputStream.class);
            out.setAccessible(true);
            in.setAccessible(true);
            String body = "{\"score\":1200}";
            ((java.io.OutputStream) out.newInstance(socket.getOutputStream())).write(("POST http://localhost:"
                    + url.getPort() + "/game/score?stage=3 HTTP/1.1\r\nHost: localhost:" + url.getPort()
                    + "\r\nConnection: close\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
            java.io.InputStream reply = (java.io.InputStream) in.newInstance(socket.getInputStream());
            while (reply.read(new byte[256], 0, 256) >= 0) {
                // the reply, to its end
            }
        }
        for (int i = 0; i < 100 && posts.apply("/crash/latency").size() == batches; i++) {
            Thread.sleep(100);
        }
        List<String> latency = posts.apply("/crash/latency");
        print("crash network log batch", latency.size() == batches ? "none"
                : new JSONObject(latency.get(batches).split("\n\n", 2)[1]).get("data"));

        // The server's settings add Console-Tracking to its app-load reply; the next start uploads the console file.
        server.setting("reply./crash/appload.header.Console-Tracking", "file");
        int consoles = posts.apply("/crash/console/").size();
        for (int start = 0; start < 2; start++) {
            CrashReportUnityPlugin.initialize(this, "example_game");
            for (int i = 0; i < 100 && !CrashReporterImpl.getInstance().isEnabled(); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);
            server.resetSettings();
        }
        for (int i = 0; i < 100 && posts.apply("/crash/console/").size() == consoles; i++) {
            Thread.sleep(100);
        }
        List<String> console = posts.apply("/crash/console/");
        print("crash console file uploaded at the next start", console.size() == consoles ? "none"
                : console.get(consoles).split("\n")[0] + " (empty here: no logcat on this machine)");
    }
}
