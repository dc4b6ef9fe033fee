/*
 * Static helpers for the push flow: PendingIntent flags, a persistent rolling notification id, and
 * checks for whether notifications can show and whether the app is in the foreground. The id
 * counter lives in shared preferences, so it carries on across process restarts.
 */
package com.zalvovan.pushnotification.notification;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.zalvovan.pushnotification.util.SharedPrefHelper;

import java.util.List;

public class NotificationUtils
{
    // Permission status code for Application
    public static final int GRANTED_CODE_DENIED = 1;
    public static final int GRANTED_CODE_AUTHORIZED = 2;

    public static int getUpdateCurrentFlag()
    {
        // UPDATE_CURRENT replaces the extras of a matching pending intent instead of keeping the
        // old ones, and IMMUTABLE stops receivers from altering it.
        return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    }

    private static final String SHARED_PREF_NAME_PREFIX = "pre_notification_id";

    /**
     * Reads the last stored id (1 when absent), increments it, stores it and returns it. The first
     * call yields 2, and once the stored value reaches 200000000 it wraps, so the next call yields
     * 1.
     */
    public static int getNotificationId(Context context)
    {
        int unique_id =
                SharedPrefHelper.getInt(context, SHARED_PREF_NAME_PREFIX, 1);

        if(unique_id >= 200000000)
        {
            // Reset to zero if unique_id reached the limit
            unique_id = 0;
        }

        SharedPrefHelper.setInt(context, SHARED_PREF_NAME_PREFIX, ++unique_id);
        return unique_id;
    }

    public static boolean isNotificationEnabled(Context context)
    {
        boolean bEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

        boolean bEnabledChannel = true;
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the channel lookup throws, the channel counts as enabled and only the app-wide switch
        // decides.
        try
        {
            NotificationChannel ch = nm.getNotificationChannel("default");
            bEnabledChannel = ch.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        catch (Exception ignore)
        {

        }

        return bEnabled && bEnabledChannel;
    }

    /**
     * Returns true only when this process appears in the running list with foreground importance.
     * A null list gives false.
     */
    public static boolean isAppForeground(Context context)
    {
        int myPid = android.os.Process.myPid();
        ActivityManager am =  (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();

        if(list != null)
        {
            for (ActivityManager.RunningAppProcessInfo process : list)
            {
                if (process.pid == myPid)
                {
                    if(process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                    {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
