package com.zalvovan.googleplay.internal;

/**
 * A unit of billing work run by GooglePlayBillingExecutor. The work hands exactly one encoded
 * response to the given callback, now or later.
 */
public interface BillingCallable {
    void work(Callback<String> callback);
}
