/*
 * Process-wide singleton that checks runtime permissions, requests them through
 * PermissionRequestActivity when needed, and reports the grant results to a listener. After a
 * request, the results are re-read from the platform with getGrantResult rather than taken from
 * the activity's reply, so the listener sees the state at callback time. It also exposes the
 * app-level notification switch and opens the system notification settings for this app.
 */
package com.zalvovan.pushnotification.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

public class PermissionRequestManager
{
    private static final String PERMISSION_POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    private static PermissionRequestManager INSTANCE;

    public static synchronized PermissionRequestManager getInstance()
    {
        if (INSTANCE == null)
        {
            INSTANCE = new PermissionRequestManager();
        }
        return INSTANCE;
    }

    public interface PermissionsResultListener
    {
        void onRequestPermissionsResult(String[] permissions, int[] grantResults, boolean bGranted);
    }

    private PermissionRequestManager()
    {

    }

    /**
     * Below Android 13, POST_NOTIFICATIONS is not a runtime permission, so it is reported as
     * granted instead of being checked.
     */
    private int[] getGrantResult(Context context, String[] permissions)
    {
        int[] intArray = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++)
        {
            // Check notification permission from Android 13 (API 33)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                permissions[i].equals(PERMISSION_POST_NOTIFICATIONS))
            {
                intArray[i] = PackageManager.PERMISSION_GRANTED;
            }
            else
            {
                intArray[i] = ContextCompat.checkSelfPermission(context, permissions[i]);
            }
        }
        return intArray;
    }

    /**
     * Any denied entry makes the whole set fail, and an empty array counts as all granted.
     */
    private boolean isAllGranted(int[] intArray)
    {
        for (int i : intArray)
        {
            if (i == PackageManager.PERMISSION_DENIED)
            {
                return false;
            }
        }
        return true;
    }

    public void requestPermission(Context context, String[] permissions,  PermissionsResultListener permissionsResultListener)
    {
        if (!isAllGranted(getGrantResult(context, permissions)))
        {
            // The ResultReceiver is bound to the main looper, so the listener runs on the main
            // thread. resultCode and resultData are not consulted.
            PermissionRequestActivity.requestPermission(context, permissions, new ResultReceiver(new Handler(Looper.getMainLooper()))
            {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData)
                {
                    super.onReceiveResult(resultCode, resultData);
                    
                    int[] grantResults = getGrantResult(context, permissions);
                    permissionsResultListener.onRequestPermissionsResult(permissions, grantResults, isAllGranted(grantResults));
                }
            });
        }
        else
        {
            // A fresh int array is all zeros, which equals PERMISSION_GRANTED, so every entry
            // reads as granted.
            permissionsResultListener.onRequestPermissionsResult(permissions, new int[permissions.length], true);
        }
    }

    public boolean areNotificationsEnabled(Context context)
    {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public void openAppNotificationSettings(Context context)
    {
        Intent intent = new Intent();
        intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
        // NEW_TASK lets a non-activity context start the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        context.startActivity(intent);
    }
}
