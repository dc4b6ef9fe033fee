// Stand-in for the billing library's billing result (response code and debug message), under the name the code uses.
package com.android.billingclient.api;

public class d_2 {
    // Response codes of the billing library that the stand-in answers with.
    static final int SERVICE_DISCONNECTED = -1;
    static final int FEATURE_NOT_SUPPORTED = -2;
    static final int OK = 0;
    static final int USER_CANCELED = 1;
    static final int ITEM_NOT_OWNED = 8;

    private final int responseCode;
    private final String debugMessage;

    d_2(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    /** Debug message. */
    public String a() {
        return debugMessage;
    }

    /** Response code: 0 is OK. */
    public int b() {
        return responseCode;
    }
}
