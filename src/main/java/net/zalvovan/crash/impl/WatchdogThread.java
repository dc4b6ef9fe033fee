package net.zalvovan.crash.impl;

import android.os.Handler;
import android.os.Looper;

/**
 * Watches the main thread: it posts a tick to the main looper and waits ANR_WINDOW_MS. When the
 * tick has not run by then, the main thread is blocked: the listener gets a ThreadDump and the
 * watchdog ends (its owner starts a new one for the next round). An interrupt ends it silently.
 */
class WatchdogThread extends Thread {
    static final long ANR_WINDOW_MS = 5000;

    interface WatchdogListener {
        void onThreadDump(ThreadDump threadDump);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile WatchdogListener listener;
    private volatile boolean tickDone;

    WatchdogThread() {
        super("CrashReportWatchdog");
        setDaemon(true);
    }

    void setListener(WatchdogListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        while (!isInterrupted()) {
            tickDone = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    tickDone = true;
                }
            });
            try {
                Thread.sleep(ANR_WINDOW_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (!tickDone) {
                WatchdogListener current = listener;
                if (current != null) {
                    current.onThreadDump(new ThreadDump());
                }
                return;
            }
        }
    }
}
