package com.zalvovan.googleplay.internal;

/**
 * Plug-in log. Debug, warning and API trace lines are written only when useLog is on
 * (createBillingClient reads it from the game's "UseLog" setting); errors are always written.
 */
public class Log {
    private static final String TAG = "PlayBillingProvider";

    public static boolean useLog = false;

    public static void apiCalled(String apiName) {
        d(TAG, "[API called] " + apiName);
    }

    public static void apiCalled(String apiName, String jsonData) {
        d(TAG, "[API called] " + apiName + " request: " + jsonData);
    }

    public static void apiReturn(String apiName) {
        d(TAG, "[API return] " + apiName);
    }

    public static void apiCallback(String apiName, String encodedResponseData) {
        d(TAG, "[API callback] " + apiName + " response: " + encodedResponseData);
    }

    public static void d(String tag, String message) {
        if (useLog) {
            android.util.Log.d(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (useLog) {
            android.util.Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }
}
