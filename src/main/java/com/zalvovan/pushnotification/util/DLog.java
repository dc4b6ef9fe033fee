package com.zalvovan.pushnotification.util;

import android.util.Log;

/**
 * Debug log of the push plug-in. Writes to logcat only while useLog is on (the game's "UseLog" setting, see
 * SettingDataManager.setUseLog).
 */
public class DLog {
    private static final String TAG = "PushNotification";

    public static boolean useLog = false;

    public static void d(String message) {
        if (useLog) {
            Log.d(TAG, message);
        }
    }

    public static void w(String message) {
        if (useLog) {
            Log.w(TAG, message);
        }
    }

    public static void e(String message) {
        if (useLog) {
            Log.e(TAG, message);
        }
    }
}
