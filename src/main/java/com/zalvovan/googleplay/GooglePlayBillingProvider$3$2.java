package com.zalvovan.googleplay;

import com.zalvovan.googleplay.internal.Callback;
import com.zalvovan.googleplay.internal.Log;

/**
 * Callback of the purchase task started by GooglePlayBillingProvider$3: hands the task's one encoded
 * reply to the purchase listener set by createBillingClient.
 */
class GooglePlayBillingProvider$3$2 implements Callback<String> {
    final GooglePlayBillingProvider$3 task;

    GooglePlayBillingProvider$3$2(GooglePlayBillingProvider$3 task) {
        this.task = task;
    }

    @Override
    public void invoke(String encodedResponseData) {
        Log.apiCallback("GooglePlayBillingProvider.purchase()", encodedResponseData);
        ResponseListener listener = task.provider.purchaseListener;
        if (listener != null) {
            listener.onResponse(encodedResponseData);
        }
    }
}
