/*
 * Tests the system monitoring component under Robolectric, driving it through the activity
 * controller and connectivity broadcasts. Lifecycle and network changes must show up as
 * breadcrumbs in a later handled-exception report, and memory logging must add KB figures. Round
 * logs are sent only when round logging is set, and app-load and round logs rejected with 503 are
 * resent once a network is active again. A resume or a stop must cancel the memory timer. Each
 * test sets the server's replies before start(), then waits on what the server received.
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import net.zalvovan.crash.CrashReporter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemMonitoringTest extends MonitoringSupport {

    @Test
    public void activityAndNetworkEventsAreBreadcrumbsOfALaterReport() throws Exception {
        start();
        // Takes the activity through pause, stop, start and resume so each step is recorded before
        // the exception that carries the breadcrumbs.
        controller.pause().stop().start().resume();
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(300);
        CrashReporter.logHandledException(new IllegalStateException("after the break"));
        String crumbs = body(await("/crash/exception", 1).get(0)).getJSONArray("breadcrumbs").toString();
        for (String event : new String[]{"Activity > onPause State", "Activity > onStop State",
                "Activity > onResume State", "Network State Changed : "}) {
            assertTrue(crumbs, crumbs.contains(event));
        }
    }

    @Test
    public void memoryLoggingRecordsMemoryFigures() throws Exception {
        server.setting("memory_logging", "y,600");
        start();
        settle(300);
        CrashReporter.logHandledException(new IllegalStateException("memory"));
        String crumbs = body(await("/crash/exception", 1).get(0)).getJSONArray("breadcrumbs").toString();
        assertTrue(crumbs, crumbs.contains("KB"));
    }

    @Test
    public void roundLogOnlyWithRoundLogging() throws Exception {
        start();
        CrashReportUnityPlugin.setUserKey("player-8");
        await("/crash/appload", 1);
        settle(300);
        assertTrue(received("/crash/round").isEmpty());
    }

    @Test
    public void usableNetworkResendsRejectedAppLoadAndRoundLogs() throws Exception {
        server.setting("reply./crash/appload.status", "503");
        server.setting("reply./crash/round.status", "503");
        server.setting("round_logging", "y");
        start();
        CrashReportUnityPlugin.setUserKey("player-7");
        File roundFiles = new File(activity.getFilesDir(), "nmscrash/round");
        // Polls at most 200 times 25 ms, about 5 seconds, until the round log that the server
        // rejected has been written under nmscrash/round.
        for (int i = 0; i < 200 && roundFiles.list().length == 0; i++) {
            settle(25);
        }
        assertEquals(1, await("/crash/appload", 1).size());
        assertEquals(1, roundFiles.list().length);
        // Drops the 503 replies, so the resends below meet the server's normal reply.
        server.resetSettings();

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the broadcast must not start a resend, so app-load still counts
        // one request after the wait.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle(300);
        assertEquals(1, received("/crash/appload").size());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(2, await("/crash/appload", 2).size());
        // The second round request is the resend, and its body still carries the user key set
        // before the network went away.
        String round = await("/crash/round", 2).get(1);
        assertEquals("player-7", body(round).getString("userKey"));
    }

    @Test
    public void memoryTimerIsCancelledByAResumeAfterStartAndByStop() throws Exception {
        server.setting("memory_logging", "y,600");
        controller.pause();
        start();
        SystemMonitoringComponent monitoring = CrashReporterImpl.getInstance().monitoring;
        Timer started = field(monitoring, "timer");
        controller.resume();
        // A resume after start replaces the timer, so the one made at start must already be
        // cancelled.
        assertTrue(cancelled(started));
        Timer resumed = field(monitoring, "timer");
        monitoring.stopMonitoring();
        assertTrue(cancelled(resumed));
        controller.pause().resume();
        // After stopMonitoring, a later pause and resume make no new timer and leave no
        // connectivity receiver registered.
        assertNull(field(monitoring, "timer"));
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    @Test
    public void stopAfterAPauseTookTheReceiverOff() throws Exception {
        start();
        controller.pause();
        CrashReporterImpl.getInstance().monitoring.stopMonitoring();
        assertFalse(CrashReporterImpl.getInstance().monitoring.isEnabled());
    }

    /**
     * Timer.schedule throws IllegalStateException once the timer is cancelled, so a schedule that
     * succeeds means the timer still runs. Scheduling a do-nothing task 600000 ms (10 minutes)
     * ahead keeps the probe from firing during the test.
     */
    private static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                }
            }, 600000);
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }
}
