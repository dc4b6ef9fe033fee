/*
 * Reads and writes int values in one private SharedPreferences file. setInt uses commit, so the
 * write is finished before the call returns and blocks the calling thread until then.
 */
package com.zalvovan.pushnotification.util;

import android.content.Context;

/**
 * The push plug-in's own preferences (not the game's cpp_native_shared).
 */
public class SharedPrefHelper {
    private static final String SHARED_NAME = "push_notification_pref";

    public static int getInt(Context context, String key, int defaultValue) {
        return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }
}
