/*
 * Turns thread dumps from a WatchdogThread into ANR reports, and flags slow main-thread messages
 * as breadcrumbs. When the watchdog delivers a ThreadDump, the listener builds one text report and
 * passes it to the exception handler. The report holds the last looper message, a dump of the main
 * looper and every thread's stack. The listener then restarts the watchdog until the configured
 * number of rounds is used up. Separately, a printer installed as the main looper's logger times
 * each message and leaves a system-event breadcrumb when one ran longer than five seconds.
 * enableAnr starts both after construction, and stopWatchdog ends watching and clears the enabled
 * flag.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Printer;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

class AnrComponent extends CrashComponent {
    private WatchdogThread watchdog;
    private BreadcrumbComponent eventRecorder;
    private ExceptionHandlerComponent reportListener;
    private CrashReportComponent config;
    /**
     * Text of the most recent dispatch line seen by the main looper printer, written by that
     * printer and read into each report by onThreadDump; it stays empty until the first message is
     * dispatched.
     */
    private String lastMessage = "";
    /**
     * System.nanoTime() taken at the latest dispatch line; the finish branch subtracts it to time
     * that single message.
     */
    private long dispatchStartNanos = 0;
    /**
     * Dumps still allowed. It starts at threadDumpRounds and is decremented once per dump,
     * including a dump that carries no stack map.
     */
    private AtomicInteger remainingRounds;

    /**
     * A fresh thread is built on every call, because a Java Thread that has finished cannot be
     * started again; the old reference is simply replaced.
     */
    private void startWatchdog() {
        watchdog = new WatchdogThread();
        watchdog.setListener(watchdogListener);
        watchdog.start();
    }

    private WatchdogThread.WatchdogListener watchdogListener = new WatchdogThread.WatchdogListener() {
        @Override
        public void onThreadDump(ThreadDump threadDump) {
            Map<Thread, StackTraceElement[]> threadTraces = threadDump.getThreadStacks();
            StringBuilder stackTrace = new StringBuilder();
            stackTrace.append("Application Not Responding").append("\n\n");
            stackTrace.append("Latest message of main looper : ").append(lastMessage).append("\n\n");
            stackTrace.append("Dump of main looper : ").append(dumpMainLooper()).append("\n\n");

            // With no stack map no report is sent, yet the round is still counted below.
            if (threadTraces != null) {

                Thread mainThread = Looper.getMainLooper().getThread();
                StackTraceElement[] mainTrace = threadTraces.get(mainThread);

                int threadCount = 1;

                // The main thread is always written first as thread 1, and its state is read now
                // rather than taken from the dump.
                stackTrace.append("Thread ").append(threadCount).append(":").append("\nThread Name : ").append(mainThread.getName())
                        .append(" / ").append("Thread state : ").append(mainThread.getState().name()).append("\n");
                if (mainTrace != null) {
                    for (StackTraceElement stackTraceElement : mainTrace) {
                        stackTrace.append(stackTraceElement.toString()).append("\n");
                    }
                }

                threadCount++;

                // Removing the main thread from the dump's own map keeps it from being listed a
                // second time in the loop below, so threads 2 and on are only the others.
                threadTraces.remove(mainThread);

                stackTrace.append("\n");

                for (Map.Entry<Thread, StackTraceElement[]> entry : threadTraces.entrySet()) {
                    Thread thread = entry.getKey();
                    stackTrace.append("Thread ").append(threadCount).append(":").append("\nThread Name : ").append(thread.getName())
                            .append(" / ").append("Thread state : ").append(thread.getState().name()).append("\n");
                    // Other threads also get the trace taken in the dump, the moment of the ANR.
                    StackTraceElement[] traces = entry.getValue();
                    for (StackTraceElement stackTraceElement : traces) {
                        stackTrace.append(stackTraceElement.toString()).append("\n");
                    }
                    threadCount++;
                    stackTrace.append("\n");
                }

                // The report goes out only while the handler still reports enabled, as one string
                // typed ANR.
                if (ReflectionUtils.isComponentEnabled(reportListener)) {
                    reportListener.handleAnrException(stackTrace.toString(), CrashType.ANR);
                }
            }

            // Example: threadDumpRounds 3 leaves 2, 1, then 0, so the watchdog restarts twice and
            // at most three dumps are handled; 0 or less still handles the first dump but never
            // restarts.
            int remaining = remainingRounds.decrementAndGet();
            if (remaining > 0) {
                startWatchdog();
            }
        }
    };

    private String dumpMainLooper() {
        final StringBuilder dump = new StringBuilder();
        // The first printed line releases the latch, so the wait below ends after one line or
        // after three seconds, whichever comes first.
        final CountDownLatch latch = new CountDownLatch(1);
        Looper.getMainLooper().dump(new Printer() {
            @Override
            public void println(final String x) {
                // Lines are joined with no separator between them.
                dump.append(x);
                latch.countDown();
            }
        }, "");
        try {
            // On timeout or interrupt, whatever has been collected so far is returned, possibly an
            // empty string.
            latch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            CrashLogger.logError(ie.getMessage());
        }
        return dump.toString();
    }

    public void stopWatchdog() {
        // Only a live thread is interrupted; a null or finished watchdog is just dropped.
        if (watchdog != null && watchdog.isAlive()) {
            watchdog.interrupt();
        }
        watchdog = null;
        // Clears the enabled flag inherited from CrashComponent, so a later enableAnr can start
        // again.
        enabled.compareAndSet(true, false);
    }

    private void hookMessageLogging() {
        // A Looper holds a single logging printer, so this replaces any earlier one; Android
        // prints one line as each message is dispatched and another when it finishes.
        Looper.getMainLooper().setMessageLogging(new Printer() {
            @Override
            public void println(String x) {
                // Matching is case-insensitive and tests 'dispatch' first, so a line containing
                // both words counts as a start.
                if (!TextUtils.isEmpty(x) && x.toLowerCase().contains("dispatch")) {
                    dispatchStartNanos = System.nanoTime();
                    lastMessage = x;
                } else if (!TextUtils.isEmpty(x) && x.toLowerCase().contains("finish")) {
                    long now = System.nanoTime();
                    long timePassed = now - dispatchStartNanos;
                    // Example: 6,200,000,000 ns gives 6.2 s and leaves a breadcrumb; exactly 5 s
                    // does not, because the test is strictly greater.
                    double timeSpent = timePassed / 1000000000.0;
                    if (timeSpent > 5) {
                        JSONObject systemEvent = new JSONObject();
                        try {
                            systemEvent.put("suspendedTime", timeSpent);
                            systemEvent.put("suspendedTask", x);
                        } catch (JSONException ignored) {}

                        // Both keys exist only if neither put failed; the task recorded is the
                        // finish line, not the dispatch line.
                        if (systemEvent.has("suspendedTime") && systemEvent.has("suspendedTask")) {
                            String breadcrumb = systemEvent.toString();
                            eventRecorder.leaveBreadcrumb(breadcrumb, BreadcrumbComponent.BreadcrumbType.BREADCRUMB_SYSTEM_EVENT, null);
                        }
                    }
                }
            }
        });
    }

    AnrComponent(Context context, CrashReportComponent config, BreadcrumbComponent eventRecorder,
                 ExceptionHandlerComponent reportListener, int threadDumpRounds) throws Exception {
        // Construction fails unless context is set and both config and reportListener report
        // enabled.
        if (context == null || !ReflectionUtils.isComponentEnabled(config) || !ReflectionUtils.isComponentEnabled(reportListener)) {
            throw new Exception("Invalid construct arguments.");
        }
        this.context = context;
        this.eventRecorder = eventRecorder;
        this.reportListener = reportListener;
        this.config = config;
        remainingRounds = new AtomicInteger(threadDumpRounds);
    }

    public void enableAnr() {
        // The body runs only when config is not enabled or its agreement API flag is set;
        // otherwise the call does nothing.
        if (!ReflectionUtils.isComponentEnabled(config) || config.isAgreementApi()) {
            try {
                // The compare-and-set lets only one call start the watchdog. A repeat call logs an
                // error and stops the running watchdog instead of starting a second one.
                if (!enabled.compareAndSet(false, true)) {
                    CrashLogger.logError("Exception occurred during " + "ANRComponent" + " initializing. Exception Message : Already enabled component.");
                    stopWatchdog();
                    return;
                }
                // The watchdog starts before the printer is hooked; if either step throws, the
                // catch stops the watchdog and clears the flag.
                startWatchdog();
                hookMessageLogging();
                CrashLogger.logInfo(AnrComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
            } catch (Exception e) {
                CrashLogger.logError("Exception occurred during " + "ANRComponent" + " initializing. Exception Message : " + e.getMessage());
                stopWatchdog();
            }
        }
    }
}
