package net.zalvovan.crash.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * The stacks of every live thread, taken when the watchdog saw the main thread blocked. The map
 * is the dump's own copy, so a reader may change it.
 */
class ThreadDump {
    private final Map<Thread, StackTraceElement[]> threadStacks;

    ThreadDump() {
        this.threadStacks = new HashMap<>(Thread.getAllStackTraces());
    }

    Map<Thread, StackTraceElement[]> getThreadStacks() {
        return threadStacks;
    }
}
