package net.zalvovan.crash.impl;

import android.app.Activity;
import android.content.Context;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import reportserver.ReportServer;

/**
 * What the monitoring tests share: the game's activity with the config URL setting, the process's
 * report server (the SDK keeps its URLs for the process), initialize as Unity calls it, and the
 * requests the server got since the test began.
 */
abstract class MonitoringSupport {
    ReportServer server;
    ActivityController<Activity> controller;
    Activity activity;
    private int mark;

    @Before
    public void openGame() throws Exception {
        server = ReportServer.shared(null);
        server.resetSettings();
        mark = server.received().size();
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        activity.getSharedPreferences("cpp_native_shared", Context.MODE_PRIVATE).edit()
                .putString("CrashConfigURL", server.url() + "/crash/config").commit();
    }

    @After
    public void closeGame() {
        AnrComponent anr = CrashReporterImpl.getInstance().anr;
        if (anr != null) {
            anr.stopWatchdog();
        }
        server.resetSettings();
    }

    /** initialize as Unity calls it; the main looper is not idled here (the ANR test needs that). */
    void start() throws Exception {
        CrashReportUnityPlugin.initialize(activity, "game");
        for (int i = 0; i < 200 && !CrashReporterImpl.getInstance().isEnabled(); i++) {
            Thread.sleep(25);
        }
        // "Retry-When: never" from another test's server reply switches a report type off for the process
        for (ReportType type : ReportType.values()) {
            settings().setCrashTypeEnabled(type, false);
        }
    }

    /** Lets the main looper and the SDK's threads (breadcrumbs, requests) run for a while. */
    static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The POSTs to path since the test began, waiting (up to 10 s) until there are at least count. */
    List<String> await(String path, int count) throws Exception {
        for (int i = 0; ; i++) {
            List<String> found = received(path);
            if (found.size() >= count || i == 500) {
                return found;
            }
            settle(20);
        }
    }

    List<String> received(String path) throws Exception {
        List<String> found = new ArrayList<>();
        List<String> all = server.received();
        for (String request : all.subList(Math.min(mark, all.size()), all.size())) {
            if (request.startsWith("POST " + path)) {
                found.add(request);
            }
        }
        return found;
    }

    static JSONObject body(String request) throws Exception {
        return new JSONObject(request.split("\n\n", 2)[1]);
    }

    CrashReportComponent settings() throws Exception {
        return field(CrashReporterImpl.getInstance(), "settings");
    }

    CrashLogHandler logHandler() throws Exception {
        return field(CrashReporterImpl.getInstance(), "logHandler");
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
