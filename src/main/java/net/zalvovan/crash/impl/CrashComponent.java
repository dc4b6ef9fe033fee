package net.zalvovan.crash.impl;

import android.content.Context;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base of every crash reporter component: the context, the enabled flag and the lifecycle calls.
 * The session id and the session start time are shared by all components of the process, so the
 * breadcrumb, load, round, network, console and crash files of one run all carry the same id.
 */
class CrashComponent {
    /**
     * Id of the current session. CrashReportComponent sets it when it is built.
     */
    static String sessionId = "";
    /**
     * Time the current session started, in DeviceInfo.getElapsedTime() milliseconds.
     */
    static long sessionStartTime = 0L;

    Context context;
    final AtomicBoolean enabled = new AtomicBoolean(false);

    static String getSessionStartTime() {
        return String.valueOf(sessionStartTime);
    }

    boolean isEnabled() {
        return enabled.get();
    }

    /**
     * Components that need no set-up are enabled by this.
     */
    public void initialize() throws Exception {
        enabled.set(true);
    }

    public void enable() {
        enabled.set(true);
    }

    public void disable() {
        enabled.set(false);
    }

    /**
     * Name of this session's console log file.
     */
    String getLogName() {
        return sessionId;
    }
}
