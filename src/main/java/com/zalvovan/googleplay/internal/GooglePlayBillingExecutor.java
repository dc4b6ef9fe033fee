package com.zalvovan.googleplay.internal;

import java.util.ArrayDeque;

/**
 * Runs billing tasks one at a time, in the order given. A task counts as finished when it hands its
 * one reply to its callback; that reply goes to the caller's callback and the next queued task
 * starts. Later replies of the same task are dropped. While a purchase flow is open its task is
 * unfinished, so a second purchase waits and cannot take over the pending purchase callback.
 */
public class GooglePlayBillingExecutor {
    private static final String TAG = "GooglePlayBillingExecutor";

    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private boolean running = false;

    public void execute(final BillingCallable callable, final Callback<String> callback) {
        synchronized (this) {
            queue.add(new Runnable() {
                @Override
                public void run() {
                    callable.work(new Callback<String>() {
                        private boolean replied = false;

                        @Override
                        public void invoke(String encodedResponseData) {
                            synchronized (this) {
                                if (replied) {
                                    Log.w(TAG, "Task replied more than once; dropped: " + encodedResponseData);
                                    return;
                                }
                                replied = true;
                            }
                            callback.invoke(encodedResponseData);
                            finished();
                        }
                    });
                }
            });
            if (running) {
                return;
            }
            running = true;
        }
        runNext();
    }

    private void finished() {
        synchronized (this) {
            running = false;
            if (queue.isEmpty()) {
                return;
            }
            running = true;
        }
        runNext();
    }

    private void runNext() {
        Runnable next;
        synchronized (this) {
            next = queue.poll();
        }
        next.run();
    }
}
