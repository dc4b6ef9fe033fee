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
    // (Names are written out in full here so that the parts' imports don't meet.)
    void push() throws Exception {
        android.app.Application app = getApplication();
        android.app.NotificationManager notifications = getSystemService(android.app.NotificationManager.class);
        // The game's native layer lets notifications show while the game is in front.
        getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit()
                .putString("AllowForegroundLocalPush", "true")
                .putString("AllowForegroundNoticePush", "true")
                .commit();

        // Permission: the plug-in opens its request screen; Android (Robolectric) asks the user, who allows it.
        org.robolectric.Shadows.shadowOf(app).clearNextStartedActivities();
        com.zalvovan.pushnotification.PushNotification.requestNotificationPermission(this,
                code -> print("push.requestNotificationPermission", code));
        android.app.Activity screen = org.robolectric.Robolectric.buildActivity(
                com.zalvovan.pushnotification.permission.PermissionRequestActivity.class,
                org.robolectric.Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked =
                org.robolectric.Shadows.shadowOf(screen).getLastRequestedPermission();
        org.robolectric.Shadows.shadowOf(app).grantPermissions(asked.requestedPermissions);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        org.robolectric.Shadows.shadowOf(app).clearNextStartedActivities();
        print("push.getCurrentNotificationPermissionCode",
                com.zalvovan.pushnotification.PushNotification.getCurrentNotificationPermissionCode(this));
        print("push.getNotificationSetting", com.zalvovan.pushnotification.PushNotification.getNotificationSetting(this));
        com.zalvovan.pushnotification.PushNotification.openAppNotificationSettings(this);
        print("push.openAppNotificationSettings", org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());

        // Local notifications: two with different delays, the later one cancelled.
        int energy = com.zalvovan.pushnotification.PushNotification.setLocalNotification(
                "Your energy is full", "Energy", 0, 2, "", "", "{\"screen\":\"energy\"}", "", "", "", this);
        int reward = com.zalvovan.pushnotification.PushNotification.setLocalNotification(
                "Your daily reward is ready", "Reward", 1, 4, "", "", "", "", "", "", this);
        print("push.setLocalNotification", "ids " + energy + " (in 2 s), " + reward + " (in 4 s)");
        print("push.cancelLocalNotification(" + reward + ")",
                com.zalvovan.pushnotification.PushNotification.cancelLocalNotification(this, reward));
        // Time passes (WorkManager reads the wall clock, the main looper's clock follows it).
        for (int ms = 0; ms < 5000; ms += 50) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        for (android.app.Notification n : org.robolectric.Shadows.shadowOf(notifications).getAllNotifications()) {
            print("push.posted", n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + " | group " + n.getGroup()
                    + ((n.flags & android.app.Notification.FLAG_GROUP_SUMMARY) != 0 ? " (summary)"
                    : " | click extras " + org.robolectric.Shadows.shadowOf(n.contentIntent).getSavedIntent().getExtras()));
        }
        notifications.cancelAll();

        // Remote push token.
        java.util.List<String> token = new java.util.ArrayList<>();
        com.zalvovan.pushnotification.PushNotification.requestRemotePushToken(this, token::add);
        for (int waited = 0; token.isEmpty() && waited < 5000; waited += 20) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        print("push.requestRemotePushToken", token.get(0));

        // A message arrives: Firebase starts the messaging service with it.
        android.content.Intent message = new android.content.Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "1234567890")
                .putExtra("pushId", "9001")
                .putExtra("abTest", "2")
                .putExtra("title", "Weekend%20event")
                .putExtra("alert", "Double+rewards+until+Sunday")
                .putExtra("content-data", "{\"big-title\":\"Weekend event\",\"big-alert\":"
                        + "\"Log in on Saturday and Sunday for double rewards.\",\"type\":10,"
                        + "\"execute-data\":{\"url\":\"http://127.0.0.1/event\"}}");
        org.robolectric.Robolectric.buildService(com.zalvovan.pushnotification.remote.FCMService.class, message)
                .create().startCommand(0, 1);
        android.app.Notification shown = null;
        for (int waited = 0; shown == null && waited < 5000; waited += 20) {
            Thread.sleep(20);
            for (android.app.Notification n : org.robolectric.Shadows.shadowOf(notifications).getAllNotifications()) {
                if ((n.flags & android.app.Notification.FLAG_GROUP_SUMMARY) == 0) {
                    shown = n;
                }
            }
        }
        print("push.posted", shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + " | "
                + shown.extras.getCharSequence(android.app.Notification.EXTRA_TEXT) + " | "
                + shown.extras.getString(android.app.Notification.EXTRA_TEMPLATE) + ": "
                + shown.extras.getCharSequence(android.app.Notification.EXTRA_TITLE_BIG) + " / "
                + shown.extras.getCharSequence(android.app.Notification.EXTRA_BIG_TEXT));

        // The user taps it: Android starts this activity with the launch intent, which hands it on as a broadcast.
        android.content.Intent launch = org.robolectric.Shadows.shadowOf(shown.contentIntent).getSavedIntent();
        print("push.click intent", launch.getExtras());
        sendBroadcast(new android.content.Intent(launch.getAction()).setPackage(getPackageName())
                .putExtras(launch).putExtra("broadcastSenderName", getClass().getName()));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        print("push.click opened", org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());

        // The user swipes it away: Android sends its dismiss intent.
        shown.deleteIntent.send();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    // ---- crash ----
    void crash() throws Exception {
        reportserver.ReportServer server = reportserver.ReportServer.shared(null);
        int before = server.received().size();
        // The game's setting for the crash SDK's config request (README "## Crash").
        getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit()
                .putString("CrashConfigURL", serverUrl + "/crash/config").commit();
        print("crash initialize (config from " + serverUrl + "/crash/config)", startCrashReporter());

        CrashReportUnityPlugin.setUserKey("player-1");
        CrashReportUnityPlugin.reportCustomLog("stage", "forest-3");
        CrashReportUnityPlugin.leaveBreadcrumb("opened the shop");
        CrashReportUnityPlugin.leaveBreadcrumb("bought a sword");
        Thread.sleep(500); // time passes in the game; breadcrumbs are written on their own thread
        CrashReportUnityPlugin._logHandledException("NullReferenceException", "Object reference not set to an instance of an object",
                "Shop.Buy (Item item) (at Assets/Scripts/Shop.cs:42)\nShopButton.OnClick () (at Assets/Scripts/ShopButton.cs:17)\n");
        CrashReportUnityPlugin.logHandledException(new IllegalStateException("inventory is full"));

        // What the local report server received from the crash SDK.
        for (String request : awaitRequests(server, before, "POST /crash/", 3)) {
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

    /** initialize as Unity calls it; true once the SDK has its config and its components run (10 s at most). */
    private boolean startCrashReporter() throws InterruptedException {
        CrashReportUnityPlugin.initialize(this, "example_game");
        for (int i = 0; i < 100 && !CrashReporterImpl.getInstance().isEnabled(); i++) {
            Thread.sleep(100);
        }
        return CrashReporterImpl.getInstance().isEnabled();
    }

    /** The requests kept by the server after the first {@code seen} whose first line starts with the given text. */
    private static List<String> requests(reportserver.ReportServer server, int seen, String start)
            throws java.io.IOException {
        List<String> found = new ArrayList<>();
        List<String> all = server.received();
        for (String request : all.subList(seen, all.size())) {
            if (request.startsWith(start)) {
                found.add(request);
            }
        }
        return found;
    }

    /** {@link #requests}, waiting (10 s at most, the main looper running) until there are at least count. */
    private static List<String> awaitRequests(reportserver.ReportServer server, int seen, String start, int count)
            throws Exception {
        List<String> found = new ArrayList<>();
        for (int i = 0; i < 100 && found.size() < count; i++) {
            Thread.sleep(100);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            found = requests(server, seen, start);
        }
        return found;
    }

    private static String http(String url) throws java.io.IOException {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /**
     * What the game does to see the SDK's monitoring: its main thread blocked (an ANR report), a network change
     * and the freeze as system-event breadcrumbs of a later report, a request of its own (a network log batch),
     * and a server reply with Console-Tracking (a console file, uploaded at the next start).
     */
    void crashMonitoring(reportserver.ReportServer server) throws Exception {
        // The main thread is busy (no message runs, so the looper is not idled) until the SDK's watchdog has reported it.
        int seen = server.received().size();
        for (int i = 0; i < 120 && requests(server, seen, "POST /crash/anr").isEmpty(); i++) {
            Thread.sleep(100);
        }
        String stacks = new JSONObject(requests(server, seen, "POST /crash/anr").get(0).split("\n\n", 2)[1])
                .getString("exceptionDetail");
        String[] mainThread = stacks.substring(stacks.indexOf("Thread 1:")).split("\n", 5);
        print("crash ANR report", stacks.split("\n")[0] + " / " + mainThread[1] + " / " + mainThread[2] + " / " + mainThread[3]);

        sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Thread.sleep(300);
        seen = server.received().size();
        CrashReportUnityPlugin.logHandledException(new IllegalStateException("after the freeze"));
        org.json.JSONArray breadcrumbs = new JSONObject(awaitRequests(server, seen, "POST /crash/exception", 1).get(0)
                .split("\n\n", 2)[1]).getJSONArray("breadcrumbs");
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
        seen = server.received().size();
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
        List<String> latency = awaitRequests(server, seen, "POST /crash/latency", 1);
        print("crash network log batch", latency.isEmpty() ? "none"
                : new JSONObject(latency.get(0).split("\n\n", 2)[1]).get("data"));

        // The server's settings add Console-Tracking to its app-load reply; the next start uploads the console file.
        server.setting("reply./crash/appload.header.Console-Tracking", "file");
        seen = server.received().size();
        for (int start = 0; start < 2; start++) {
            startCrashReporter();
            Thread.sleep(500);
            server.resetSettings();
        }
        List<String> console = awaitRequests(server, seen, "POST /crash/console/", 1);
        print("crash console file uploaded at the next start", console.isEmpty() ? "none"
                : console.get(0).split("\n")[0] + " (empty here: no logcat on this machine)");
    }
}
