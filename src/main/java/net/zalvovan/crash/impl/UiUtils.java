package net.zalvovan.crash.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.widget.Toast;

/**
 * Main-thread and display helpers for the popup and web view.
 */
class UiUtils {
    private UiUtils() {
    }

    /**
     * Runs at once on the main thread, otherwise posts to it.
     */
    static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Shows the string resource as a short toast; an id of 0 (no such resource) shows nothing.
     */
    static void showToast(final Context context, final int stringId) {
        if (stringId == 0) {
            return;
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
            }
        });
    }

    static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
