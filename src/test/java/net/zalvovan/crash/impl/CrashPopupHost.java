package net.zalvovan.crash.impl;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import reportserver.ReportServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the agreement popup tests: the game's activity and settings, the local report server (one per
 * process, as the SDK keeps its URLs for the process), a player, a run that ends in an uncaught exception, and the
 * platform's part of loading a web view's page.
 */
abstract class CrashPopupHost {
    ReportServer server;
    ActivityController<Activity> game;
    Activity activity;
    String player = "player-" + System.nanoTime();
    private int mark;
    private boolean settingsChanged;
    private Thread.UncaughtExceptionHandler hostHandler;

    @Before
    public void startHost() throws IOException {
        hostHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        server = ReportServer.shared(null);
        mark = server.received().size();
        game = Robolectric.buildActivity(Activity.class).setup();
        activity = game.get();
        activity.getSharedPreferences(CrashReporterImpl.SETTINGS_FILE, Context.MODE_PRIVATE).edit()
                .putString(CrashReporterImpl.CONFIG_URL_SETTING, server.url() + "/crash/config").commit();
    }

    @After
    public void stopHost() {
        if (settingsChanged) {
            server.resetSettings();
        }
        Thread.setDefaultUncaughtExceptionHandler(hostHandler);
    }

    /** A switch of the server's config reply (back to the shipped settings after the test). */
    void setting(String key, String value) throws IOException {
        settingsChanged = true;
        server.setting(key, value);
    }

    /** The game starts the SDK for the player, as Unity does, and waits until it runs. */
    void start() {
        CrashReportUnityPlugin.setUserKey(player);
        CrashReportUnityPlugin.initialize(activity, "game");
        await(() -> CrashReporterImpl.getInstance().isEnabled());
    }

    /** A run that ends with an uncaught exception, then the game's next start. */
    void startWithPendingCrash() {
        start();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException("boom"));
        start();
    }

    AlertDialog awaitNewAgreementDialog(AlertDialog previous) {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Requests the server kept since the test began whose first line starts with the given text. */
    List<String> received(String requestLine) {
        List<String> found = new ArrayList<>();
        try {
            List<String> all = server.received();
            for (String request : all.subList(mark, all.size())) {
                if (request.startsWith(requestLine)) {
                    found.add(request);
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return found;
    }

    void awaitReceived(String requestLine) {
        await(() -> !received(requestLine).isEmpty());
    }

    /** The player's always-agree flag as the running SDK keeps it. */
    boolean alwaysAgreed() {
        try {
            Field settings = CrashReporterImpl.class.getDeclaredField("settings");
            settings.setAccessible(true);
            return ((CrashReportComponent) settings.get(CrashReporterImpl.getInstance())).isAlwaysAgreement();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The player's agreement as the game's server side records it (another device, the web page). */
    void agreedElsewhere(String flag) throws IOException {
        http("POST", server.url() + "/crash/agreement",
                "{\"playerId\":\"" + player + "\",\"gameCode\":\"game\",\"agreementFlag\":\"" + flag + "\"}");
    }

    /** Runs the main looper until the condition holds (background replies post to it). */
    static void await(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Plain HTTP: the body of a 2xx answer; IOException when no answer comes. */
    static String http(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The platform's part: loads the web view's last URL and calls its client as a WebView does. */
    static String load(WebView view) {
        WebViewClient client = shadowOf(view).getWebViewClient();
        String url = shadowOf(view).getLastLoadedUrl();
        client.onPageStarted(view, url, null);
        String page = null;
        try {
            page = http("GET", url, null);
        } catch (IOException e) {
            client.onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        client.onPageFinished(view, url);
        return page;
    }
}
