/*
 * Process-wide map from a thread id to the NetworkEventData of the request on that thread;
 * recordException removes the calling thread's entry after reporting.
 */
package net.zalvovan.crash.impl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class BreadcrumbRegistry {
    private Map<Long, NetworkEventData> instances = new ConcurrentHashMap<Long, NetworkEventData>();

    private BreadcrumbRegistry() {}

    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    static synchronized BreadcrumbRegistry getInstance() {
        if (SingletonHolder.INSTANCE == null) {
            SingletonHolder.INSTANCE = new BreadcrumbRegistry();
        }

        return SingletonHolder.INSTANCE;
    }

    NetworkEventData getByThread(long threadId) {
        return instances.get(threadId);
    }

    void register(long threadId, NetworkEventData instance) {
        instances.put(threadId, instance);
    }

    void unregister(long threadId) {
        instances.remove(threadId);
    }

    private static class SingletonHolder {
        private static BreadcrumbRegistry INSTANCE;
    }
}
