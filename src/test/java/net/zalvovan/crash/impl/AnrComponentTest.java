/*
 * Robolectric tests of the ANR watchdog, built on MonitoringSupport's start, await, body and field
 * helpers. The main thread stays busy past WatchdogThread.ANR_WINDOW_MS between the looper
 * printer's start and end lines, after which the test expects an ANR report and matching
 * breadcrumbs at the report server. The second test shows that the watchdog stays off when the
 * config's agreement_api is "0".
 */
package net.zalvovan.crash.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.util.Printer;

import net.zalvovan.crash.CrashReporter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnrComponentTest extends MonitoringSupport {

    @Test
    public void blockedMainThreadSendsAnrReportAndSlowMessageBreadcrumb() throws Exception {
        start();
        // A real Looper tells its printer about each message; Robolectric's main looper does not, so the
        // test does it around the message that blocks the main thread (the main looper is not idled).
        Printer looperLog = field(Looper.getMainLooper(), "mLogging");
        looperLog.println(">>>>> Dispatching to Handler (game.Loader) {1} null: 0");
        // The sleep lasts 600 ms longer than the ANR window, so the open message is overdue when
        // the watchdog checks.
        Thread.sleep(WatchdogThread.ANR_WINDOW_MS + 600);
        looperLog.println("<<<<< Finished to Handler (game.Loader) {1} null");

        JSONObject anr = body(await("/crash/anr", 1).get(0));
        assertEquals(String.valueOf(CrashType.getCode(CrashType.ANR)), anr.getString("type"));
        String stacks = anr.getString("exceptionDetail");
        assertTrue(stacks, stacks.startsWith("Application Not Responding"));
        String mainThread = "Thread 1:\nThread Name : " + Looper.getMainLooper().getThread().getName();
        // The main thread is dumped first as Thread 1, and it shows TIMED_WAITING because it sits
        // in Thread.sleep.
        assertTrue(stacks, stacks.contains(mainThread + " / Thread state : TIMED_WAITING\njava.base"));
        // This test's own frame appears before "Thread 2:", which shows the stack under Thread 1
        // is the blocked main thread's.
        assertTrue(stacks, stacks.indexOf("AnrComponentTest.blockedMainThread") < stacks.indexOf("Thread 2:"));

        // A handled exception sent after the freeze carries ANR_OCCURRED, a suspendedTime and the
        // printer's end line among its breadcrumbs.
        CrashReporter.logHandledException(new IllegalStateException("after the freeze"));
        String crumbs = body(await("/crash/exception", 1).get(0)).getJSONArray("breadcrumbs").toString();
        assertTrue(crumbs, crumbs.contains("ANR_OCCURRED"));
        assertTrue(crumbs, crumbs.contains("suspendedTime") && crumbs.contains("Finished to Handler (game.Loader)"));
    }

    @Test
    public void watchdogStartsOnlyWithAgreementApi() throws Exception {
        server.setting("agreement_api", "0");
        start();
        assertFalse(CrashReporterImpl.getInstance().anr.isEnabled());
    }
}
